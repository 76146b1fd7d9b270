package com.galdero.hcaylluapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galdero.hcaylluapp.core.data.DataStoreManager
import com.galdero.hcaylluapp.models.UserDetail
import com.galdero.hcaylluapp.viewmodels.DataStoreViewModel
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone

/**
 * Starts the real MainActivity under Robolectric with `user` saved (or none) and, for a user, a
 * local database for the user's service, the camera allowed and the backend an in-process
 * MockWebServer. The clock reads 12:00 local time unless a test moves it with atLocalTime.
 */
@RunWith(AndroidJUnit4::class)
abstract class AppRobolectricBase(private val user: UserDetail?, private val camera: Boolean = true) {
    val server = MockWebServer()
    val context: Application get() = ApplicationProvider.getApplicationContext()
    private val defaultZone = TimeZone.getDefault()

    @get:Rule(order = 0)
    val device = object : ExternalResource() {
        override fun before() {
            atLocalTime(12, 0)
            server.start()
            System.setProperty("hcayllu.api.url", server.url("/api/").toString())
            runBlocking {
                DataStoreManager(context).run { if (user == null) clearDataStore() else saveToDataStore(user) }
            }
            if (user != null) {
                db {
                    execSQL("INSERT INTO version (servicio, app) VALUES (?, '1.0.0')", arrayOf(user.orgServicioId))
                    prepare()
                }
                if (camera) shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
            }
        }

        override fun after() {
            server.shutdown()
            TimeZone.setDefault(defaultZone)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** What the local database holds when the app starts, beside the version row. */
    open fun SQLiteDatabase.prepare() {}

    val viewModel: DataStoreViewModel get() = ViewModelProvider(compose.activity)[DataStoreViewModel::class.java]

    /** Moves the default time zone so that the local clock reads about hour:minute now. */
    fun atLocalTime(hour: Int, minute: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val nowMinutes = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
        TimeZone.setDefault(SimpleTimeZone(((hour * 60 + minute - nowMinutes) * 60_000), "TEST"))
    }

    /** yyyy-MM-dd of today plus `days`, with `time`, on the local clock. */
    fun day(days: Int, time: String = "00:00:00"): String {
        val calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time) + " " + time
    }

    /** Opens the local database (made from stubs/schema.sql when missing) and runs `block` on it. */
    fun db(block: SQLiteDatabase.() -> Unit) = database(context.getDatabasePath(DB_NAME), block)

    /** The bytes of a database as the backend sends it. */
    fun downloadedDb(block: SQLiteDatabase.() -> Unit): Buffer {
        val file = File(context.cacheDir, "download.sqlite").apply { delete() }
        database(file, block)
        return Buffer().write(file.readBytes())
    }

    private fun database(file: File, block: SQLiteDatabase.() -> Unit) {
        file.parentFile!!.mkdirs()
        val fresh = !file.exists()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            if (fresh) {
                File("stubs/schema.sql").readLines().filterNot { it.trim().startsWith("--") }
                    .joinToString("\n").split(";").filter { it.isNotBlank() }.forEach { db.execSQL(it) }
            }
            db.block()
        }
    }

    fun SQLiteDatabase.row(table: String, vararg values: Pair<String, Any>) {
        insertOrThrow(table, null, ContentValues().apply {
            values.forEach { (key, value) ->
                when (value) {
                    is Int -> put(key, value)
                    is Double -> put(key, value)
                    else -> put(key, value.toString())
                }
            }
        })
    }

    /** Employee `id` with codigo E<id> and the name "Emp<id> Apa Ama". */
    fun SQLiteDatabase.empleado(id: Int, asocTipo: Int = 0, turno: Int = 1, hospedaje: Int = 0) =
        row("empleados", "id" to id, "codigo" to "E$id", "asoc_tipo" to asocTipo, "nombre" to "Emp$id",
            "apaterno" to "Apa", "amaterno" to "Ama", "turno_id" to turno, "hospedaje_id" to hospedaje,
            "hospedaje_text" to "Hospedaje $hospedaje")

    fun SQLiteDatabase.programacion(empleado: Int, from: Int = -5, to: Int = 5, servicios: String = "[0,1,2,3,4]") =
        row("programaciones", "id" to empleado, "empleado_id" to empleado, "fecha_inicio" to day(from),
            "fecha_fin" to day(to), "servicios" to servicios)

    fun SQLiteDatabase.horario(id: Int, servicio: Int, turno: Int, from: String, to: String) =
        row("horarios", "id" to id, "servicio_tipo_id" to servicio, "turno_id" to turno, "nombre" to "H$id",
            "abreviatura" to "H$id", "hora_inicio" to from, "hora_fin" to to)

    fun SQLiteDatabase.baneo(empleado: Int) =
        row("baneos", "empleado_id" to empleado, "fecha_inicio" to day(-1), "fecha_fin" to day(3))

    fun SQLiteDatabase.marcacion(empleado: Int, fecha: String, servicio: Int, horario: Int = 0, sync: Int = 0) =
        row("marcaciones", "empleado_id" to empleado, "empleado_nombre" to "Emp$empleado Apa Ama",
            "servicio_tipo_id" to servicio, "sede_id" to 1, "user_id" to 7, "user_siglas" to "TS",
            "fecha" to fecha, "horario_id" to horario, "sync" to sync)

    fun count(where: String): Int {
        var n = 0
        db { rawQuery("SELECT COUNT(*) FROM marcaciones WHERE $where", null).use { it.moveToFirst(); n = it.getInt(0) } }
        return n
    }

    fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Waits for `condition`, letting the main thread run the app's callbacks meanwhile. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.runOnIdle(condition) }

    fun click(text: String) {
        waitFor(text)
        // Buttons below the fold of a screen are scrolled to first.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Taps `text` twice, the second time while the screen that the first tap closes is leaving. */
    fun tapTwice(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText(text).performClick()
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
    }

    fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Escanear QR")
    }

    /** Scans `code` and waits for each of `texts` on the screen that opens, then goes back. */
    fun visit(code: String, vararg texts: String) {
        scan(code)
        texts.forEach { waitFor(it) }
        back()
    }

    /** Taps "Escanear QR" and hands back what the scanner read (null: nothing). */
    fun scan(code: String?) {
        click("Escanear QR")
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        activity.receiveResult(started.intent, if (code == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", code))
        compose.waitForIdle()
    }

    /** The server's answer: a JSON body with the given status. */
    fun json(body: Any, status: Int = 200): MockResponse =
        MockResponse().setResponseCode(status).setBody(if (body is String) body else Gson().toJson(body))

    companion object {
        const val DB_NAME = "hcaylludb.sqlite"

        fun user(servicio: Int) = UserDetail(
            id = 7, nombre = "Teresa Supervisora", apodo = "TS", orgId = 10, orgServicioId = servicio,
            orgServicioNombre = "Servicio $servicio", orgNombre = "Org 10", sedeId = 1, sedeNombre = "Sede 1",
            email = "ts@hcayllu.pe", token = "tok", tokenType = "Bearer", appVersion = "1.0.0"
        )
    }
}
