/*
 * Shows a card of schedule entries, two per row, each as its abbreviation followed by its start
 * and end times. HorarioInfo splits the list into pairs and lays each pair out in a Row under a
 * heading. HorarioItem formats and draws one entry.
 */
package com.galdero.hcaylluapp.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galdero.hcaylluapp.models.HorarioDetail

@Composable
fun HorarioInfo(horarios: List<HorarioDetail>) {
    val cardColors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.tertiaryContainer
    )
    // Groups entries in pairs so each Row holds at most two: five entries give rows of 2, 2 and 1,
    // and an empty list gives no rows, so only the heading shows.
    val horariosChunked = horarios.chunked(2)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 15.dp,
                end = 15.dp,
                bottom = 15.dp
            ),
        colors = cardColors
    ) {
        Column(
            modifier = Modifier
                .padding(10.dp)
        ) {
            Text(
                text = "HORARIOS (24h):",
                fontSize = 14.sp
            )
            // The spacer comes before every row, the first included, so the first row is also set
            // apart from the heading.
            horariosChunked.forEach { horariosInRow ->
                Spacer(modifier = Modifier.height(2.dp))

                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    horariosInRow.forEach { horario ->
                        HorarioItem(
                            horario.abreviatura,
                            horario.horaInicio,
                            horario.horaFin
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun HorarioItem(
    abreviatura: String,
    horaInicio: String,
    horaFin: String
) {
    // The end padding keeps the two items that share a row from touching.
    Box(
        modifier = Modifier
            .padding(end = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        // Keep only the HH:mm part of each time
        val startHour = horaInicio.substring(0, 5)
        // Both times need at least five characters, since substring(0, 5) throws on a shorter
        // string.
        val endHour = horaFin.substring(0, 5)

        Text(
            text = "$abreviatura: $startHour - $endHour",
            fontSize = 14.sp
        )
    }
}

@Preview(showBackground = true)
@Composable
fun HorarioInfoPreview() {
    // The preview passes an empty list, so it shows only the heading inside the card.
    HorarioInfo(horarios = emptyList())
}
