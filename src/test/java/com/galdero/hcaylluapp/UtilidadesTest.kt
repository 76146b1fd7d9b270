/*
 * Unit tests for date and list helpers that run without Android. atLocalTime shifts the default
 * time zone so that the clock reads a chosen hour, and restoreZone puts the original zone back
 * after each test, so later tests see the real zone.
 */
package com.galdero.hcaylluapp

import com.galdero.hcaylluapp.core.Utilidades
import com.galdero.hcaylluapp.models.HorarioDetail
import com.galdero.hcaylluapp.screens.agregarDias
import com.galdero.hcaylluapp.screens.restarDias
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

class UtilidadesTest {
    private val defaultZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(defaultZone)

    private fun atLocalTime(hour: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Example: at 15:40 UTC nowMinutes is 940, and for hour 12 the offset is 720 − 940 = −220
        // minutes, so local time reads 12:00 plus the current seconds.
        val nowMinutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
        TimeZone.setDefault(SimpleTimeZone((hour * 60 - nowMinutes) * 60_000, "TEST"))
    }

    private val horarios = listOf(
        HorarioDetail(1, horaInicio = "06:00:00", horaFin = "18:00:00"),
        HorarioDetail(2, horaInicio = "22:00:00", horaFin = "04:00:00")
    )

    @Test
    fun obtenerHorarioFindsTheRangeOfTheHourAcrossMidnightToo() {
        atLocalTime(12)
        assertEquals(1, Utilidades.obtenerHorario(horarios)?.id)
        atLocalTime(23)
        assertEquals(2, Utilidades.obtenerHorario(horarios)?.id)
        atLocalTime(2)
        // 2:00 falls after midnight inside the 22:00–04:00 range, while 20:00 falls in no range
        // and gives null.
        assertEquals(2, Utilidades.obtenerHorario(horarios)?.id)
        atLocalTime(20)
        assertNull(Utilidades.obtenerHorario(horarios))
    }

    @Test
    fun containsNumberReadsTheListOfServices() {
        assertTrue(Utilidades.containsNumber("[1,2,3]", 3))
        assertFalse(Utilidades.containsNumber("[1,2]", 3))
        assertFalse(Utilidades.containsNumber("[]", 3))
        assertFalse(Utilidades.containsNumber(null, 1))
    }

    @Test
    fun daysAreAddedAndSubtractedAcrossMonthsAndYears() {
        assertEquals("2027-01-01 08:30:00", agregarDias("2026-12-31 08:30:00", 1))
        // 2026 is not a leap year, so one day before March 1 is February 28.
        assertEquals("2026-02-28 00:00:00", restarDias("2026-03-01 00:00:00", 1))
    }
}
