/*
 * Checks lodging for a user of servicio 1. An employee with a matching hospedaje registers one
 * row, and the main list then shows it. A second test gives each restriction its own employee, and
 * a third checks that the top bar's home and logout buttons lead to the main and login screens.
 */
package com.galdero.hcaylluapp

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class HospedajeTest : AppRobolectricBase(user(1)) {

    @Test
    fun registersLodgingThatTheMainListShows() {
        db {
            // Hospedaje 10 and user()'s orgId are both 10, the proveedor_id that the count
            // expects.
            empleado(1, hospedaje = 10)
            programacion(1)
            horario(3, 1, 1, "11:00:00", "13:00:00")
        }
        scan("E1")
        tapTwice("Registrar en hospedaje")
        waitForToast("Registrado correctamente")
        waitFor("Emp1 Apa Ama")
        assertEquals(1, count("empleado_id = 1 AND horario_id = 3 AND servicio_tipo_id = 1 AND proveedor_id = 10 AND sede_id = 1 AND user_siglas = 'TS'"))
    }

    @Test
    fun showsEachRestriction() {
        db {
            horario(3, 1, 1, "11:00:00", "13:00:00")
            horario(4, 1, 2, "20:00:00", "04:00:00")
            // The message quotes hospedaje_text, so the bracket reads Hospedaje 11.
            empleado(2, hospedaje = 11)
            programacion(2)
            empleado(3, asocTipo = 2)
            programacion(3, servicios = "[2,3]")
            // E4 is on turno 2 with a programación ending in five days, so it is held to 20:00 to
            // 04:00 and is outside hours at 12:00.
            empleado(4, turno = 2)
            programacion(4)
            // A programación that ends at tomorrow's midnight is not held to the hours.
            empleado(5, turno = 2)
            programacion(5, to = 1)
            empleado(6)
            empleado(7)
            programacion(7)
            // A lodging marcación at 07:00 today counts as today's registration.
            marcacion(7, day(0, "07:00:00"), servicio = 1)
        }
        visit("E2", "El empleado tiene asignado un hospedaje diferente [Hospedaje 11]")
        visit("E3", "Su programación no incluye el servicio de hospedaje")
        visit("E4", "Fuera de horario")
        visit("E5", "No se encontraron restricciones")
        visit("E6", "No tiene programación para el presente día")
        visit("E7", "Ya tiene un registro para el día de hoy")
    }

    @Test
    fun topBarGoesHomeAndLogsOut() {
        // No programación is seeded, because the test only uses the top bar.
        db { empleado(1) }
        scan("E1")
        compose.onNodeWithContentDescription("Inicio").performClick()
        waitFor("Escanear QR")
        scan("E1")
        compose.onNodeWithContentDescription("Cerrar sesión").performClick()
        // The login screen is recognised by its INGRESAR button.
        waitFor("INGRESAR")
    }
}
