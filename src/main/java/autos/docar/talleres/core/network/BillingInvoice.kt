/*
 * Holds one billing invoice as a plain Gson-mapped value, including its totals, fiscal status,
 * allowed actions and nested lines, payments, payment methods, events and receiver. Properties
 * marked with @SerializedName read the snake_case JSON key given there, and all other properties
 * read a key equal to their own name.
 */
package autos.docar.talleres.core.network

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin generates a no-argument constructor that
 * Gson can use, and a key missing from the JSON keeps the default. That gives a draft with state
 * "draft", a "Borrador" number and label, MXN currency, zero amounts and empty lists, and receiver
 * stays null.
 */
data class BillingInvoice(
    val id: Long = 0,
    @SerializedName("invoice_id") val invoiceId: Long = 0,
    val number: String = "Borrador",
    val state: String = "draft",
    @SerializedName("issuer_rfc") val issuerRfc: String = "",
    @SerializedName("issuer_company_id") val issuerCompanyId: Long = 0,
    @SerializedName("state_label") val stateLabel: String = "Borrador",
    val revision: String = "",
    val date: String = "",
    val customer: String = "",
    val issuer: String = "",
    @SerializedName("service_id") val serviceId: Long = 0,
    @SerializedName("service_reference") val serviceReference: String = "",
    @SerializedName("quote_id") val quoteId: Long = 0,
    @SerializedName("quote_version") val quoteVersion: Int = 0,
    @SerializedName("source_order") val sourceOrder: String = "",
    @SerializedName("sale_order") val saleOrder: String = "",
    val currency: String = "MXN",
    val subtotal: Double = 0.0,
    val tax: Double = 0.0,
    val total: Double = 0.0,
    val balance: Double = 0.0,
    @SerializedName("has_partial_payments") val hasPartialPayments: Boolean = false,
    @SerializedName("fiscal_state") val fiscalState: String = "factura_no_generada",
    val uuid: String = "",
    @SerializedName("fiscal_blockers") val fiscalBlockers: List<String> = emptyList(),
    @SerializedName("allowed_actions") val allowedActions: List<String> = emptyList(),
    val lines: List<BillingLine> = emptyList(),
    val payments: List<BillingPayment> = emptyList(),
    @SerializedName("payment_methods") val paymentMethods: List<BillingMethod> = emptyList(),
    val events: List<BillingEvent> = emptyList(),
    @SerializedName("cancellation_reason") val cancellationReason: String = "",
    val receiver: CustomerForm? = null,
    @SerializedName("demo_enabled") val demoEnabled: Boolean = false,
    @SerializedName("demo_state") val demoState: String = "",
    @SerializedName("demo_message") val demoMessage: String = "",
)
