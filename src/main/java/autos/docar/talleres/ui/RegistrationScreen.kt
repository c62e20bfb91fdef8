/*
 * Shows a step-by-step form over the state of `RegistrationViewModel`: `draft.currentStep` picks
 * which fields appear, and every field sends a copy-transform of the draft through `edit` to
 * `registration.update`. The previous, next and submit buttons only call the view model, which
 * moves the step and reports results. Once `state.result` is set, the form gives way to a receipt
 * whose button resets the view model before calling `onClose`. Photo and location launchers pass
 * the user's choices to the view model. Small helpers handle toggle rows, catalogues chosen by
 * code, per-day schedule edits and photo cards.
 */
package autos.docar.talleres.ui

import android.Manifest
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import autos.docar.talleres.core.network.CatalogItem
import autos.docar.talleres.core.network.MeData
import autos.docar.talleres.feature.registration.RegistrationViewModel
import autos.docar.talleres.feature.registration.RegistrationViewModel.Companion.LAST_STEP
import autos.docar.talleres.feature.registration.RegistrationViewModel.Companion.MAX_PHOTOS
import autos.docar.talleres.feature.registration.WorkshopDaySchedule
import autos.docar.talleres.feature.registration.WorkshopDraft
import autos.docar.talleres.feature.registration.WorkshopPhotoDraft
import autos.docar.talleres.ui.theme.docarGreen
import java.util.Locale

/**
 * The workshop registration wizard, one screen per step of the draft, then the application's
 * result. Signed out it opens from the sign-in screen (session null, onClose goes back); for a
 * session whose registration is pending it takes the panel's place, prefilled with the session's
 * name and e-mail, and onClose reloads the session.
 */
