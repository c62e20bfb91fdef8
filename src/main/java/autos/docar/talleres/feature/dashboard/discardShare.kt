package autos.docar.talleres.feature.dashboard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs discardPreparedEvidence for a prepared share on the IO dispatcher, suspending the caller
 * until it finishes.
 */
internal suspend fun discardShare(prepared: EvidenceShare): Unit =
    withContext(Dispatchers.IO) { discardPreparedEvidence(prepared) }
