/*
 * Keeps the workshop notices and inbox for one bound account and exposes both through a single
 * state flow. Viewed notices are queued per key, and each sync sends them as read receipts under a
 * mutex. When nothing is queued, a sync just fetches the notices. Sent receipts leave the queue
 * only after a successful reply. Inbox loading runs as a separate job that either replaces the
 * page or appends an older one. Binding a different account cancels both jobs and resets
 * everything before the new sync.
 */
package autos.docar.talleres.feature.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.DocarApiService
import autos.docar.talleres.core.network.WorkshopInboxPage
import autos.docar.talleres.core.network.WorkshopNotice
import autos.docar.talleres.core.network.WorkshopReadRequest
import autos.docar.talleres.core.security.SecureTokenStore
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WorkshopNotificationsViewModel(application: Application) : AndroidViewModel(application) {
    private val api: DocarApiService =
        ApiClient.service
    private val tokens = SecureTokenStore(application)
    private val mutable = MutableStateFlow(WorkshopNotificationsState())
    val state = mutable.asStateFlow()
    private val mutex = Mutex()
    /**
     * One queued notice per key, the highest revision viewed but not yet confirmed; the linked map
     * keeps insertion order in the receipt list.
     */
    private val pending = linkedMapOf<String, WorkshopNotice>()
    /**
     * Highest confirmed revision per key. With 3 stored, a view of revision 3 is dropped but
     * revision 4 is queued.
     */
    private val acknowledged = mutableMapOf<String, Long>()
    private var sync: Job? = null
    private var inboxJob: Job? = null
    private var accountId: Long? = null

    fun bindAccount(id: Long) {
        // Rebinding the same id returns early, so queued views and the current snapshot survive.
        if (accountId == id) return
        clear()
        accountId = id
        refresh()
    }

    fun viewed(notice: WorkshopNotice) {
        if (notice.revision <= (acknowledged[notice.key] ?: 0L)) return
        // A newer revision replaces the queued one; an equal or older one leaves it unchanged.
        if (notice.revision > (pending[notice.key]?.revision ?: 0L)) pending[notice.key] = notice
        refresh()
    }

    fun refresh() {
        // While a sync runs, the call is dropped, so a view queued now is only sent by a later
        // refresh.
        if (sync?.isActive == true) return
        sync = viewModelScope.launch { refreshSync() }
    }

    /**
     * Sends the pending views as read receipts, or just asks for the notices, and keeps the
     * server's snapshot. A failure keeps the last snapshot, marked stale, and the pending views
     * for the next sync.
     */
    private suspend fun refreshSync() = mutex.withLock {
        // Captured before the network call, so a bindAccount made during the call can be detected
        // afterwards.
        val account = accountId
        try {
            val token = tokens.read()?.let { "Bearer $it" } ?: error("Sesión terminada")
            // Copied list: views queued while the request is in flight stay pending.
            val receipts = pending.values.toList()
            val response = if (receipts.isEmpty()) {
                api.workshopNotices(token, UUID.randomUUID().toString())
            } else {
                api.readWorkshopNotices(token, UUID.randomUUID().toString(), WorkshopReadRequest(receipts))
            }
            val snapshot = response.body()?.data
            check(response.isSuccessful && response.body()?.success == true && snapshot != null)
            // A sync that finishes after the account changed must not touch the new account.
            if (account != accountId) return@withLock
            receipts.forEach { sent ->
                acknowledged[sent.key] = maxOf(acknowledged[sent.key] ?: 0L, sent.revision)
                // Removed only if no newer view arrived meanwhile; if revision 4 was sent and 5 is
                // now queued, 5 stays.
                if (pending[sent.key]?.revision == sent.revision) pending.remove(sent.key)
            }
            mutable.update { it.copy(snapshot = snapshot, stale = false) }
        } catch (cause: Exception) {
            // Cancellation from clear is rethrown rather than marking the state stale.
            if (cause is CancellationException) throw cause
            mutable.update { it.copy(stale = true) }
        }
    }

    fun loadInbox(more: Boolean = false) {
        if (inboxJob?.isActive == true) return
        val current: WorkshopInboxPage? = state.value.inbox
        // An older page is requested only when the current page reports more.
        if (more && current?.hasMore != true) return
        mutable.update { it.copy(inboxLoading = true, inboxError = null) }
        inboxJob = viewModelScope.launch {
            try {
                val token =
                    tokens.read()?.let { "Bearer $it" } ?: error("Sesión terminada")
                val response =
                    api.workshopInbox(
                        token,
                        UUID.randomUUID().toString(),
                        if (more) {
                            // Uses the current page's before value as the cursor; the check above
                            // ensures a page exists.
                            mapOf("before" to current!!.before.toString())
                        } else {
                            emptyMap()
                        }
                    )
                val page = response.body()?.data
                check(response.isSuccessful && response.body()?.success == true && page != null)
                val merged =
                    if (!more) {
                        page
                    } else {
                        page.copy(
                            messages =
                                (current!!.messages + page.messages).distinctBy { it.id }
                        )
                    }
                mutable.update { it.copy(inbox = merged, inboxLoading = false) }
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                mutable.update {
                    it.copy(
                        inboxLoading = false,
                        inboxError =
                            "No se pudieron actualizar los mensajes. Revisa tu conexión y vuelve a intentar."
                    )
                }
            }
        }
    }

    fun clear() {
        sync?.cancel()
        inboxJob?.cancel()
        pending.clear()
        acknowledged.clear()
        // Replaces the whole state, dropping the snapshot, inbox and any error.
        mutable.value = WorkshopNotificationsState()
    }

}