@Composable
internal fun RegistrationScreen(session: MeData?, onClose: () -> Unit) {
    // `viewModel()` returns the instance held by the current owner, so the draft outlives
    // recomposition and configuration changes.
    val registration: RegistrationViewModel = viewModel()
    // `collectAsStateWithLifecycle` stops collecting while the screen is not at least started.
    val state by registration.state.collectAsStateWithLifecycle()
    val draft = state.draft
    // Fields describe their change as a `copy(...)` applied to the draft, rather than building a
    // whole new draft themselves.
    val edit: (WorkshopDraft.() -> WorkshopDraft) -> Unit = { registration.update(it) }
    // Keyed on the user's id, so the prefill runs once per signed-in user, not on every
    // recomposition.
    if (session != null) LaunchedEffect(session.user.id) { registration.prefillIdentity(session.user.name, session.user.email) }
    // A cancelled picker returns an empty list, so nothing is imported.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) registration.importPhotos(uris)
    }
    // With the permission already granted the answer comes at once; the view model reports a refusal.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Called whatever the permission map says; the result map is ignored here.
        registration.captureLocation()
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Registro del taller", style = MaterialTheme.typography.headlineMedium)
        // One bar stands for any of the four busy flags.
        if (state.loadingCatalogs || state.loading || state.processingPhotos || state.locating) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.errorMessage?.let { error ->
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Column(Modifier.padding(12.dp)) {
                    Text(error, color = MaterialTheme.colorScheme.onErrorContainer)
                    // The request id is shown as a folio when the error has one.
                    state.errorRequestId?.let { Text("Folio: $it", style = MaterialTheme.typography.bodySmall) }
                    TextButton(onClick = registration::clearMessage) { Text("Cerrar") }
                }
            }
        }
        val result = state.result
        if (result != null) {
            Text("Solicitud enviada", style = MaterialTheme.typography.titleMedium, color = docarGreen)
            Text("Folio: ${result.reference}")
            Text("Estado: ${result.stateLabel}")
            Text(result.message)
            // Resets the view model first, so the next time the wizard opens it starts on an empty
            // draft.
            Button(onClick = { registration.reset(); onClose() }, modifier = Modifier.fillMaxWidth()) { Text("Continuar") }
        } else {
            val step = draft.currentStep
            // `STEP_TITLES` has seven entries, so `step` has to stay within 0..6 for this lookup.
            Text("Paso ${step + 1} de ${LAST_STEP + 1}: ${STEP_TITLES[step]}", style = MaterialTheme.typography.titleMedium)
            when (step) {
                0 -> {
                    FormField("Nombre comercial", draft.name) { v -> edit { copy(name = v) } }
                    FormField("Nombre o razón social", draft.legalName) { v -> edit { copy(legalName = v) } }
                    // Upper-cased as it is typed, so the draft never holds a lower-case RFC.
                    FormField("RFC", draft.vat) { v -> edit { copy(vat = v.uppercase()) } }
                }
                1 -> {
                    FormField("Nombre del responsable", draft.responsibleName) { v -> edit { copy(responsibleName = v) } }
                    FormField("Puesto", draft.responsibleJob) { v -> edit { copy(responsibleJob = v) } }
                    FormField("Correo electrónico", draft.email, KeyboardType.Email) { v -> edit { copy(email = v) } }
                    FormField("Teléfono", draft.phone, KeyboardType.Phone) { v -> edit { copy(phone = v) } }
                    FormField("WhatsApp", draft.mobile, KeyboardType.Phone) { v -> edit { copy(mobile = v) } }
                    FormField("Sitio web", draft.website, KeyboardType.Uri) { v -> edit { copy(website = v) } }
                }
                2 -> {
                    FormField("Calle y número", draft.street) { v -> edit { copy(street = v) } }
                    FormField("Colonia o referencia", draft.street2) { v -> edit { copy(street2 = v) } }
                    FormField("Ciudad", draft.city) { v -> edit { copy(city = v) } }
                    // The picker works with id and name pairs; only the chosen id is kept, and the
                    // name it passes back is ignored.
                    CatalogPicker("Estado", state.states.map { it.id to it.name }, draft.stateId) { id, _ -> edit { copy(stateId = id) } }
                    FormField("Código postal", draft.zip, KeyboardType.Number) { v -> edit { copy(zip = v) } }
                    OutlinedButton(
                        onClick = { locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) },
                        enabled = !state.locating,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Obtener ubicación GPS") }
                    // (0.0, 0.0) counts as "not captured". `Locale.ROOT` keeps the decimal point,
                    // for example "Ubicación capturada: 19.43261, -99.13321 (±12 m)".
                    if (draft.latitude != 0.0 || draft.longitude != 0.0) {
                        Text(String.format(Locale.ROOT, "Ubicación capturada: %.5f, %.5f (±%.0f m)", draft.latitude, draft.longitude, draft.locationAccuracy))
                    }
                }
                3 -> {
                    Text("Especialidades", style = MaterialTheme.typography.titleSmall)
                    state.specialties.forEach { item ->
                        CheckRow(item.name, item.id in draft.specialtyIds) { on ->
                            edit { copy(specialtyIds = if (on) specialtyIds + item.id else specialtyIds - item.id) }
                        }
                    }
                    FormField("Marcas que atiende", draft.brandsServed) { v -> edit { copy(brandsServed = v) } }
                    FormField("Tipos de vehículo", draft.vehicleTypes) { v -> edit { copy(vehicleTypes = v) } }
                    FormField("Zona de servicio", draft.serviceArea) { v -> edit { copy(serviceArea = v) } }
                    FormField("Técnicos", draft.technicianCount, KeyboardType.Number) { v -> edit { copy(technicianCount = v) } }
                    FormField("Bahías de servicio", draft.serviceBayCount, KeyboardType.Number) { v -> edit { copy(serviceBayCount = v) } }
                    CheckRow("Atiende flotillas", draft.servesFleets) { on -> edit { copy(servesFleets = on) } }
                    CheckRow("Asistencia en camino", draft.roadsideAssistance) { on -> edit { copy(roadsideAssistance = on) } }
                    CheckRow("Servicio de grúa", draft.towingService) { on -> edit { copy(towingService = on) } }
                    FormField("Descripción de las instalaciones", draft.serviceNotes) { v -> edit { copy(serviceNotes = v) } }
                    Text("Horario", style = MaterialTheme.typography.titleSmall)
                    draft.schedule.forEachIndexed { index, day ->
                        CheckRow(day.label, day.isOpen) { on -> edit { withDay(index) { it.copy(isOpen = on) } } }
                        // Closing a day only hides its times; `isOpen = false` keeps `opening` and
                        // `closing` in the draft.
                        if (day.isOpen) {
                            FormField("Apertura ${day.label}", day.opening) { v -> edit { withDay(index) { it.copy(opening = v) } } }
                            FormField("Cierre ${day.label}", day.closing) { v -> edit { withDay(index) { it.copy(closing = v) } } }
                        }
                    }
                }
                4 -> {
                    Text("Agrega hasta $MAX_PHOTOS fotografías del taller (${draft.photos.size} de $MAX_PHOTOS).")
                    // The document picker is limited to images, and it is disabled while earlier
                    // photos are still being processed.
                    OutlinedButton(onClick = { photoPicker.launch(arrayOf("image/*")) }, enabled = !state.processingPhotos, modifier = Modifier.fillMaxWidth()) {
                        Text("Agregar fotografías")
                    }
                    // Keying by `requestUuid` keeps each card's decoded bitmap with its own photo
                    // when others are removed. The number shown is the title's last word, or the
                    // whole title if it has no space.
                    draft.photos.forEach { photo -> key(photo.requestUuid) { PhotoCard(photo.title.substringAfterLast(' '), photo, registration) } }
                }
                5 -> {
                    CodePicker("Régimen fiscal", state.fiscalRegimes, draft.fiscalRegimeCode) { item ->
                        edit { copy(fiscalRegimeCode = item.code, fiscalRegimeName = item.name) }
                    }
                    CodePicker("Uso de CFDI", state.cfdiUses, draft.cfdiUseCode) { item -> edit { copy(cfdiUseCode = item.code) } }
                    CodePicker("Residencia fiscal en el extranjero", state.fiscalResidences, draft.foreignTaxResidence) { item ->
                        edit { copy(foreignTaxResidence = item.code) }
                    }
                    FormField("Registro tributario en el extranjero", draft.foreignTaxRegistration) { v -> edit { copy(foreignTaxRegistration = v) } }
                }
                else -> {
                    FormField("Notas para Docar", draft.applicantNotes) { v -> edit { copy(applicantNotes = v) } }
                    CheckRow("Acepto el aviso de privacidad", draft.privacyAccepted) { on -> edit { copy(privacyAccepted = on) } }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Anterior" is held back while loading and "Siguiente" while photos are
                // processed; submitting waits for both.
                if (step > 0) OutlinedButton(onClick = registration::previousStep, enabled = !state.loading) { Text("Anterior") }
                if (step < LAST_STEP) {
                    Button(onClick = registration::nextStep, enabled = !state.processingPhotos) { Text("Siguiente") }
                } else {
                    Button(onClick = registration::submit, enabled = !state.loading && !state.processingPhotos) { Text("Enviar solicitud") }
                }
            }
            // Signed out, the draft stays stored for a later visit.
            if (session == null) TextButton(onClick = onClose) { Text("Volver") }
        }
    }
}

