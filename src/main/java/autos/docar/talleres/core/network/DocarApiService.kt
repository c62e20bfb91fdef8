/*
 * Declares the Retrofit HTTP contract the app uses to reach its backend. It covers sign-in and
 * access recovery, workshop dashboard and notices, evidence files, service reports, customer
 * services and quotations, fiscal setup, billing, vehicles and customers. Retrofit builds a proxy
 * from the interface, so each suspend method becomes one request whose relative path is resolved
 * against the Retrofit base URL. Callers supply the authorization string and request ID on every
 * call, because nothing here stores a token or creates an ID. Typed results arrive wrapped in
 * ApiEnvelope and decoded by whatever converter the Retrofit instance uses, while file downloads
 * return a raw streamed ResponseBody.
 */
package autos.docar.talleres.core.network

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * Each method returns a Response instead of the bare body, so an HTTP error status reaches the
 * caller as an unsuccessful Response to inspect, while connection failures are thrown from the
 * suspend call. Paths have no leading slash, so Retrofit appends them to the base URL's path, and
 * that base URL must end in a slash or the Retrofit builder rejects it.
 */
interface DocarApiService {
    @POST("auth/login")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun login(
        @Header("X-Request-ID") requestId: String,
        @Body request: LoginRequest,
    ): Response<ApiEnvelope<LoginData>>

    /**
     * Carries no Authorization header, so it can be called before any session exists.
     */
    @GET("health")
    suspend fun health(@Header("X-Request-ID") requestId: String): Response<ApiEnvelope<HealthData>>

    /**
     * Also unauthenticated, and it can be fetched before the user picks a sign-in method.
     */
    @GET("auth/options")
    suspend fun authOptions(@Header("X-Request-ID") requestId: String): Response<ApiEnvelope<AuthOptionsData>>

    /**
     * The body defaults to an empty map so Kotlin callers may leave it out. The empty map still
     * passes through the converter and the text/plain override, so a request body is always sent.
     */
    @POST("auth/google/challenge")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun googleChallenge(
        @Header("X-Request-ID") requestId: String,
        @Body request: Map<String, String> = emptyMap(),
    ): Response<ApiEnvelope<GoogleChallengeData>>

    /**
     * Returns the same LoginData type as login and the email and support verify calls, so one
     * handler can process the session from any of these sign-in routes.
     */
    @POST("auth/google")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun googleLogin(
        @Header("X-Request-ID") requestId: String,
        @Body request: GoogleLoginRequest,
    ): Response<ApiEnvelope<LoginData>>

    /**
     * The first half of the email code flow. Its EmailChallengeData result type is shared with
     * requestSupportCode, and the matching verify call takes an EmailCodeVerifyRequest.
     */
    @POST("auth/email/request")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun requestEmailCode(
        @Header("X-Request-ID") requestId: String,
        @Body request: EmailCodeRequest,
    ): Response<ApiEnvelope<EmailChallengeData>>

    /**
     * Takes the same EmailCodeVerifyRequest type as verifySupportCode and differs from it only in
     * path.
     */
    @POST("auth/email/verify")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun verifyEmailCode(
        @Header("X-Request-ID") requestId: String,
        @Body request: EmailCodeVerifyRequest,
    ): Response<ApiEnvelope<LoginData>>

    /**
     * Mirrors requestEmailCode on a separate path with its own request type, and returns the same
     * challenge data type.
     */
    @POST("auth/support/request")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun requestSupportCode(
        @Header("X-Request-ID") requestId: String,
        @Body request: SupportCodeRequest,
    ): Response<ApiEnvelope<EmailChallengeData>>

    /**
     * Ends the support flow with LoginData, the same result type as the other sign-in routes.
     */
    @POST("auth/support/verify")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun verifySupportCode(
        @Header("X-Request-ID") requestId: String,
        @Body request: EmailCodeVerifyRequest,
    ): Response<ApiEnvelope<LoginData>>

    /**
     * The Authorization string is sent exactly as given, so any scheme prefix must already be part
     * of it.
     */
    @POST("auth/logout")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun logout(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
    ): Response<ApiEnvelope<LogoutData>>

    /**
     * Needs no Authorization, unlike the other workshop endpoints that follow.
     */
    @GET("workshops/catalogs")
    suspend fun workshopCatalogs(@Header("X-Request-ID") requestId: String): Response<ApiEnvelope<WorkshopCatalogsData>>

    @GET("workshops/dashboard")
    suspend fun workshopDashboard(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
    ): Response<ApiEnvelope<WorkshopDashboardData>>

