/*
 * Enumerates the five public screens, from login through support.
 */
package autos.docar.talleres.ui

enum class PublicScreen { LOGIN, IDENTITY, RECOVERY, REGISTRATION, SUPPORT }
