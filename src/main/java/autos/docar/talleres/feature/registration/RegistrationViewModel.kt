/*
 * Drives the multi-step workshop registration form and its submission. Every draft edit goes
 * through update, which saves the draft to SecureDraftStore before emitting it, so the form
 * survives restarts. Photos are imported into SecurePhotoStore under the draft's requestId, and
 * the draft keeps only their paths and thumbnails. Catalogs load once at creation, and location
 * comes from a single fix. submit validates steps 0 to LAST_STEP, reads the stored photos into the
 * request on the IO dispatcher, and clears both stores only after a successful response.
 * defaultSchedule supplies the starting week for the schedule step.
 */
package autos.docar.talleres.feature.registration

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import autos.docar.talleres.core.network.ApiClient
import autos.docar.talleres.core.network.ApiEnvelope
import autos.docar.talleres.core.network.WorkshopApplicationRequest
import autos.docar.talleres.core.network.WorkshopPhotoRequest
import autos.docar.talleres.core.network.WorkshopScheduleRequest
import autos.docar.talleres.core.security.SecureDraftStore
import autos.docar.talleres.core.security.SecurePhotoStore
import autos.docar.talleres.core.security.SecureTokenStore
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import retrofit2.Response

class RegistrationViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.service
    private val store = SecureDraftStore(application)
    private val photoStore = SecurePhotoStore(application)
    private val tokenStore = SecureTokenStore(application)

    /**
     * The initial draft is whatever SecureDraftStore returns at construction. A fresh
     * WorkshopDraft is used only when it returns null, so a half-finished form resumes at its
     * saved step.
     */
    private val _state = MutableStateFlow(RegistrationUiState(draft = store.read() ?: WorkshopDraft()))
    val state: StateFlow<RegistrationUiState> = _state.asStateFlow()

    companion object {
        // Cap on photos in one draft, enforced by importPhotos across all its calls, not per call.
        const val MAX_PHOTOS = 4
        // Index of the final step. Steps run 0..LAST_STEP, seven in all, and both nextStep and
        // submit depend on this bound.
        const val LAST_STEP = 6
        // Photo and location timestamps are written in UTC in this fixed pattern, with no zone
        // suffix.
        private val UTC_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC)

        private fun utcNow(): String = UTC_FORMAT.format(Instant.now())
    }

    /**
     * Catalogs are requested once per ViewModel instance; nothing here retries, so a failed load
     * leaves the catalog lists empty.
     */
    init { loadCatalogs() }

    /**
     * Single path for draft edits. It applies transform to the current draft and persists the
     * result before publishing it. It also clears errorMessage but not errorRequestId, so editing
     * a field dismisses the last validation message.
     */
    fun update(transform: (WorkshopDraft) -> WorkshopDraft) {
        val next = transform(_state.value.draft)
        store.save(next)
        _state.update { it.copy(draft = next, errorMessage = null) }
    }

    /**
     * Fills only the blank identity fields, trimming the name and lowercasing the email. Values
     * the user already typed are kept, and when both fields are filled nothing is saved.
     */
    fun prefillIdentity(name: String, email: String) {
        val current = _state.value.draft
        if (current.responsibleName.isBlank() || current.email.isBlank()) {
            update { it.copy(
                responsibleName = it.responsibleName.ifBlank { name.trim() },
                email = it.email.ifBlank { email.trim().lowercase() },
            ) }
        }
    }

    /**
     * Validates only the current step. On failure the message is shown and nothing is persisted;
     * otherwise the step advances and is saved. Example: at step 6 a valid draft stays at 6
     * because of coerceAtMost.
     */
    fun nextStep() {
        val validation = validateStep(_state.value.draft.currentStep)
        if (validation != null) _state.update { it.copy(errorMessage = validation) } else {
            update { it.copy(currentStep = (it.currentStep + 1).coerceAtMost(LAST_STEP)) }
        }
    }

    /**
     * Moves back without validation and never below step 0; like every update call, it persists
     * the draft.
     */
    fun previousStep() = update { it.copy(currentStep = (it.currentStep - 1).coerceAtLeast(0)) }
    fun clearMessage() = _state.update { it.copy(errorMessage = null, errorRequestId = null) }
    fun showMessage(message: String) = _state.update { it.copy(errorMessage = message) }

    /**
     * Deletes this request's stored photos, then the saved draft, and starts a fresh draft; the
     * loaded catalogs are kept.
     */
    fun reset() {
        photoStore.clearRequest(_state.value.draft.requestId)
        store.clear()
        _state.update { it.copy(draft = WorkshopDraft(), result = null, errorMessage = null) }
    }

    /**
     * Imports as many of uris as still fit under MAX_PHOTOS and ignores the rest. Example: with 3
     * photos already in the draft, remaining is 1, so only the first uri is imported. onFinished
     * is called once on every path, including the early return when the draft is full.
     */
    fun importPhotos(uris: List<Uri>, onFinished: () -> Unit = {}) {
        val remaining = MAX_PHOTOS - _state.value.draft.photos.size
        if (remaining <= 0) {
            showMessage("Puedes agregar un máximo de cuatro fotografías.")
            onFinished()
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(processingPhotos = true, errorMessage = null) }
            try {
                // Files are stored under the draft's requestId, so reset and a successful submit
                // can remove them together.
                val requestId = _state.value.draft.requestId
                val imported = withContext(Dispatchers.IO) {
                    // offset numbers the new photos after the existing ones: with 2 photos
                    // present, the first import gets number 3 in its title. Only the first photo
                    // imported into an empty draft becomes the cover.
                    uris.take(remaining).mapIndexed { offset, uri ->
                    val photo = photoStore.import(requestId, uri)
                    WorkshopPhotoDraft(
                        encryptedPath = photo.encryptedPath,
                        thumbnailBase64 = photo.thumbnailBase64,
                        filename = photo.filename,
                        title = "Fotografía del taller ${(_state.value.draft.photos.size + offset + 1)}",
                        capturedAt = utcNow(),
                        isCover = _state.value.draft.photos.isEmpty() && offset == 0,
                    )
                }
                }
                // The photos are appended in one update after the whole batch is imported, so a
                // failure partway adds none of this batch to the draft.
                update { it.copy(photos = it.photos + imported) }
                _state.update { it.copy(processingPhotos = false) }
            } catch (exception: Exception) {
                _state.update { it.copy(processingPhotos = false, errorMessage = exception.message ?: "No fue posible preparar las fotografías.") }
            } finally {
                onFinished()
            }
        }
    }

    /**
     * An unknown requestUuid returns without changes. The stored file is deleted before the draft
     * drops the entry. If the removed photo was the cover, the first remaining photo takes over;
     * for example, removing cover A from A, B, C makes B the cover.
     */
    fun removePhoto(requestUuid: String) {
        val removed = _state.value.draft.photos.firstOrNull { it.requestUuid == requestUuid } ?: return
        photoStore.delete(removed.encryptedPath)
        update {
            val photos = it.photos.filterNot { photo -> photo.requestUuid == requestUuid }
            val normalized = if (photos.isNotEmpty() && photos.none { photo -> photo.isCover }) {
                photos.mapIndexed { index, photo -> photo.copy(isCover = index == 0) }
            } else {
                photos
            }
            it.copy(photos = normalized)
        }
    }

    /**
     * Marks only the photo with this requestUuid as cover and clears the flag on all the others.
     * An id that matches no photo leaves every photo without a cover.
     */
    fun setCover(requestUuid: String) = update {
        it.copy(photos = it.photos.map { photo -> photo.copy(isCover = photo.requestUuid == requestUuid) })
    }

    /**
     * Stores the description as typed; it is trimmed only when the request is built.
     */
    fun updatePhotoDescription(requestUuid: String, value: String) = update {
        it.copy(photos = it.photos.map { photo ->
            if (photo.requestUuid == requestUuid) photo.copy(description = value) else photo
        })
    }

    /**
     * Requests one location fix. The MissingPermission lint is suppressed because the method
     * checks fine or coarse permission itself and returns with a message when neither is granted.
     */
    @SuppressLint("MissingPermission")
    fun captureLocation() {
        val context = getApplication<Application>()
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            showMessage("Autoriza la ubicación para capturar las coordenadas del taller.")
            return
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is preferred over the network provider. An exception from isProviderEnabled counts
        // as a disabled provider.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        if (provider == null) {
            showMessage("Activa la ubicación del dispositivo e intenta nuevamente.")
            return
        }
        // locating is set only after the permission and provider checks, so the early returns
        // never leave it stuck at true.
        _state.update { it.copy(locating = true, errorMessage = null) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The callback runs on the main executor and may deliver null. applyLocation reports
            // that as a failure and resets locating.
            manager.getCurrentLocation(provider, null, context.mainExecutor) { location -> applyLocation(location) }
        } else {
            // Before API 30, requestSingleUpdate delivers one fix to this listener on the main
            // looper.
            @Suppress("DEPRECATION")
            manager.requestSingleUpdate(provider, object : LocationListener {
                override fun onLocationChanged(location: Location) = applyLocation(location)
                // A provider switched off mid-request ends the wait as a failure instead of
                // leaving locating set.
                override fun onProviderDisabled(provider: String) = applyLocation(null)
                // Enabling a provider or a status change does not affect the pending request.
                override fun onProviderEnabled(provider: String) = Unit
                @Deprecated("Required for compatibility with older Android versions.")
                override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) = Unit
            }, android.os.Looper.getMainLooper())
        }
    }

    /**
     * Receives the fix from the callback of either API level on the main thread. A null location
     * is the failure case. Otherwise the coordinates, the accuracy in meters widened to Double and
     * a UTC capture time are saved through update, which also clears any error.
     */
    private fun applyLocation(location: Location?) {
        if (location == null) {
            _state.update { it.copy(locating = false, errorMessage = "No fue posible obtener la ubicación. Intenta al aire libre.") }
            return
        }
        update {
            it.copy(
                latitude = location.latitude,
                longitude = location.longitude,
                locationAccuracy = location.accuracy.toDouble(),
                locationCapturedAt = utcNow(),
            )
        }
        // locating is cleared only after the coordinates are persisted in the draft.
        _state.update { it.copy(locating = false) }
    }

    /**
     * Validates every step in order and reports only the first failure, so an error from an
     * earlier step is shown even when the user is on the last step.
     */
    fun submit() {
        val validation = (0..LAST_STEP).firstNotNullOfOrNull(::validateStep)
        if (validation != null) {
            _state.update { it.copy(errorMessage = validation) }
            return
        }
        // The draft is read once before launching, so edits made while the request is in flight
        // are not part of this submission.
        val draft = _state.value.draft
        viewModelScope.launch {
            _state.update { it.copy(loading = true, errorMessage = null) }
            try {
                // Building the request reads every photo from photoStore, so it runs on the IO
                // dispatcher.
                val request = withContext(Dispatchers.IO) { draft.toRequest() }
                // The stored token, when present, is sent as a Bearer value. The draft's requestId
                // goes with the call and is also the fallback errorRequestId shown on failures.
                val token = tokenStore.read()?.let { "Bearer $it" }
                val response = api.createWorkshopApplication(token.orEmpty(), draft.requestId, request)
                val envelope = response.body()
                // Success needs all three conditions: an HTTP success code, success set to true in
                // the envelope, and non-null data. Only then are the stored photos and the saved
                // draft cleared and the result set.
                if (response.isSuccessful && envelope?.success == true && envelope.data != null) {
                    photoStore.clearRequest(draft.requestId)
                    store.clear()
                    _state.update { it.copy(loading = false, result = envelope.data) }
                } else {
                    _state.update {
                        // A requestId from the envelope's meta takes precedence over the local
                        // one.
                        it.copy(loading = false, errorMessage = response.apiMessage(), errorRequestId = envelope?.meta?.requestId ?: draft.requestId)
                    }
                }
            } catch (exception: IOException) {
                // Network failures leave the draft and the photos stored, so the same submission
                // can be retried.
                _state.update { it.copy(loading = false, errorMessage = "No hay conexión. Tu información y fotografías siguen guardadas.", errorRequestId = draft.requestId) }
            } catch (exception: Exception) {
                // Any other exception, including a failure while reading photos, reports its own
                // message or a generic one.
                _state.update { it.copy(loading = false, errorMessage = exception.message ?: "No fue posible preparar la solicitud.", errorRequestId = draft.requestId) }
            }
        }
    }

    /**
     * Each load uses a fresh random requestId, which is shown with the error if the load fails.
     */
    private fun loadCatalogs() = viewModelScope.launch {
        val requestId = UUID.randomUUID().toString()
        try {
            val response = api.workshopCatalogs(requestId)
            val envelope = response.body()
            val catalogs = envelope?.data
            // Catalogs are applied only when the HTTP call succeeds and the envelope has data. All
            // lists are replaced in one state update.
            if (response.isSuccessful && catalogs != null) {
                _state.update { it.copy(
                    loadingCatalogs = false,
                    states = catalogs.states,
                    specialties = catalogs.specialties,
                    fiscalRegimes = catalogs.fiscalRegimes,
                    cfdiUses = catalogs.cfdiUses,
                    fiscalResidences = catalogs.fiscalResidences.map { country ->
                        country.copy(code = runCatching {
                            // Fiscal residence codes are converted to ISO 3166 alpha-3; for
                            // example, MX becomes MEX. A code that the Locale builder rejects, or
                            // that has no alpha-3 form, is kept but uppercased.
                            Locale.Builder().setRegion(country.code).build().isO3Country
                        }.getOrElse { country.code.uppercase() })
                    },
                ) }
            } else {
                // loadingCatalogs still drops to false on a failed response, so the form shows the
                // error instead of waiting.
                _state.update { it.copy(loadingCatalogs = false, errorMessage = response.apiMessage(), errorRequestId = envelope?.meta?.requestId ?: requestId) }
            }
        } catch (exception: IOException) {
            _state.update { it.copy(loadingCatalogs = false, errorMessage = "No fue posible cargar estados y especialidades. Revisa tu conexión.", errorRequestId = requestId) }
        }
    }

    /**
     * Returns the message for the first rule that the current draft breaks in the given step, or
     * null when the step passes. Any step outside 0..6 always passes.
     */
    private fun validateStep(step: Int): String? {
        val draft = _state.value.draft
        return when (step) {
            0 -> when {
                draft.name.isBlank() -> "Captura el nombre comercial del taller."
                draft.legalName.isBlank() -> "Captura el nombre o razón social fiscal."
                // Only the length is checked here, 12 or 13 characters; case is normalized later
                // in toRequest.
                draft.vat.length !in 12..13 -> "Captura un RFC válido de 12 o 13 caracteres."
                else -> null
            }
            1 -> when {
                draft.responsibleName.isBlank() -> "Captura el nombre de la persona responsable."
                !Patterns.EMAIL_ADDRESS.matcher(draft.email.trim()).matches() -> "Captura un correo electrónico válido."
                draft.phone.isBlank() && draft.mobile.isBlank() -> "Captura un teléfono o WhatsApp."
                else -> null
            }
            2 -> when {
                draft.street.isBlank() -> "Captura la calle y número del taller."
                draft.city.isBlank() -> "Captura la ciudad."
                draft.stateId <= 0 -> "Selecciona el estado."
                draft.zip.length != 5 -> "Captura un código postal de 5 dígitos."
                // A value of 0.0 for both coordinates means the location has not been captured
                // yet.
                draft.latitude == 0.0 && draft.longitude == 0.0 -> "Obtén la ubicación GPS del taller."
                else -> null
            }
            3 -> when {
                draft.specialtyIds.isEmpty() -> "Selecciona al menos una especialidad."
                draft.schedule.none { it.isOpen } -> "Indica por lo menos un día de servicio."
                // Times are compared as strings, which orders correctly for zero-padded HH:mm. For
                // example, 08:00 to 18:00 passes and 18:00 to 08:00 fails. Closed days are not
                // checked.
                draft.schedule.any { it.isOpen && (it.opening.length != 5 || it.closing.length != 5 || it.opening >= it.closing) } -> "Revisa las horas de apertura y cierre."
                else -> null
            }
            4 -> if (draft.photos.isEmpty()) "Agrega por lo menos una fotografía del taller." else null
            5 -> when {
                draft.fiscalRegimeCode.isBlank() -> "Captura la clave del régimen fiscal."
                draft.fiscalRegimeName.isBlank() -> "Captura el nombre del régimen fiscal."
                // The foreign registration is optional: the regex accepts an empty value, and
                // otherwise only letters and digits up to 40 characters pass.
                draft.foreignTaxRegistration.length > 40 -> "El registro tributario admite hasta 40 caracteres."
                !draft.foreignTaxRegistration.matches(Regex("^[A-Za-z0-9]*$")) -> "El registro tributario sólo admite letras y números."
                else -> null
            }
            6 -> if (!draft.privacyAccepted) "Acepta el aviso de privacidad para enviar la solicitud." else null
            else -> null
        }
    }

    /**
     * Maps the draft to the API request and trims free text. Counts held as text fall back to 0
     * when they are not whole numbers, so an empty technicianCount is sent as 0. The foreign tax
     * registration is uppercased, stripped to A–Z and 0–9, and cut to 40 characters.
     */
    private fun WorkshopDraft.toRequest(): WorkshopApplicationRequest = WorkshopApplicationRequest(
        name = name.trim(),
        applicantType = applicantType,
        legalName = legalName.trim(),
        vat = vat.trim().uppercase(),
        fiscalRegimeCode = fiscalRegimeCode.trim(),
        fiscalRegimeName = fiscalRegimeName.trim(),
        cfdiUseCode = cfdiUseCode.trim(),
        foreignTaxResidence = foreignTaxResidence.trim(),
        foreignTaxRegistration = foreignTaxRegistration.trim().uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }.take(40),
        responsibleName = responsibleName.trim(),
        responsibleJob = responsibleJob.trim(),
        email = email.trim().lowercase(),
        phone = phone.trim(),
        mobile = mobile.trim(),
        website = website.trim(),
        street = street.trim(),
        street2 = street2.trim(),
        city = city.trim(),
        stateId = stateId,
        zip = zip.trim(),
        latitude = latitude,
        longitude = longitude,
        locationAccuracy = locationAccuracy,
        locationCapturedAt = locationCapturedAt,
        specialtyIds = specialtyIds,
        brandsServed = brandsServed.trim(),
        vehicleTypes = vehicleTypes.trim(),
        serviceArea = serviceArea.trim(),
        schedule = schedule.map { WorkshopScheduleRequest(it.day, it.isOpen, it.opening, it.closing) },
        photos = photos.map {
            // Each photo's data is read from photoStore by its encryptedPath when the request is
            // built; the draft itself holds only the path and the thumbnail.
            WorkshopPhotoRequest(
                requestUuid = it.requestUuid,
                filename = it.filename,
                title = it.title,
                description = it.description.trim(),
                capturedAt = it.capturedAt,
                isCover = it.isCover,
                data = photoStore.readBase64(it.encryptedPath),
            )
        },
        technicianCount = technicianCount.toIntOrNull() ?: 0,
        serviceBayCount = serviceBayCount.toIntOrNull() ?: 0,
        servesFleets = servesFleets,
        roadsideAssistance = roadsideAssistance,
        towingService = towingService,
        serviceNotes = serviceNotes.trim(),
        applicantNotes = applicantNotes.trim(),
        privacyAccepted = privacyAccepted,
    )

    /**
     * Chooses the error text shown to the user. It takes the error message in the parsed body
     * first. Next it tries one parsed from the raw error body with ApiClient.gson, ignoring
     * malformed JSON. Last comes a fixed text by status code; for example, a 500 with an empty
     * error body yields the generic message ending in (500).
     */
    private fun <T> Response<ApiEnvelope<T>>.apiMessage(): String {
        body()?.error?.message?.let { return it }
        // errorBody can be read only once, and this is its only read here.
        errorBody()?.string()?.takeIf { it.isNotBlank() }?.let { raw ->
            val type = object : TypeToken<ApiEnvelope<Any>>() {}.type
            runCatching { ApiClient.gson.fromJson<ApiEnvelope<Any>>(raw, type) }.getOrNull()?.error?.message?.let { return it }
        }
        return when (code()) {
            409 -> "Ya existe una solicitud con estos datos. Comunícate con Tallerama."
            429 -> "Se recibieron varios intentos. Espera unos minutos."
            else -> "Tallerama no pudo completar la solicitud (${code()})."
        }
    }
}

/**
 * Starting week for the schedule step. Every open day already passes step 3's time checks, and
 * Sunday's empty times are never checked because that day is closed.
 */
internal fun defaultSchedule(): List<WorkshopDaySchedule> = listOf(
    WorkshopDaySchedule("monday", "Lunes", true, "08:00", "18:00"),
    WorkshopDaySchedule("tuesday", "Martes", true, "08:00", "18:00"),
    WorkshopDaySchedule("wednesday", "Miércoles", true, "08:00", "18:00"),
    WorkshopDaySchedule("thursday", "Jueves", true, "08:00", "18:00"),
    WorkshopDaySchedule("friday", "Viernes", true, "08:00", "18:00"),
    WorkshopDaySchedule("saturday", "Sábado", true, "08:00", "14:00"),
    WorkshopDaySchedule("sunday", "Domingo", false, "", "")
)
