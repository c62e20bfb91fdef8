package autos.docar.talleres.feature.dashboard

import kotlinx.coroutines.CoroutineScope

/**
 * Removes the pending evidence registered under [requestId] from the view model's evidence store.
 */
internal class DiscardPendingEvidenceAction(
    private val viewModel: WorkshopPanelViewModel,
    private val requestId: String,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored. Removal runs directly on the view model's store whenever invoked.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.evidenceStore.remove(requestId)
    }
}
