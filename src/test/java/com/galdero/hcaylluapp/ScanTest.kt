/*
 * Checks which screen a scanned code opens for each service of the user, and the toasts for an
 * empty or unknown code, with prepare seeding employee 1 and its programación.
 */
package com.galdero.hcaylluapp

import android.database.sqlite.SQLiteDatabase
import com.galdero.hcaylluapp.core.data.DataStoreManager
import kotlinx.coroutines.runBlocking
import org.junit.Test

class ScanTest : AppRobolectricBase(user(0)) {

    override fun SQLiteDatabase.prepare() {
        empleado(1)
        programacion(1)
    }

    @Test
    fun opensTheScreenOfTheUsersService() {
        val screens = listOf("Registrar asistencia", "Registrar en hospedaje", "RACHO FRIO", "Marcación de Transporte", "PESAJE")
        // The list index is the service number, so 0 opens "Registrar asistencia" and 4 opens
        // "PESAJE"; service 5 is past the list and gets a toast instead.
        screens.forEachIndexed { servicio, text ->
            // The database is the one made for the user's service.
            db { execSQL("UPDATE version SET servicio = ?", arrayOf(servicio)) }
            runBlocking { DataStoreManager(context).saveToDataStore(user(servicio)) }
            waitFor("Servicio $servicio")
            visit("E1", text)
        }
        runBlocking { DataStoreManager(context).saveToDataStore(user(5)) }
        waitFor("Servicio 5")
        scan("E1")
        waitForToast("No tienes asignado un servicio")
    }

    @Test
    fun saysWhenNothingOrAnUnknownCodeIsScanned() {
        waitFor("Escanear QR")
        scan(null)
        waitForToast("No se escaneo nada")
        scan("E999")
        waitForToast("No se encontro el empleado")
    }
}
