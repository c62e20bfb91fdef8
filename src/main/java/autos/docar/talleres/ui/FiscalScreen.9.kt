package autos.docar.talleres.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import autos.docar.talleres.core.network.FiscalForm
import autos.docar.talleres.core.network.FiscalProfile

// Parts of the fiscal screen's content: the provider confirmation note and
// buttons, the catalog reset control, and the lazy list of regimes or states.
// Form, catalog and provider-confirm state go through the read/write helpers
// declared elsewhere in this file.
@Composable
private fun providerNote(p: FiscalProfile) {
    Text("Se enviarán el certificado .cer, la llave .key y su contraseña de la empresa de tu taller " +
            "a ${p.providerName} mediante HTTPS para validar el CSD. El resultado se guardará en esa " +
            "compañía de Soamin 12. No genera facturas ni timbres.")
}

/**
 * The confirm flag is cleared before onProvider runs, so each send needs a new confirmation and a
 * repeat tap cannot reuse the old one.
 */
@Composable
private fun ProviderConfirmButton(onProvider: () -> Unit, enabled: Boolean, providerConfirm: MutableState<Boolean>) = TextButton(
    onClick = {
        writeProviderConfirm(providerConfirm, false)
        onProvider()
    },
    modifier = Modifier.testTag("fiscal_provider_confirm"),
    enabled = enabled,
) { ProviderConfirmLabel() }

@Composable
private fun ProviderCancelButton(providerConfirm: MutableState<Boolean>) = TextButton(
    onClick = { writeProviderConfirm(providerConfirm, false) },
    modifier = Modifier.testTag("fiscal_provider_cancel"),
) { ProviderCancelLabel() }

@Composable
private fun CatalogResetButton(catalog: MutableState<String>) = TextButton(onClick = { writeCatalog(catalog, "") }) {
    CatalogResetLabel()
}

@Composable
private fun CatalogTitle(catalog: MutableState<String>) {
    // Matches the list's branch test, so the title and the listed items always agree.
    Text(if (readCatalog(catalog) == "regime") "Régimen fiscal" else "Estado")
}

@Composable
private fun RegimeStateList(p: FiscalProfile, form: MutableState<FiscalForm>, catalog: MutableState<String>) {
    LazyColumn {
        // Only regimes detected for the form are offered; when none were detected, all are.
        val regimes = p.regimes.filter { readForm(form).detectedRegimes.isEmpty() || readForm(form).detectedRegimes.contains(it.code) }
        // Any catalog value other than "regime" lists states, so this branch and CatalogTitle must
        // keep the same test.
        if (readCatalog(catalog) == "regime") items(regimes.size) { index ->
            val regime = regimes[index]
            TextButton(
                onClick = {
                    writeForm(form, readForm(form).copy(regimeCode = regime.code))
                    writeCatalog(catalog, "")
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("${regime.code} · ${regime.name}") }
        } else items(p.states.size) { index ->
            val state = p.states[index]
            TextButton(
                onClick = {
                    writeForm(form, readForm(form).copy(stateId = state.id))
                    writeCatalog(catalog, "")
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(state.name) }
        }
    }
}
