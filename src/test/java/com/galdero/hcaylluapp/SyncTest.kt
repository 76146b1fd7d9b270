/*
 * Tests the sync button of the main screen: pending records go up to /api/marcaciones with the
 * bearer token, then /api/database is fetched and replaces the local database. prepare leaves one
 * unsynced record for employee 1 on horario 6. Each test queues replies or sets a dispatcher on
 * server, taps Sincronizar, waits for the toast and then counts records by a condition.
 */
package com.galdero.hcaylluapp

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SyncTest : AppRobolectricBase(user(2)) {

    override fun SQLiteDatabase.prepare() {
        marcacion(1, day(0, "08:00:00"), servicio = 2, horario = 6)
    }

    private fun sync() {
        waitFor("Emp1 Apa Ama")
        compose.onNodeWithContentDescription("Sincronizar").performClick()
    }

    @Test
    fun uploadsPendingRecordsThenReplacesTheDatabase() {
        server.enqueue(json("""{"message":"ok"}"""))
        // The second reply's body is a database file built by downloadedDb, holding a version row
        // for service 2 and employee 77.
        server.enqueue(json("").setBody(downloadedDb {
            execSQL("INSERT INTO version (servicio, app) VALUES (2, '1.0.0')")
            empleado(77)
        }))
        sync()
        waitForToast("Sincronizado")

        val upload = server.takeRequest()
        assertEquals("/api/marcaciones", upload.path)
        assertEquals("Bearer tok", upload.getHeader("Authorization"))
        val body = upload.body.readUtf8()
        assertTrue(body, body.startsWith("{\"marcaciones\":[{") && body.contains("\"empleado_id\":1") && body.contains("\"horario_id\":6"))
        assertEquals("/api/database", server.takeRequest().path)
        // Counting with the always-true condition "1" gives 0, which shows the old records are
        // gone after the replacement.
        assertEquals(0, count("1"))
        compose.runOnIdle { assertEquals(77, viewModel.checkEmpleado("E77")) }
        waitUntil { viewModel.databaseStatus.value == 2 }
    }

    @Test
    fun aFailedUploadKeepsTheRecordsPending() {
        server.enqueue(json("""{"message":"No autenticado"}""", 401))
        sync()
        waitForToast("No autenticado")
        assertEquals(1, count("sync = 0"))
        // Only one request was made, so no download follows a failed upload.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aFailedDownloadKeepsTheUploadedRecordsMarkedSynced() {
        server.enqueue(json("""{"message":"ok"}"""))
        server.enqueue(json("""{"message":"Sin base de datos"}""", 500))
        sync()
        waitForToast("Sin base de datos")
        // The upload succeeded before the download failed, so the record stays marked as synced.
        assertEquals(1, count("sync = 1"))
    }

    @Test
    fun aRecordMadeWhileTheSyncRunsStaysPending() {
        val registered = CountDownLatch(1)
        val fresh = downloadedDb { execSQL("INSERT INTO version (servicio, app) VALUES (2, '1.0.0')") }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/marcaciones") json("""{"message":"ok"}""").also { registered.await(10, TimeUnit.SECONDS) }
                else json("").setBody(fresh)
        }
        db { empleado(2); programacion(2); horario(6, 2, 0, "11:00:00", "15:00:00") }
        sync()
        scan("E2")
        click("REGISTRAR")
        waitForToast("Registrado correctamente")
        registered.countDown()
        waitForToast("Sincronizado")
        assertEquals(1, count("empleado_id = 2 AND horario_id = 6 AND sync = 0"))
    }

    @Test
    fun anUnreadableDatabaseIsNotUploaded() {
        server.enqueue(json("""{"message":"ok"}"""))
        server.enqueue(json("""{"message":"Sin base de datos"}""", 500))
        // Dropping a column makes the records unreadable, so nothing is sent and both queued
        // replies stay unused.
        db { execSQL("ALTER TABLE marcaciones DROP COLUMN proveedor_id") }
        sync()
        waitForToast("No se pudo acceder a la base de datos")
        assertEquals(1, count("sync = 0"))
        assertEquals(0, server.requestCount)
    }
}
