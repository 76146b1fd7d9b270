/*
 * Tests the transport screen for a user of service 3: an allowed employee is registered and then
 * shows on the main list, and each other seeded employee hits one restriction whose message the
 * screen shows.
 */
package com.galdero.hcaylluapp

import org.junit.Assert.assertEquals
import org.junit.Test

class TransporteTest : AppRobolectricBase(user(3)) {

    @Test
    fun registersTransportThatTheMainListShows() {
        db {
            empleado(1, asocTipo = 2)
            // servicios = "[3]" puts transport in the programación, while employee 2 gets "[2]"
            // and is refused for that reason.
            programacion(1, servicios = "[3]")
        }
        scan("E1")
        waitFor("No se encontraron restricciones")
        tapTwice("REGISTRAR")
        waitForToast("Registrado correctamente")
        waitFor("Emp1 Apa Ama")
        assertEquals(1, count("empleado_id = 1 AND asoc_tipo = 2 AND servicio_tipo_id = 3 AND proveedor_id = 10 AND estado = 1 AND user_siglas = 'TS'"))
    }

    @Test
    fun showsEachRestriction() {
        db {
            empleado(2, asocTipo = 2)
            programacion(2, servicios = "[2]")
            empleado(3)
            programacion(3)
            marcacion(3, day(0, "07:00:00"), servicio = 3)
            empleado(4)
            programacion(4)
            marcacion(4, day(-3, "07:00:00"), servicio = 3)
            marcacion(4, day(-2, "07:00:00"), servicio = 3)
            empleado(5)
            empleado(6)
            programacion(6)
            baneo(6)
        }
        visit("E2", "Su programación no incluye el servicio de transporte")
        visit("E3", "Ya tiene un registro para el día de hoy")
        // The two records on days -3 and -2 reach the period limit of 2 that the message shows.
        visit("E4", "Ya se ha alcanzado el máximo de registros por periodo (2)")
        visit("E5", "No tiene programación para el presente día")
        visit("E6", "Presenta una restricción activa: consultar administrador")
    }
}
