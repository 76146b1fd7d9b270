/*
 * Checks attendance for a user of servicio 0. An employee who has a programación and a horario
 * that covers noon gets one unsynced row, and the main list then shows the employee. A second test
 * gives each restriction its own seeded employee and checks the message it shows.
 */
package com.galdero.hcaylluapp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class AsistenciaTest : AppRobolectricBase(user(0)) {

    /**
     * The same text serves tapTwice, which finds the button by it.
     */
    private val registrar = "Registrar asistencia"

    @Test
    fun registersAttendanceThatTheMainListShows() {
        db {
            empleado(1)
            programacion(1)
            horario(1, 0, 1, "11:00:00", "13:00:00")
        }
        scan("E1")
        waitFor("H1: 11:00 - 13:00")
        tapTwice(registrar)
        waitForToast("Registrado correctamente")
        waitFor("Emp1 Apa Ama")
        // sync = 0 leaves the row unsent, and user_id 7 and siglas TS come from user().
        assertEquals(1, count("empleado_id = 1 AND empleado_programacion_id = 1 AND horario_id = 1 AND user_id = 7 AND user_siglas = 'TS' AND estado = 1 AND sync = 0"))
    }

    @Test
    fun showsEachRestriction() {
        db {
            horario(1, 0, 1, "11:00:00", "13:00:00")
            // Horario 2 runs from 20:00 past midnight to 04:00 and does not hold 12:00.
            horario(2, 0, 2, "20:00:00", "04:00:00")
            empleado(2)
            // E3 is put on turno 2, E7 on turno 3, and E4 and E5 on turno 1.
            listOf(3, 4, 5, 7).forEach { empleado(it, turno = if (it == 3) 2 else if (it == 7) 3 else 1); programacion(it) }
            baneo(4)
            // E5 already has attendance at 07:00 today, which triggers the already-registered
            // message.
            marcacion(5, day(0, "07:00:00"), servicio = 0)
            empleado(6, asocTipo = 2)
            programacion(6)
            // Turno 3 takes today's turno from programacion_turnos: 1, so within hours.
            row("programacion_turnos", "turno_id" to 1, "empleado_programacion_id" to 7, "fecha_inicio" to day(-1), "fecha_fin" to day(1))
        }
        visit("E2", "No tiene programación para el presente día")
        visit("E3", "Fuera de horario")
        visit("E4", "Presenta una restricción activa: consultar administrador")
        visit("E5", "Ya tiene un registro para el día de hoy")
        visit("E6", "Asistencia solo para empleados")
        scan("E7")
        waitFor("H1: 11:00 - 13:00")
        waitFor("No se encontraron restricciones")
        // The worker icon leads back to the main screen.
        compose.onNodeWithContentDescription("Login").performClick()
        waitFor("Escanear QR")
    }
}
