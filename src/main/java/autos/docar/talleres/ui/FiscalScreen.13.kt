package autos.docar.talleres.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import autos.docar.talleres.core.network.FiscalProfile
import autos.docar.talleres.core.network.FiscalTransition
import autos.docar.talleres.ui.theme.docarBlue
import autos.docar.talleres.ui.theme.docarGreen

/**
 * Shows the active issuer and any issuer change. Activating or cancelling goes through a
 * confirmation dialog before onConfirm runs.
 */
@Composable private fun ColumnScope.IssuerChangeCard(profile:FiscalProfile,change:FiscalTransition?,busy:Boolean,request:()->Unit,onConfirm:(String)->Unit) {
  // Pending action awaiting confirmation: "activate", "cancel" or empty.
  val confirm=remember { mutableStateOf("") }
  // True only for a non-null change in state "requested" or "blocked". A null change or any other
  // state counts as not pending.
  val pending=change?.state in listOf("requested","blocked")
  Card(Modifier.fillMaxWidth(),colors=CardDefaults.cardColors(MaterialTheme.colorScheme.surface),elevation=CardDefaults.cardElevation(1.dp)) { Column(Modifier.padding(16.dp),verticalArrangement=Arrangement.spacedBy(8.dp)) {
    Row(verticalAlignment=Alignment.Top) { Icon(Icons.Default.VerifiedUser,null,tint=docarGreen); Text(" Emisor activo: ${profile.rfc}",fontWeight=FontWeight.Bold) }
    if (change!=null) {
      Text("${change.stateLabel}\n${change.sourceRfc} → ${change.targetRfc}",Modifier.testTag("issuer_status"),color=if(change.state=="activated")docarGreen else docarBlue)
      if (change.reviewNotes.isNotBlank()) Text("Revisión Docar: ${change.reviewNotes}")
      if (pending) Text("Vigencia de la solicitud: ${change.deadline} UTC. Si vence, cancélala y presenta otra.",style=MaterialTheme.typography.bodySmall)
      // Driven only by canActivate, independent of pending, so activation can appear in any state
      // the profile allows.
      if (change.canActivate) Button(onClick={confirm.value="activate"},enabled=!busy,modifier=Modifier.fillMaxWidth().testTag("issuer_activate")){Text("Crear emisor y cargar CSD")}
      if (pending) TextButton(onClick={confirm.value="cancel"},enabled=!busy,modifier=Modifier.testTag("issuer_cancel")){Text("Cancelar solicitud")}
    }
    // Hidden while a request is pending, so a second request cannot be started until the current
    // one is cancelled. It is also shown when there is no change at all.
    if (!pending) OutlinedButton(onClick=request,enabled=!busy,modifier=Modifier.fillMaxWidth().testTag("issuer_request")){Icon(Icons.Default.VerifiedUser,null);Text(" Solicitar cambio de emisor")}
    // The history appears only with two or more issuers. A single issuer is already shown as the
    // active one above.
    if (profile.issuers.size>1) {
      Text("Historial por emisor",fontWeight=FontWeight.Bold)
      profile.issuers.forEach{issuer->Text("${if(issuer.current)"Activo" else "Histórico"}: ${issuer.rfc}",style=MaterialTheme.typography.bodySmall)}
      Text("Consulta y filtra sus facturas en Facturación. Los saldos conservan su empresa original.",style=MaterialTheme.typography.bodySmall)
    }
  }}
  // The chosen action is read before the state is cleared, so the dialog closes and onConfirm
  // still gets "activate" or "cancel" rather than the empty string.
  if(confirm.value.isNotBlank())AlertDialog(onDismissRequest={confirm.value=""},confirmButton={Button(onClick={
    val action=confirm.value; confirm.value=""; onConfirm(action) },enabled=!busy){Text("Confirmar")}},dismissButton={TextButton(onClick={confirm.value=""}){Text("Volver")}},title={Text(if(confirm.value=="activate")"¿Activar ${change?.targetRfc}?" else "¿Cancelar solicitud?")},text={Text(if(confirm.value=="activate")"Se creará una empresa y carpeta nuevas. No se moverán facturas, clientes, pagos, servicios ni XML anteriores. Después debes cargar el CSD de este RFC. Los servicios en proceso bloquean el cambio." else "El emisor actual no cambiará. Se conservará la auditoría de la solicitud.")})
}
