package autos.docar.talleres.feature.dashboard

/**
 * What FiscalViewModel tells the screen once, apart from its state.
 */
sealed interface FiscalEvent {
    /** The server answered 401: the session ended, so the user must sign in again. */
    data object AuthError : FiscalEvent
}
