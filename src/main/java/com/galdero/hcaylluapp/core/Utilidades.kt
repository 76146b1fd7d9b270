package com.galdero.hcaylluapp.core

import com.galdero.hcaylluapp.models.HorarioDetail
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object Utilidades {
    fun containsNumber(listString: String?, number: Int): Boolean {
        // A null string gives false; entries that are not integers, including ones with spaces,
        // are dropped.
        val list = listString?.removeSurrounding("[", "]")?.split(",")?.mapNotNull { it.toIntOrNull() }
        return list?.contains(number) == true
    }

    fun obtenerHorario(listaHoras: List<HorarioDetail>): HorarioDetail? {
        val formatHora = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        val horaCompletaString = formatHora.format(Calendar.getInstance().time)
        // Reparsing the formatted time drops the date, so it compares against horaInicio and
        // horaFin on the same base day.
        val horaCompletaDate = formatHora.parse(horaCompletaString)!!

        for (horario in listaHoras) {
            val startTime = formatHora.parse(horario.horaInicio)!!
            val finishTime = formatHora.parse(horario.horaFin)!!
            // Si la hora de fin es anterior a la de inicio, el rango cruza la medianoche
            val fueraDeRango = if (finishTime.after(startTime)) {
                // A match is the first horario where the current time is not outside the range;
                // both ends are inclusive.
                horaCompletaDate.compareTo(startTime) < 0 || horaCompletaDate.compareTo(finishTime) > 0
            } else {
                // For a range crossing midnight, e.g. 22:00:00 to 06:00:00, the time is outside
                // only between the two, so 23:00 and 05:00 both match.
                horaCompletaDate.compareTo(startTime) < 0 &&  horaCompletaDate.compareTo(finishTime) > 0
            }
            if (!fueraDeRango) {
                return horario
            }
        }
        return null
    }
}
