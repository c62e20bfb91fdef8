/*
 * Captures the generic type ApiEnvelope<Any> so Gson can deserialize into it.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.ApiEnvelope
import com.google.gson.reflect.TypeToken

private class ApiEnvelopeTypeToken : TypeToken<ApiEnvelope<Any>>()
