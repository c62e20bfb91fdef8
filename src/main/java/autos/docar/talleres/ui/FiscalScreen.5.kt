package autos.docar.talleres.ui

import androidx.compose.runtime.MutableState
import autos.docar.talleres.core.network.FiscalForm

// This file holds a part of the FiscalScreen helpers: small private accessors that read and write
// the Compose state cells used by the fiscal content, one pair per state value.

private fun readForm(formState: MutableState<FiscalForm>): FiscalForm = formState.value
/**
 * Reading value during composition subscribes that scope to the cell, and assigning value
 * schedules recomposition of those readers. Snapshot state observes only the assignment, so a
 * changed form must be written here as a whole FiscalForm.
 */
private fun writeForm(formState: MutableState<FiscalForm>, form: FiscalForm) { formState.value = form }
/**
 * The password lives only in this String cell; each write replaces it entirely, and readers
 * recompose with the new text.
 */
private fun readPassword(passwordState: MutableState<String>): String = passwordState.value
private fun writePassword(passwordState: MutableState<String>, s: String) { passwordState.value = s }

private fun readConfirmed(confirmedState: MutableState<Boolean>): Boolean = confirmedState.value
private fun writeConfirmed(confirmedState: MutableState<Boolean>, value: Boolean) { confirmedState.value = value }

private fun readReplacement(replacementState: MutableState<Boolean>): Boolean = replacementState.value
private fun writeReplacement(replacementState: MutableState<Boolean>, value: Boolean) { replacementState.value = value }

private fun readCatalog(catalogState: MutableState<String>): String = catalogState.value
private fun writeCatalog(catalogState: MutableState<String>, s: String) { catalogState.value = s }

private fun readProviderConfirm(providerConfirmState: MutableState<Boolean>): Boolean = providerConfirmState.value
private fun writeProviderConfirm(providerConfirmState: MutableState<Boolean>, value: Boolean) { providerConfirmState.value = value }

private fun readChangeReason(changeReasonState: MutableState<String>): String = changeReasonState.value
private fun writeChangeReason(changeReasonState: MutableState<String>, s: String) { changeReasonState.value = s }

private fun readChangeConsent(changeConsentState: MutableState<Boolean>): Boolean = changeConsentState.value
private fun writeChangeConsent(changeConsentState: MutableState<Boolean>, value: Boolean) { changeConsentState.value = value }

private fun readShowData(showDataState: MutableState<Boolean>): Boolean = showDataState.value
private fun writeShowData(showDataState: MutableState<Boolean>, value: Boolean) { showDataState.value = value }
