package autos.docar.talleres.feature.auth

import autos.docar.talleres.core.network.AuthOptionsData
import autos.docar.talleres.core.network.EmailChallengeData
import autos.docar.talleres.core.network.GoogleChallengeData
import autos.docar.talleres.core.network.MeData
import autos.docar.talleres.core.network.WorkshopMobileAccessRecoveryResult

/**
 * Starts loading: the first refresh decides between the sign-in screen and a restored session.
 */
data class AuthUiState(
    val isLoading: Boolean = true,
    val serverAvailable: Boolean = false,
    val session: MeData? = null,
    val authOptions: AuthOptionsData? = null,
    val registrationRequired: Boolean = false,
    val error: String? = null,
    val requestId: String? = null,
    val recoverySubmitted: String? = null,
    val recoveryChallenge: WorkshopMobileAccessRecoveryResult? = null,
    val emailChallenge: EmailChallengeData? = null,
    val supportChallenge: EmailChallengeData? = null,
    val googleChallenge: GoogleChallengeData? = null,
    val identityAuthenticated: Boolean = false,
)
