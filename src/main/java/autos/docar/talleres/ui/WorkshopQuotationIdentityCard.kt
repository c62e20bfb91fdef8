/*
 * Shows the workshop identity data that goes on its quotations and lets the user set or remove the
 * quotation logo. The stored Base64 logo is decoded into a bitmap for preview, and the non-blank
 * profile fields are listed beneath it. Changes go back through onUpdate: a picked document Uri
 * replaces the logo, and null removes it after the user confirms. The caller owns persistence and
 * the saving flag; the only state kept here is whether the removal dialog is open.
 */
package autos.docar.talleres.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import autos.docar.talleres.core.network.WorkshopProfileData

@Composable
fun WorkshopQuotationIdentityCard(
    profile: WorkshopProfileData,
    saving: Boolean,
    onUpdate: (Uri?) -> Unit
) {
    // rememberSaveable keeps the confirmation dialog open across configuration changes such as
    // rotation.
    var confirmRemove by rememberSaveable { mutableStateOf(false) }
    // OpenDocument yields null when the user cancels the picker, and that case is dropped, so
    // onUpdate(null) is reached only through the removal dialog.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { onUpdate(it) }
    }
    // Keyed on the Base64 string, so decoding reruns only when the stored logo changes, not on
    // every recomposition.
    val logoBitmap = remember(profile.quotationLogo) {
        // runCatching turns a malformed Base64 payload into null instead of a crash, and
        // decodeByteArray returns null for bytes that are not a decodable image, so both cases
        // fall back to the no-logo text.
        runCatching {
            profile.quotationLogo?.takeIf { it.isNotBlank() }?.let {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()
    }

    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.Business, null, tint = MaterialTheme.colorScheme.primary)
                Text("Identidad de tus presupuestos", style = MaterialTheme.typography.titleMedium)
            }
            Text("Estos datos identificarán a tu taller al imprimir, enviar o compartir un presupuesto.", style = MaterialTheme.typography.bodySmall)

            logoBitmap?.let { bitmap ->
                Image(bitmap.asImageBitmap(), "Logotipo del taller", Modifier.fillMaxWidth().height(100.dp), contentScale = ContentScale.Fit)
            } ?: Text("Sin logotipo: el PDF mostrará el nombre del taller.", style = MaterialTheme.typography.bodySmall)

            Text(profile.name, style = MaterialTheme.typography.titleMedium)
            // listOfNotNull drops null fields, filter drops blank ones, and distinct prints
            // repeated values once, e.g. a legalName equal to responsibleName appears only once.
            // The RFC prefix is added only to a non-blank VAT, so an empty VAT never shows a bare
            // label.
            listOfNotNull(
                profile.legalName,
                profile.vat?.takeIf { it.isNotBlank() }?.let { "RFC: $it" },
                profile.responsibleName,
                profile.phone,
                profile.email,
                profile.address,
                profile.website
            ).filter { it.isNotBlank() }.distinct().forEach {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                "Revisa tus datos registrados. Si requieren corrección, solicita el cambio en Atención al taller.",
                style = MaterialTheme.typography.bodySmall,
            )

            // Disabled while the profile is unlinked or a save is running, so a second upload
            // cannot start during the first.
            Button(
                onClick = { picker.launch(arrayOf("image/jpeg", "image/png")) },
                modifier = Modifier.fillMaxWidth(),
                enabled = profile.linked && !saving
            ) {
                Icon(Icons.Default.Image, null)
                Spacer(Modifier.width(8.dp))
                // The label depends on the decoded bitmap, so a stored but undecodable logo reads
                // "Agregar", while the remove button below still appears because it checks the raw
                // string.
                Text(if (saving) "Guardando logotipo…" else if (logoBitmap == null) "Agregar logotipo" else "Cambiar logotipo")
            }

            if (!profile.quotationLogo.isNullOrBlank()) {
                OutlinedButton(
                    onClick = { confirmRemove = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = profile.linked && !saving
                ) { Text("Eliminar logotipo del PDF") }
            }

            Text(
                "JPG o PNG · hasta 1.5 MB y 12 megapíxeles. Solo cambia los nuevos PDF; los ya emitidos conservan su diseño.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    if (confirmRemove) {
        // Confirming closes the dialog before calling onUpdate(null), the removal signal to the
        // caller.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text("Eliminar logotipo") },
            text = { Text("Los próximos presupuestos se imprimirán solo con el nombre del taller.") },
            confirmButton = { TextButton(onClick = { confirmRemove = false; onUpdate(null) }) { Text("Eliminar") } },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text("Cancelar") } }
        )
    }
}
