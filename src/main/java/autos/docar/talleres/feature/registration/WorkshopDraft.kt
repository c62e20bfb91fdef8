/*
 * Holds a workshop registration in progress as one immutable value. Every field has a default, so
 * an empty draft needs no arguments. Edits are made by copying the draft with new values, and
 * currentStep travels with the data.
 */
package autos.docar.talleres.feature.registration

import java.util.UUID

/**
 * A random requestId is made only when the constructor runs without one. copy() reuses the current
 * id, so a draft keeps the same id across edits. Technician and bay counts are kept as text, and
 * stateId and the coordinates default to zero rather than null.
 */
data class WorkshopDraft(
    val currentStep: Int = 0,
    val requestId: String = UUID.randomUUID().toString(),
    val name: String = "",
    val applicantType: String = "company",
    val legalName: String = "",
    val vat: String = "",
    val fiscalRegimeCode: String = "",
    val fiscalRegimeName: String = "",
    val cfdiUseCode: String = "",
    val foreignTaxResidence: String = "",
    val foreignTaxRegistration: String = "",
    val responsibleName: String = "",
    val responsibleJob: String = "",
    val email: String = "",
    val phone: String = "",
    val mobile: String = "",
    val website: String = "",
    val street: String = "",
    val street2: String = "",
    val city: String = "",
    val stateId: Long = 0L,
    val zip: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val locationAccuracy: Double = 0.0,
    val locationCapturedAt: String = "",
    val specialtyIds: List<Long> = emptyList(),
    val brandsServed: String = "",
    val vehicleTypes: String = "",
    val serviceArea: String = "",
    val schedule: List<WorkshopDaySchedule> = defaultSchedule(),
    val photos: List<WorkshopPhotoDraft> = emptyList(),
    val technicianCount: String = "",
    val serviceBayCount: String = "",
    val servesFleets: Boolean = false,
    val roadsideAssistance: Boolean = false,
    val towingService: Boolean = false,
    val serviceNotes: String = "",
    val applicantNotes: String = "",
    val privacyAccepted: Boolean = false,
)
