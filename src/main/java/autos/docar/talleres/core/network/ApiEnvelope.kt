/*
 * Generic response wrapper holding a success flag and an optional payload, error and metadata.
 */
package autos.docar.talleres.core.network

data class ApiEnvelope<T>(
    val success: Boolean,
    val data: T?,
    val error: ApiError?,
    val meta: ApiMeta?,
)
