/*
 * Drives the food service for a user of servicio 2 by scanning employee codes and checking the
 * messages, the buttons and the marcaciones rows that result. meals seeds the three meal windows.
 * registerable checks that a code reaches an enabled REGISTRAR and then goes back. With the base
 * clock at 12:00 the almuerzo window is the open one, and the last test moves the clock with
 * atLocalTime before each seeding.
 */
package com.galdero.hcaylluapp

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * user(2) saves a user whose orgServicioId is 2, and that becomes the servicio of the database's
 * version row.
 */
class AlimentacionTest : AppRobolectricBase(user(2)) {

    // The meal hours of AlimentacionScreen's comidas: desayuno 5, almuerzo 6, cena 7.
    private fun meals() = db {
        // Times are HH:mm:ss text; at the default 12:00 only 11:00 to 15:00 holds the clock.
        horario(5, 2, 0, "04:30:00", "07:00:00")
        horario(6, 2, 0, "11:00:00", "15:00:00")
        horario(7, 2, 0, "17:00:00", "21:00:00")
    }

    private fun registerable(code: String) {
        scan(code)
        waitFor("No se encontraron restricciones")
        compose.onNodeWithText("REGISTRAR").assertIsEnabled()
        back()
    }

    @Test
    fun registersTheMealOfTheHour() {
        meals()
        db { empleado(1); programacion(1) }
        scan("E1")
        waitFor("No se encontraron restricciones")
        // E1 keeps the default turno 1, and RACHO FRIO is disabled for it; the next test enables
        // it with turno 2.
        compose.onNodeWithText("RACHO FRIO").assertIsNotEnabled()
        // The second tap lands while the screen closes, and the count below still expects exactly
        // one row.
        tapTwice("REGISTRAR")
        waitForToast("Registrado correctamente")
        waitFor("Emp1 Apa Ama")
        // proveedor_id 10 equals user()'s orgId, and horario 6 is the window that contains 12:00.
        assertEquals(1, count("empleado_id = 1 AND horario_id = 6 AND servicio_tipo_id = 2 AND proveedor_id = 10 AND estado = 1"))
    }

    @Test
    fun nightShiftGetsOneRachoFrioADay() {
        meals()
        db { empleado(1, turno = 2); programacion(1) }
        scan("E1")
        tapTwice("RACHO FRIO")
        waitForToast("Registrado correctamente")
        waitFor("Escanear QR")
        // The racho frio is stored with horario_id 0, which is none of the three meal horarios.
        assertEquals(1, count("empleado_id = 1 AND horario_id = 0"))
        // A second scan on the same day finds that row, so the button is now disabled.
        scan("E1")
        waitFor("No se encontraron restricciones")
        compose.onNodeWithText("RACHO FRIO").assertIsNotEnabled()
    }

    @Test
    fun showsEachRestrictionAtLunch() {
        meals()
        db {
            empleado(2)
            programacion(2)
            // A marcación at 11:30 today in horario 6 already covers E2's almuerzo.
            marcacion(2, day(0, "11:30:00"), servicio = 2, horario = 6)
            empleado(3, asocTipo = 2)
            programacion(3, servicios = "[1,3]")
            empleado(4)
            programacion(4, from = 1, to = 10)
            empleado(5)
            programacion(5, from = -10, to = -1)
            empleado(6)
            // E6 has no programación at all and gets the general message, unlike E5's ended one.
            empleado(7)
            programacion(7)
            baneo(7)
        }
        visit("E2", "Ya tiene un registro en este horario")
        visit("E3", "Su programación no incluye el servicio de alimentos")
        // The day before a programación starts, only the cena.
        visit("E4", "Fuera de horario")
        // The day after it ends, only the night shift's desayuno.
        visit("E5", "No tiene programación para el presente día - secundario")
        visit("E6", "No tiene programación para el presente día - general")
        visit("E7", "Presenta una restricción activa: consultar administrador")
    }

    @Test
    fun takesTheCenaBeforeTheStartAndTheDesayunoAfterTheEnd() {
        // 18:00 falls in the cena window of 17:00 to 21:00, and E1's programación starts tomorrow.
        atLocalTime(18, 0)
        meals()
        db { empleado(1); programacion(1, from = 1, to = 10) }
        registerable("E1")

        // 5:00 falls in the desayuno window of 04:30 to 07:00, and E2's programación on turno 2
        // ended yesterday.
        atLocalTime(5, 0)
        db { empleado(2, turno = 2); programacion(2, from = -10, to = -1) }
        registerable("E2")

        // 9:00 lies between desayuno and almuerzo, so even a current programación gets Fuera de
        // horario.
        atLocalTime(9, 0)
        db { empleado(3); programacion(3) }
        visit("E3", "Fuera de horario")
    }
}
