/*
 * Holds the dashboard's notice snapshot with its stale flag, plus one inbox page and its loading
 * and error status.
 */
package autos.docar.talleres.feature.dashboard

import autos.docar.talleres.core.network.WorkshopInboxPage
import autos.docar.talleres.core.network.WorkshopNotices

data class WorkshopNotificationsState(
    val snapshot: WorkshopNotices? = null,
    val stale: Boolean = false,
    val inbox: WorkshopInboxPage? = null,
    val inboxLoading: Boolean = false,
    val inboxError: String? = null
)
