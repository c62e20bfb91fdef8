/*
 * Immutable snapshot of JSON data, busy flag, error and invitation, with defaults of null and
 * false.
 */
package autos.docar.talleres.ui

import org.json.JSONObject

data class ClientBridgeState(
    val data: JSONObject? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val invitation: String? = null,
)
