package autos.docar.talleres.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import autos.docar.talleres.feature.dashboard.BillingUiState
import autos.docar.talleres.feature.dashboard.BillingViewModel
import autos.docar.talleres.feature.dashboard.CustomerRepository

// Full-size content of the billing dialog.
@Composable
internal fun BillingDialogContent(
    billingState: () -> BillingUiState,
    model: BillingViewModel,
    customerServiceState: MutableState<Long?>,
    onDismiss: () -> Unit,
    customers: CustomerRepository?
) {
    Surface(Modifier.fillMaxSize()) {
        // Read once for rendering; the callbacks below call billingState() again so they act on
        // the state current when they fire, not on this snapshot.
        val state = billingState()
        val source = state.source
        // Customer contacts get the repository only when a source exists with contacts enabled;
        // selecting a customer without a source stores nothing.
        BillingScreen(
            state = state,
            // Going back first leaves the open invoice, then closes the dialog.
            onDismiss = {
                if (billingState().invoice != null) model.select(null) else onDismiss()
            },
            onRefresh = model::refreshAccounts,
            onAddAccount = model::saveAccount,
            onDeleteAccount = model::deleteAccount,
            onSelectCustomer = model::selectCustomer,
            onDownload = model::downloadSelected,
            customerContactsSupported = if (source != null && source.customerContactsEnabled) customers else null,
            onCustomerSelected = {
                billingState().source?.let { customerServiceState.value = it.serviceId }
            }
        )
    }
}
