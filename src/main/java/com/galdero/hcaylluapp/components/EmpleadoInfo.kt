/*
 * Shows one employee in a card: code, full name, document, área, cargo, categoría, turno and
 * guardia, and hospedaje, followed by the programación's date range or a notice when programacion
 * is null.
 */
package com.galdero.hcaylluapp.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdero.hcaylluapp.models.EmpleadoDetail
import com.galdero.hcaylluapp.models.ProgramacionDetail

@Composable
fun EmpleadoInfo(empleado: EmpleadoDetail, programacion: ProgramacionDetail?) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        )
    ) {
        Column(
            modifier = Modifier
                .padding(10.dp)
        ) {
            Text(
                text = empleado.codigo,
                fontSize = 14.sp
            )
            // The three name parts are joined with single spaces and nothing is trimmed, so an
            // empty last part leaves a trailing space; for example "Ana", "Ruiz" and "" give "Ana
            // Ruiz ".
            Text(
                text = listOf(empleado.nombre, empleado.apaterno, empleado.amaterno).joinToString(" "),
                fontSize = 16.sp,
                fontWeight = FontWeight.W600
            )
            // The document type value itself is the label, followed by its number.
            Text(text = "${empleado.identidadDocumento}: ${empleado.nroDocumento}", fontSize = 14.sp)
            Text(text = "ÁREA: ${empleado.area}", fontSize = 14.sp)
            Text(text = "CARGO: ${empleado.cargo}", fontSize = 14.sp)
            Text(text = "CATEGORÍA: ${empleado.categoria}", fontSize = 14.sp)
            Text(text = "TURNO: ${empleado.turno}   GUARDIA: ${empleado.guardia}", fontSize = 14.sp)
            Text(text = "HOSPEDAJE: ${empleado.hospedajeText}", fontSize = 14.sp)
            // The programación's dates, or a line saying there is none for today.
            if (programacion != null) {
                // take(10) keeps the "yyyy-MM-dd" part of a "yyyy-MM-dd HH:mm:ss" value. A shorter
                // string is shown whole instead of throwing.
                Text(
                    text = "PROGRAMACIÓN: ${programacion.fechaInicio.take(10)} al ${programacion.fechaFin.take(10)}",
                    fontSize = 14.sp
                )
            } else {
                Text(text = "Sin programación vigente", fontSize = 14.sp)
            }
        }
    }
}
