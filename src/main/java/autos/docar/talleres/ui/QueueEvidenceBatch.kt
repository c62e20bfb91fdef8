package autos.docar.talleres.ui

import android.net.Uri
import autos.docar.talleres.feature.dashboard.WorkshopPanelViewModel

/**
 * Arguments are forwarded by position, so swapping two Strings or two Longs still compiles but
 * sends wrong values.
 */
internal class QueueEvidenceBatch(private val viewModel: WorkshopPanelViewModel) : (List<Uri>, Long, Long, String, String, String, String) -> Unit {
    override fun invoke(uris: List<Uri>, firstNumber: Long, secondNumber: Long, firstText: String, secondText: String, thirdText: String, fourthText: String) = viewModel.queueEvidenceBatch(uris, firstNumber, secondNumber, firstText, secondText, thirdText, fourthText)
}
