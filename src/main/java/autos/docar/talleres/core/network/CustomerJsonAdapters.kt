/*
 * Supplies a Gson factory that handles only CustomerContact and CustomerForm. Each read parses the
 * value into a JsonObject, checks it and fills gaps in place through normalizeContact or
 * normalizeForm, then binds the edited tree with Gson's next adapter. The helpers textValue and
 * numberValue check one key's type and store a default when the key is missing or null, so binding
 * sees those fields filled. Every shape error raises the same JsonParseException through
 * invalidCustomer, and writing passes straight through.
 */
package autos.docar.talleres.core.network

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class CustomerJsonAdapters : TypeAdapterFactory {
    override fun <T : Any?> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        if (type.rawType != CustomerContact::class.java && type.rawType != CustomerForm::class.java) return null
        // getDelegateAdapter skips this factory, so reading through the delegate does not recurse
        // back here.
        val delegate = gson.getDelegateAdapter(this, type)
        // Because of nullSafe, a JSON null reads as null without normalization.
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T) = delegate.write(out, value)
            override fun read(input: JsonReader): T {
                val element = JsonParser.parseReader(input)
                if (!element.isJsonObject) invalidCustomer()
                val json = element.asJsonObject
                // Normalize the raw JSON before handing it to Gson's default adapter
                if (type.rawType == CustomerForm::class.java) normalizeForm(json) else normalizeContact(json)
                // A null from the delegate is treated as unreadable rather than returned.
                return delegate.fromJsonTree(json) ?: invalidCustomer()
            }
        }.nullSafe()
    }
}

/**
 * Returning Nothing lets callers use it after ?: and marks the code after it as unreachable.
 */
internal fun invalidCustomer(): Nothing {
    throw JsonParseException("No se pudo leer la ficha del cliente. Actualiza la lista y vuelve a intentarlo.")
}

/**
 * A missing or null key yields default and also stores it in obj; numbers, booleans, arrays and
 * objects are rejected, so 5 is not read as "5".
 */
private fun textValue(obj: JsonObject, key: String, default: String = ""): String {
    val value = obj.get(key)
    if (value == null || value.isJsonNull) {
        obj.addProperty(key, default)
        return default
    }
    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) invalidCustomer()
    return value.asString
}

/**
 * Accepts whole numbers from zero up to maximum; with no default, a missing or null key is
 * rejected.
 */
private fun numberValue(obj: JsonObject, key: String, default: Long? = null, maximum: Long = Long.MAX_VALUE): Long {
    val value = obj.get(key)
    if (value == null || value.isJsonNull) {
        if (default == null) invalidCustomer()
        obj.addProperty(key, default)
        return default
    }
    if (!value.isJsonPrimitive || !value.asJsonPrimitive.isNumber) invalidCustomer()
    // Parsing the raw text rejects 3.0, 1e2 and values beyond Long range.
    val number = value.asString.toLongOrNull() ?: invalidCustomer()
    if (number < 0 || number > maximum) invalidCustomer()
    return number
}

internal fun normalizeForm(json: JsonObject) {
    listOf("name", "email", "phone", "rfc", "legal_name", "zip", "regime", "use", "invoice_email").forEach {
        textValue(json, it)
    }
    // The token may be absent or null, but otherwise it must be a string.
    val token = json.get("tax_document_token")
    if (token != null && !token.isJsonNull && (!token.isJsonPrimitive || !token.asJsonPrimitive.isString)) {
        invalidCustomer()
    }
}

/**
 * Fills in missing optional fields and rejects contacts that have neither a current id with a revision
 * nor a legacy service reference, or that have no name.
 */
internal fun normalizeContact(json: JsonObject) {
    // No default, so a contact without id fails even when its legacy fields are set.
    val id = numberValue(json, "id")
    val revision = textValue(json, "revision")
    val legacyId = numberValue(json, "legacy_service_id", 0L)
    val legacyRevision = textValue(json, "legacy_revision")
    // For example, id 12 needs a nonblank revision; id 0 needs legacy_service_id above zero and a
    // nonblank legacy_revision.
    if (id > 0) {
        if (revision.isBlank()) invalidCustomer()
    } else if (legacyId == 0L || legacyRevision.isBlank()) {
        invalidCustomer()
    }
    val data = json.get("data")
    if (data == null || !data.isJsonObject) invalidCustomer()
    normalizeForm(data.asJsonObject)
    // normalizeForm has already made name a string, so asString cannot fail here.
    if (data.asJsonObject.get("name").asString.isBlank()) invalidCustomer()
    textValue(json, "notice")
    textValue(json, "fiscal_status", "Datos fiscales pendientes")
    // Capped at Int range because these fields bind to Int.
    numberValue(json, "service_count", 0L, Integer.MAX_VALUE.toLong())
    numberValue(json, "vehicle_count", 0L, Integer.MAX_VALUE.toLong())
    // The server's value is kept as sent, not recomputed from CustomerForm.fiscalComplete.
    val complete = json.get("fiscal_complete")
    if (complete == null || complete.isJsonNull) json.addProperty("fiscal_complete", false)
    else if (!complete.isJsonPrimitive || !complete.asJsonPrimitive.isBoolean) invalidCustomer()
}
