/*
 * Maps one past workshop visit from JSON through Gson, with its claim outcome, warranties and an
 * optional seed request. newVisit copies that seed into a follow-up request that points back at
 * this visit by id, reference and odometer.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * The seed, warranty, claimedWarranty and warrantyReturnCount fields are nullable, so code reading
 * a visit must handle them being null.
 */
data class VehicleVisit(
    val id: Long,
    val reference: String,
    val vehicle: String,
    @SerializedName("customer_name")
    val customerName: String,
    @SerializedName("vehicle_plate")
    val vehiclePlate: String,
    @SerializedName("vehicle_vin")
    val vehicleVin: String,
    val odometer: Int,
    val title: String,
    val state: String,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("visit_kind")
    val visitKind: String,
    @SerializedName("previous_service_id")
    val previousServiceId: Long,
    @SerializedName("previous_reference")
    val previousReference: String,
    @SerializedName("claim_decision")
    val claimDecision: String,
    @SerializedName("claim_resolution")
    val claimResolution: String,
    val seed: WorkshopCustomerServiceRequest? = null,
    val warranty: ServiceWarranty? = null,
    @SerializedName("claimed_warranty")
    val claimedWarranty: ServiceWarranty? = null,
    @SerializedName("warranty_return_count")
    val warrantyReturnCount: Int? = null
) {
    // Builds a new request from the seed, linked to this visit; keeps the seed's customer and vehicle data.
    fun newVisit(warrantyReturn: Boolean = false): WorkshopCustomerServiceRequest? {
        // Returns null when there is no seed. The odometer is reset to 0 while this visit's
        // odometer moves to previousOdometer, and the schedule, attachment and source ids are
        // cleared. For example, with id 42, odometer 85000, warrantyReturn true and warranty id 7,
        // the result has previousServiceId 42, previousOdometer 85000, visitKind "warranty" and
        // warrantyId 7. With no warranty attached, warrantyId falls back to 0.
        return seed?.copy(
            odometer = 0,
            notes = if (warrantyReturn) "Revisión por garantía: $title" else "",
            sourceOrderId = "",
            sourceItemId = "",
            sourceWarrantyId = "",
            pickupRequired = false,
            deliveryRequired = false,
            urgent = false,
            previousServiceId = id,
            visitKind = if (warrantyReturn) "warranty" else "normal",
            warrantyId = if (warrantyReturn) warranty?.id ?: 0L else 0L,
            previousReference = reference,
            previousOdometer = odometer,
            scheduledDate = null,
            scheduledTime = null,
            attachmentUri = null
        )
    }
}
