/*
 * Wraps the notifications view model as a one-notice function; each call passes the notice to
 * viewed.
 */
package autos.docar.talleres.ui

import autos.docar.talleres.core.network.WorkshopNotice
import autos.docar.talleres.feature.dashboard.WorkshopNotificationsViewModel

private class WorkshopNoticeViewed(private val viewModel: WorkshopNotificationsViewModel) : (WorkshopNotice) -> Unit {
    override fun invoke(notice: WorkshopNotice) = viewModel.viewed(notice)
}