    /**
     * Returns the same WorkshopNotices type as readWorkshopNotices, so a caller can replace its
     * held notices with either response.
     */
    @GET("workshops/notifications")
    suspend fun workshopNotices(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
    ): Response<ApiEnvelope<WorkshopNotices>>

    /**
     * Each map entry becomes one query parameter, with values URL-encoded by Retrofit. An empty
     * map adds none, so paging and filtering depend entirely on the keys the caller passes.
     */
    @GET("workshops/notifications/messages")
    suspend fun workshopInbox(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @QueryMap query: Map<String, String>,
    ): Response<ApiEnvelope<WorkshopInboxPage>>

    /**
     * Responds with the refreshed WorkshopNotices rather than a bare acknowledgement.
     */
    @POST("workshops/notifications/read")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun readWorkshopNotices(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopReadRequest,
    ): Response<ApiEnvelope<WorkshopNotices>>

    @POST("workshops/messages")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun postWorkshopMessage(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopMessageRequest,
    ): Response<ApiEnvelope<WorkshopMessageResult>>

    /**
     * Uploads go through the typed converter with the text/plain override rather than as a raw
     * RequestBody.
     */
    @POST("workshops/evidence")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun postWorkshopEvidence(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopEvidenceRequest,
    ): Response<ApiEnvelope<WorkshopEvidenceResult>>

    /**
     * Separate from the upload endpoint, with its own request and result types for changes to
     * existing evidence.
     */
    @POST("workshops/evidence/manage")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun manageWorkshopEvidence(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopEvidenceManageRequest,
    ): Response<ApiEnvelope<WorkshopEvidenceManageResult>>

    @Streaming
    @GET("workshops/evidence/{evidenceId}/preview")
    suspend fun workshopEvidencePreview(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("evidenceId") evidenceId: Long,
    ): Response<ResponseBody>

    /**
     * Uses the same evidenceId segment as the preview call and differs only in the final path
     * segment.
     */
    @Streaming
    @GET("workshops/evidence/{evidenceId}/content")
    suspend fun workshopEvidenceContent(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("evidenceId") evidenceId: Long,
    ): Response<ResponseBody>

    @GET("me")
    suspend fun me(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
    ): Response<ApiEnvelope<MeData>>

    /**
     * Sends the WorkshopVatSettings object itself as the body and gets a separate result type
     * back.
     */
    @POST("workshops/profile/quotation-vat")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun updateWorkshopVat(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopVatSettings,
    ): Response<ApiEnvelope<WorkshopVatSettingsResult>>

    /**
     * This call, the quotation logo call and the quotation conditions call all return
     * WorkshopBackgroundResult, so one result handler can serve all three profile updates.
     */
    @POST("workshops/profile/background")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun updateWorkshopBackground(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopBackgroundRequest,
    ): Response<ApiEnvelope<WorkshopBackgroundResult>>

    @POST("workshops/profile/quotation-logo")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun updateWorkshopQuotationLogo(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopQuotationLogoRequest,
    ): Response<ApiEnvelope<WorkshopBackgroundResult>>

    @POST("workshops/profile/quotation-conditions")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun updateWorkshopQuotationConditions(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopQuotationConditionsRequest,
    ): Response<ApiEnvelope<WorkshopBackgroundResult>>

    /**
     * The source and serviceId values fill the same two segments as workshopServiceReportDetail,
     * so a report row's pair can be reused for the PDF. Path values are percent-encoded, so a
     * slash inside source stays within one segment and does not add a path level.
     */
    @Streaming
    @GET("workshops/reports/services/{source}/{serviceId}/pdf")
    suspend fun workshopServiceDossierPdf(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("source") source: String,
        @Path("serviceId") serviceId: Long,
    ): Response<ResponseBody>

    /**
     * Query entries pass through unchanged as parameters, and the result is a page type.
     */
    @GET("workshops/reports/services")
    suspend fun workshopServiceReport(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @QueryMap query: Map<String, String>,
    ): Response<ApiEnvelope<WorkshopReportPage>>

    /**
     * Uses the same source and serviceId segments as the dossier PDF but returns an enveloped
     * detail object instead of a stream.
     */
    @GET("workshops/reports/services/{source}/{serviceId}")
    suspend fun workshopServiceReportDetail(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("source") source: String,
        @Path("serviceId") serviceId: Long,
    ): Response<ApiEnvelope<WorkshopReportDetail>>

    /**
     * The typed variant: the converter serializes the request and the text/plain header overrides
     * its media type.
     */
    @POST("workshops/customer-services")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun createWorkshopCustomerService(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopCustomerServiceRequest,
    ): Response<ApiEnvelope<WorkshopCustomerServiceResult>>

