/*
 * Holds the list of evidence files prepared for sharing.
 */
package autos.docar.talleres.feature.dashboard

data class EvidenceShare(val files: List<EvidenceShareFile>)
