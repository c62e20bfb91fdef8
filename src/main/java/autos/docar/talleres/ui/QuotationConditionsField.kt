/*
 * Renders an editable conditions text field with a microphone button that starts speech
 * recognition and appends the first recognized phrase to the text. The text is owned by the
 * caller: this composable only reports new text through onChange, and both typed and dictated
 * input are cut to 4000 characters. A local flag shows a fallback message when no recognizer can
 * be launched, and enabled controls both the field and the button.
 */
package autos.docar.talleres.ui

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

// Default conditions text offered for a quotation.
const val SuggestedQuotationConditions = "1. Vigencia y condiciones del presupuesto\n\nPresupuesto válido por 15 días. El presente presupuesto es preliminar y está sujeto a cambios o adiciones por daños o vicios ocultos detectados al desarmar. En ese caso, se actualizará este presupuesto o se elaborará uno complementario para su autorización antes de continuar con la reparación. El vehículo se entregará únicamente contra el pago total del saldo.\n\n2. Garantía de piezas eléctricas\n\nLas piezas eléctricas cuentan con garantía limitada a partir de la fecha de compra, contra defectos de fabricación. No se aceptan devoluciones ni reclamaciones por componentes quemados, sobrecargas o señales de manipulación externa en la pieza."

@Composable
fun QuotationConditionsField(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    tag: String
) {
    // Kept across recompositions; it turns true only when launching fails and is cleared again at
    // the start of each new attempt.
    var voiceError by remember { mutableStateOf(false) }
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The recognizer returns a list of candidate phrases and only the first is used; a
            // missing intent, list or entry becomes an empty string and is ignored.
            val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull().orEmpty()
            // Dictation adds to the existing text rather than replacing it, and blank text gets no
            // leading newline: "Pago" plus "contado" gives "Pago\ncontado", while "  " plus
            // "contado" gives "contado". take(4000) keeps the first 4000 characters, so any
            // overflow drops the end of the new phrase.
            if (spoken.isNotBlank()) onChange((value.trimEnd() + if (value.isBlank()) spoken else "\n$spoken").take(4_000))
        }
    }
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The counter reads value.length, so it shows the text the caller passed back in.
            OutlinedTextField(
                value = value,
                onValueChange = { onChange(it.take(4_000)) },
                modifier = Modifier.weight(1f).testTag(tag),
                enabled = enabled,
                label = { Text("Condiciones") },
                supportingText = { Text("${value.length}/4000 · Se incluirán en el PDF.") },
                minLines = 3
            )
            IconButton(onClick = {
                try {
                    voiceError = false
                    // launch throws when no activity handles the speech intent, and the catch
                    // below turns that into the on-screen message instead of a crash.
                    voice.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-MX")
                        putExtra(RecognizerIntent.EXTRA_PROMPT, "Dicta las condiciones del presupuesto")
                    })
                } catch (e: Exception) {
                    voiceError = true
                }
            }, enabled = enabled) {
                Icon(Icons.Filled.Mic, "Dictar condiciones")
            }
        }
        // The message only appears after a failed launch and does not disable the microphone
        // button.
        if (voiceError) Text("El dictado no está disponible en este teléfono. Puedes escribir las condiciones.", style = MaterialTheme.typography.bodySmall)
    }
}