/**
 * Indexed by `draft.currentStep`: entries 0–5 match the numbered branches above, and the last one
 * matches the `else` branch.
 */
private val STEP_TITLES = listOf(
    "Datos del taller", "Responsable", "Dirección y ubicación", "Especialidades y horario", "Fotografías", "Datos fiscales", "Confirmación",
)

/**
 * Replaces only the day at `index`; an index outside the schedule leaves the draft unchanged.
 */
private fun WorkshopDraft.withDay(index: Int, change: (WorkshopDaySchedule) -> WorkshopDaySchedule) =
    copy(schedule = schedule.mapIndexed { i, day -> if (i == index) change(day) else day })

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row carries the toggle and the checkbox role, and the checkbox's callback is null, so
    // each tap is handled once and the row reads as one checkbox.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange = null)
        Text(label)
    }
}

/** A catalog chosen by its code, as the draft keeps it. */
@Composable
private fun CodePicker(label: String, items: List<CatalogItem>, code: String, onSelect: (CatalogItem) -> Unit) {
    // A code that is in no item selects id 0. The id the picker returns must belong to `items`, or
    // `first` throws.
    CatalogPicker(label, items.map { it.id to it.name }, items.firstOrNull { it.code == code }?.id ?: 0L) { id, _ ->
        onSelect(items.first { it.id == id })
    }
}

@Composable
private fun PhotoCard(number: String, photo: WorkshopPhotoDraft, registration: RegistrationViewModel) {
    val bitmap = remember(photo.thumbnailBase64) {
        // A bad Base64 string throws, which `runCatching` turns into null; bytes that are not an
        // image also give null. Either way, no image is drawn.
        runCatching { Base64.decode(photo.thumbnailBase64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each thumbnail is cropped to fill a 120 dp square, and the photo's title is its
            // content description.
            bitmap?.let { Image(it.asImageBitmap(), photo.title, Modifier.size(120.dp), contentScale = ContentScale.Crop) }
            Text(if (photo.isCover) "${photo.title} · Portada" else photo.title, style = MaterialTheme.typography.titleSmall)
            FormField("Descripción de la foto $number", photo.description) { registration.updatePhotoDescription(photo.requestUuid, it) }
            Column {
                // The cover photo has no "use as cover" button, only the remove button.
                if (!photo.isCover) TextButton(onClick = { registration.setCover(photo.requestUuid) }) { Text("Usar foto $number como portada") }
                TextButton(onClick = { registration.removePhoto(photo.requestUuid) }) { Text("Quitar foto $number") }
            }
        }
    }
}