    @POST("workshops/customer-services")
    suspend fun createWorkshopCustomerServiceExact(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<WorkshopCustomerServiceResult>>

    @POST("workshops/customer-services/{serviceId}/details")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun editWorkshopCustomerService(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: WorkshopServiceDetailsRequest,
    ): Response<ApiEnvelope<WorkshopCustomerServiceActionResult>>

    /**
     * Shares WorkshopServiceActionRequest with updateWorkshopService. This one targets
     * customer-services and returns WorkshopCustomerServiceActionResult.
     */
    @POST("workshops/customer-services/{serviceId}/actions")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun updateWorkshopCustomerService(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: WorkshopServiceActionRequest,
    ): Response<ApiEnvelope<WorkshopCustomerServiceActionResult>>

    /**
     * Same request body type as updateWorkshopCustomerService, but under workshops/services and
     * with WorkshopServiceActionResult as the result.
     */
    @POST("workshops/services/{serviceId}/actions")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun updateWorkshopService(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: WorkshopServiceActionRequest,
    ): Response<ApiEnvelope<WorkshopServiceActionResult>>

    @POST("workshops/customer-services/{serviceId}/budget-status")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun updateWorkshopCustomerServiceBudgetStatus(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: WorkshopBudgetStatusRequest,
    ): Response<ApiEnvelope<WorkshopCustomerServiceActionResult>>

    /**
     * The registrationId is a String, percent-encoded into one path segment, unlike the numeric
     * service IDs used elsewhere.
     */
    @GET("workshops/customer-services/registration/{registrationId}")
    suspend fun workshopRegistrationStatus(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("registrationId") registrationId: String,
    ): Response<ApiEnvelope<RegistrationLookup>>

    /**
     * Takes the same WorkshopQuotationRequest as saveWorkshopQuotation. It returns a
     * WorkshopQuotationPreview, so a caller can show totals before saving.
     */
    @POST("workshops/customer-services/{serviceId}/quotation/preview")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun previewWorkshopQuotation(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: WorkshopQuotationRequest,
    ): Response<ApiEnvelope<WorkshopQuotationPreview>>

    /**
     * Same body as the preview call. Its WorkshopQuotationResult type is shared with the send,
     * accept and email quotation calls.
     */
    @POST("workshops/customer-services/{serviceId}/quotation")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun saveWorkshopQuotation(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: WorkshopQuotationRequest,
    ): Response<ApiEnvelope<WorkshopQuotationResult>>

    /**
     * The body defaults to an empty map, so only the serviceId in the path selects the quotation,
     * and a body is still serialized and sent.
     */
    @POST("workshops/customer-services/{serviceId}/quotation/send")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun sendWorkshopQuotation(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: Map<String, String> = emptyMap(),
    ): Response<ApiEnvelope<WorkshopQuotationResult>>

    /**
     * Unlike send and email, this call needs an explicit WorkshopQuotationAcceptRequest body.
     */
    @POST("workshops/customer-services/{serviceId}/quotation/accept")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun acceptWorkshopQuotation(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: WorkshopQuotationAcceptRequest,
    ): Response<ApiEnvelope<WorkshopQuotationResult>>

    @POST("workshops/customer-services/{serviceId}/quotation/archive")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun archiveQuotation(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: WorkshopQuoteArchiveRequest,
    ): Response<ApiEnvelope<WorkshopQuoteArchiveResult>>

    /**
     * Annotation order does not matter to Retrofit. The response is streamed, and the caller must
     * close the ResponseBody after reading the PDF.
     */
    @GET("workshops/customer-services/{serviceId}/quotation/pdf")
    @Streaming
    suspend fun workshopQuotationPdf(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
    ): Response<ResponseBody>

    /**
     * Like send, the body defaults to an empty map, which still goes through the converter.
     */
    @POST("workshops/customer-services/{serviceId}/quotation/email")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun emailWorkshopQuotation(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Path("serviceId") serviceId: Long,
        @Body request: Map<String, String> = emptyMap(),
    ): Response<ApiEnvelope<WorkshopQuotationResult>>

    /**
     * Shares its path with fiscalGet but uses POST with a raw RequestBody and no Content-Type
     * override, so the caller decides the encoding.
     */
    @POST("workshops/fiscal")
    suspend fun fiscalSave(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<FiscalProfile>>

    /**
     * Sends only Authorization, with no request ID.
     */
    @GET("workshops/fiscal")
    suspend fun fiscalGet(@Header("Authorization") auth: String): Response<ApiEnvelope<FiscalProfile>>

    /**
     * This upload, onboarding, provider validation, certificate check and issuer-change calls all
     * return FiscalProfile and take raw RequestBody values built by the caller.
     */
    @POST("workshops/fiscal/csd")
    suspend fun fiscalUpload(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<FiscalProfile>>

    @POST("workshops/fiscal/onboarding")
    suspend fun fiscalOnboardingSave(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<FiscalProfile>>

    @POST("workshops/fiscal/csd/validate-provider")
    suspend fun fiscalProvider(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<FiscalProfile>>

    @POST("workshops/fiscal/csd/check")
    suspend fun fiscalCheck(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<FiscalProfile>>

    /**
     * A POST without a request ID header whose result is a balance snapshot rather than a profile.
     */
    @POST("workshops/fiscal/balance")
    suspend fun fiscalBalance(
        @Header("Authorization") auth: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<FiscalBalanceSnapshot>>

    /**
     * The POST half of this path. fiscalTaxDownload reads the same path with GET.
     */
    @POST("workshops/fiscal/tax-document")
    suspend fun fiscalTaxUpload(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<FiscalTaxUpload>>

    /**
     * Streams the stored document from the path used for upload. The caller must close the
     * ResponseBody.
     */
    @GET("workshops/fiscal/tax-document")
    @Streaming
    suspend fun fiscalTaxDownload(
        @Header("Authorization") auth: String,
    ): Response<ResponseBody>

    @POST("workshops/fiscal/issuer-change")
    suspend fun fiscalIssuerRequest(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<FiscalProfile>>

    /**
     * The action segment accepts any string and is percent-encoded, so the set of valid actions is
     * whatever the caller and server agree on.
     */
    @POST("workshops/fiscal/issuer-change/{id}/{action}")
    suspend fun fiscalIssuerAction(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Path("id") id: Long,
        @Path("action") action: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<FiscalProfile>>

    /**
     * Unlike the path-based actions, action travels as a query parameter here. No request ID is
     * sent.
     */
    @GET("workshops/customer-services/{id}/history-seed")
    suspend fun historySeed(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
        @Query("action") action: String,
    ): Response<ApiEnvelope<HistorySeedResult>>

    /**
     * Returns a BillingInvoice, the same type billingGet and billingAction return, so an invoice
     * can be refreshed from any of them.
     */
    @POST("workshops/customer-services/{id}/invoice")
    suspend fun billingCreate(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Path("id") id: Long,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<BillingInvoice>>

    /**
     * Typed body with the text/plain override, returning the same action result type as the
     * customer-service detail and action endpoints.
     */
    @POST("workshops/customer-services/{id}/warranty")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun registerWarranty(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Path("id") id: Long,
        @Body body: WarrantyRequest,
    ): Response<ApiEnvelope<WorkshopCustomerServiceActionResult>>

    @POST("workshops/customer-services/{id}/warranty-resolution")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun resolveWarranty(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Path("id") id: Long,
        @Body body: WarrantyResolutionRequest,
    ): Response<ApiEnvelope<WorkshopCustomerServiceActionResult>>

    /**
     * Sends no request ID. Filters and paging come only from the query map entries.
     */
    @GET("workshops/billing")
    suspend fun billingList(
        @Header("Authorization") auth: String,
        @QueryMap query: Map<String, String>,
    ): Response<ApiEnvelope<BillingPage>>

    @GET("workshops/billing/{id}")
    suspend fun billingGet(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<ApiEnvelope<BillingInvoice>>

    /**
     * Streams the invoice PDF by numeric id, and the caller must read and close the body.
     */
    @Streaming
    @GET("workshops/billing/{id}/pdf")
    suspend fun billingPdf(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<ResponseBody>

    /**
     * Like fiscalIssuerAction, the action is a free string path segment, and the body is a
     * caller-built RequestBody.
     */
    @POST("workshops/billing/{id}/{action}")
    suspend fun billingAction(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Path("id") id: Long,
        @Path("action") action: String,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<BillingInvoice>>

    @GET("workshops/customer-services/{id}/billing-source")
    suspend fun billingSource(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<ApiEnvelope<BillingSource>>

    /**
     * Returns the same BillingSource type as billingSource, so the caller can refresh its billing
     * source from the result.
     */
    @POST("workshops/customer-services/{id}/demo-authorize")
    suspend fun billingDemoAuthorize(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Path("id") id: Long,
        @Body body: RequestBody,
    ): Response<ApiEnvelope<BillingSource>>

    /**
     * Both vin and plate are non-null Strings, so both parameters are always present in the query.
     * An empty string still produces a parameter with an empty value rather than leaving it out.
     */
    @GET("workshops/vehicles/lookup")
    suspend fun vehicleLookup(
        @Header("Authorization") auth: String,
        @Query("vin") vin: String,
        @Query("plate") plate: String,
    ): Response<ApiEnvelope<VehicleLookup>>

    @GET("workshops/customer-services/{id}/vehicle-history")
    suspend fun vehicleHistory(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<ApiEnvelope<VehicleHistory>>

    /**
     * The search parameter is always sent, even if empty, and offset defaults to 0 when callers
     * leave it out.
     */
    @GET("workshops/customers")
    suspend fun customers(
        @Header("Authorization") auth: String,
        @Query("search") search: String,
        @Query("offset") offset: Int = 0,
    ): Response<ApiEnvelope<CustomerPage>>

    @GET("workshops/customers/{id}")
    suspend fun customer(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<ApiEnvelope<CustomerContact>>

    /**
     * The upload body is a typed CustomerTaxUploadBody sent through the converter with the
     * text/plain override.
     */
    @POST("workshops/customers/tax-documents")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun customerTaxUpload(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: CustomerTaxUploadBody,
    ): Response<ApiEnvelope<CustomerTaxUpload>>

    /**
     * Streams one customer's stored tax document, and the caller must close the ResponseBody.
     */
    @Streaming
    @GET("workshops/customers/{id}/tax-document")
    suspend fun customerTaxDocument(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<ResponseBody>

    /**
     * A POST on the same path that customer reads with GET. It returns the updated
     * CustomerContact.
     */
    @POST("workshops/customers/{id}")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun saveCustomer(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Path("id") id: Long,
        @Body body: CustomerUpdate,
    ): Response<ApiEnvelope<CustomerContact>>

    /**
     * Returns a ServiceCustomerCard, a different type from the CustomerContact that the save call
     * returns.
     */
    @GET("workshops/customer-services/{id}/customer")
    suspend fun serviceCustomer(
        @Header("Authorization") auth: String,
        @Path("id") id: Long,
    ): Response<ApiEnvelope<ServiceCustomerCard>>

    /**
     * Takes the same CustomerUpdate body as saveCustomer, but is keyed by service id and answers
     * with a CustomerContact rather than a ServiceCustomerCard.
     */
    @POST("workshops/customer-services/{id}/customer")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun saveServiceCustomer(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Path("id") id: Long,
        @Body body: CustomerUpdate,
    ): Response<ApiEnvelope<CustomerContact>>

    @POST("workshops/profile/warranty")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun warrantySettings(
        @Header("Authorization") auth: String,
        @Header("X-Request-ID") requestId: String,
        @Body body: WarrantySettings,
    ): Response<ApiEnvelope<WarrantySettingsResult>>

    /**
     * Carries no Authorization, so recovery can start without a session.
     */
    @POST("workshops/mobile-access/recovery-request")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun requestMobileAccessRecovery(
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopMobileAccessRecoveryRequest,
    ): Response<ApiEnvelope<WorkshopMobileAccessRecoveryResult>>

    /**
     * Also unauthenticated, finishing the recovery flow with its own verify request and result
     * types.
     */
    @POST("workshops/mobile-access/recovery-verify")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun verifyMobileAccessRecovery(
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopMobileAccessRecoveryVerifyRequest,
    ): Response<ApiEnvelope<WorkshopMobileAccessRecoveryVerifyResult>>

    /**
     * Requires Authorization, unlike the recovery pair.
     */
    @POST("workshops/mobile-access/unlink-request")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun requestMobileAccessUnlink(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopMobileAccessUnlinkRequest,
    ): Response<ApiEnvelope<WorkshopMobileAccessUnlinkResult>>

    /**
     * The body defaults to an empty map, so the Authorization header alone identifies what is
     * cancelled.
     */
    @POST("workshops/mobile-access/unlink-cancel")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun cancelMobileAccessUnlink(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: Map<String, String> = emptyMap(),
    ): Response<ApiEnvelope<WorkshopMobileAccessCancelResult>>

    /**
     * Typed application body sent with the text/plain override, returning WorkshopApplicationData
     * inside the envelope.
     */
    @POST("workshops/applications")
    @Headers("Content-Type: text/plain; charset=utf-8")
    suspend fun createWorkshopApplication(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: String,
        @Body request: WorkshopApplicationRequest,
    ): Response<ApiEnvelope<WorkshopApplicationData>>
}
