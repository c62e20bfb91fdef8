/*
 * Appends the next page of customer search results to the picker's current page, using Compose
 * MutableState for loading, query, page and error. The caller passes the page and query it saw
 * when the load began. The result is applied only if both states still hold those same values once
 * the gateway returns. Loading is set true first and reset in the finally block, including after
 * the stale-result early return.
 */
package autos.docar.talleres.ui

import androidx.compose.runtime.MutableState
import autos.docar.talleres.core.network.CustomerPage
import autos.docar.talleres.feature.dashboard.CustomerGateway
import java.util.concurrent.CancellationException

internal suspend fun loadCustomerPage(
    requestedPage: CustomerPage?,
    gateway: CustomerGateway,
    requestedQuery: String,
    loading: MutableState<Boolean>,
    query: MutableState<String>,
    page: MutableState<CustomerPage?>,
    error: MutableState<String?>,
) {
    setPickerLoading(loading, true)
    try {
        // requestedPage must be non-null; a null page throws NullPointerException, which the catch
        // below turns into an error message.
        val more = gateway.search(requestedQuery, requestedPage!!.nextOffset)
        // Drop the result if the query or page changed while loading.
        if (pickerQuery(query) != requestedQuery || pickerPage(page) !== requestedPage) return
        // Contacts without an id are keyed by their negated legacy service id.
        val seen = linkedSetOf<Long>()
        // The set keeps first occurrences, so existing items win over repeats in the new batch and
        // order is preserved; ids 3,5 plus 5,7 give 3,5,7.
        val merged = (requestedPage.items + more.items).filter { seen.add(it.id.takeIf { id -> id > 0L } ?: -it.legacyServiceId) }
        setPickerPage(page, more.copy(items = merged))
    } catch (exception: Exception) {
        // Cancellation is rethrown so the coroutine stops without recording an error.
        if (exception is CancellationException) throw exception
        setPickerError(error, exception.message)
    } finally {
        setPickerLoading(loading, false)
    }
}

private fun setPickerLoading(loading: MutableState<Boolean>, value: Boolean) { loading.value = value }
private fun pickerQuery(query: MutableState<String>): String = query.value
private fun pickerPage(page: MutableState<CustomerPage?>): CustomerPage? = page.value
private fun setPickerPage(page: MutableState<CustomerPage?>, value: CustomerPage) { page.value = value }
private fun setPickerError(error: MutableState<String?>, message: String?) { error.value = message }
