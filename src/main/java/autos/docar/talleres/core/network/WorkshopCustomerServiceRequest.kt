package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

data class WorkshopCustomerServiceRequest(
    @SerializedName("customer_name") val customerName: String,
    @SerializedName("customer_email") val customerEmail: String,
    @SerializedName("customer_phone") val customerPhone: String,
    @SerializedName("vehicle_brand") val vehicleBrand: String,
    @SerializedName("vehicle_brand_id") val vehicleBrandId: Long = 0L,
    @SerializedName("vehicle_model") val vehicleModel: String,
    @SerializedName("vehicle_model_id") val vehicleModelId: Long = 0L,
    @SerializedName("vehicle_year") val vehicleYear: Int,
    @SerializedName("vehicle_unit_number") val vehicleUnitNumber: String,
    @SerializedName("vehicle_plate") val vehiclePlate: String,
    @SerializedName("vehicle_vin") val vehicleVin: String,
    val odometer: Int,
    @SerializedName("service_title") val serviceTitle: String,
    @SerializedName("service_request") val serviceRequest: String,
    @SerializedName("internal_notes") val internalNotes: String,
    @SerializedName("estimated_delivery") val estimatedDelivery: String,
    @SerializedName("privacy_accepted") val privacyAccepted: Boolean = true,
    @SerializedName("tracking_consent") val trackingConsent: Boolean = true,
    @SerializedName("invite_client") val inviteClient: Boolean = true,
    @SerializedName("previous_service_id") val previousServiceId: Long = 0L,
    @SerializedName("visit_kind") val visitKind: String = "normal",
    @SerializedName("warranty_version_id") val warrantyVersionId: Long = 0L,
    @SerializedName("previous_reference") val previousReference: String = "",
    @SerializedName("previous_odometer") val previousOdometer: Int? = null,
    @SerializedName("history_action") val historyAction: String? = null,
    @SerializedName("history_revision") val historyRevision: String? = null,
    @SerializedName("initial_quotation") val initialQuotation: HistoryQuotationCopy? = null,
    val customer: CustomerSelection? = null
)
