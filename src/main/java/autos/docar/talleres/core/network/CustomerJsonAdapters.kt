package autos.docar.talleres.core.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class CustomerJsonAdapters : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != CustomerContact::class.java && type.rawType != CustomerForm::class.java) return null
        // The delegate skips this factory, so Gson's reflective adapter runs without recursing
        // back here.
        val delegate = gson.getDelegateAdapter(this, type)
        return object : TypeAdapter<T>() {
            // Writes pass straight to the delegate, so the output is not normalized.
            override fun write(out: JsonWriter, value: T) = delegate.write(out, value)
            override fun read(input: JsonReader): T {
                val element = JsonParser.parseReader(input)
                // Arrays and primitives are rejected; JSON null never reaches read because of
                // nullSafe.
                if (!element.isJsonObject) invalidCustomer()
                val json = element.asJsonObject
                // Normalize the raw JSON before handing it to Gson's default adapter
                if (type.rawType == CustomerForm::class.java) json.normalizeForm() else json.normalizeContact()
                return delegate.fromJsonTree(json) ?: invalidCustomer()
            }
        }.nullSafe()
    }
}
