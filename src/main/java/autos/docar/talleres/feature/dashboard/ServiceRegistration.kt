/*
 * Registers a service for an owner while keeping one attempt in flight at a time. Each new attempt
 * gets a random request id and is stored before it is sent, so a submit that can't be confirmed
 * can later be checked by lookup rather than captured again. execute takes a non-blocking lock,
 * then executeLocked settles any stored attempt first and after that submits and checks. The store
 * is cleared only when the service is confirmed saved, or when it was rejected and lookup finds
 * nothing.
 */
package autos.docar.talleres.feature.dashboard

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

internal class ServiceRegistration(
    private val store: RegistrationStore,
    private val transport: RegistrationTransport,
) {
    private val mutex = Mutex()

    suspend fun execute(owner: String, json: String? = null): RegistrationOutcome {
        // tryLock does not wait, so a second call made while one is running gets an error outcome
        // right away.
        if (!mutex.tryLock()) {
            return RegistrationOutcome(
                error = "Ya se está comprobando el registro. Espera un momento.",
            )
        }
        try {
            return executeLocked(owner, json)
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun executeLocked(owner: String, json: String?): RegistrationOutcome {
        val old = store.read(owner)
        if (old != null) {
            // safely turns any lookup failure into Unavailable, which falls to else and leaves the
            // stored attempt pending.
            when (val status = safely { transport.lookup(old.requestId) }) {
                is RegistrationReply.Saved -> {
                    store.clear(owner)
                    return RegistrationOutcome(status.service)
                }
                // A stored attempt is only resubmitted when no different data was given.
                RegistrationReply.Missing -> if (json != null && json != old.json) return pending(old)
                else -> return pending(old)
            }
        }
        // A kept old attempt is sent again with its same requestId. Without one, json must not be
        // null or requireNotNull throws, and the new attempt is saved before submit.
        val attempt = old ?: RegistrationAttempt(UUID.randomUUID().toString(), requireNotNull(json)).also {
            store.save(owner, it)
        }
        val reply = safely { transport.submit(attempt) }
        if (reply is RegistrationReply.Saved) {
            store.clear(owner)
            return RegistrationOutcome(reply.service)
        }
        // A submit that did not reply Saved may still have been applied, so lookup decides the
        // result.
        val status = safely { transport.lookup(attempt.requestId) }
        if (status is RegistrationReply.Saved) {
            store.clear(owner)
            return RegistrationOutcome(status.service)
        }
        // An error is returned only when the submit was rejected and lookup confirms nothing was
        // stored. Any other mix keeps the attempt pending.
        if (reply is RegistrationReply.Rejected && status == RegistrationReply.Missing) {
            store.clear(owner)
            return RegistrationOutcome(error = reply.message)
        }
        return pending(attempt)
    }

    private fun pending(attempt: RegistrationAttempt) =
        RegistrationOutcome(
            pending = attempt,
            error = "No se pudo confirmar el registro. Tus datos están conservados. Usa «Comprobar registro»; no captures otro servicio igual.",
        )

    private suspend fun safely(call: suspend () -> RegistrationReply): RegistrationReply =
        try {
            call()
        } catch (exception: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as
            // Unavailable.
            if (exception is CancellationException) throw exception
            RegistrationReply.Unavailable
        }
}
