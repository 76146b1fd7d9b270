/*
 * Drives the login screen against a mock server and checks three outcomes: a good reply stores the
 * token and removes the old local database, an error reply or a failed connection keeps the person
 * on the login screen with no stored user, and a non-JSON body gives a generic error. logIn types
 * the given or default credentials and taps the button, so each test queues its replies on server
 * before calling it.
 */
package com.galdero.hcaylluapp

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.galdero.hcaylluapp.core.data.DataStoreManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LoginTest : AppRobolectricBase(null) {

    private fun logIn(email: String = "ts@hcayllu.pe", password: String = "123456") {
        waitFor("INGRESAR")
        compose.onNodeWithText("Correo").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput(password)
        click("INGRESAR")
    }

    @Test
    fun savesTheUserDeletesTheOldDatabaseAndOpensMain() {
        // Opens the database with an empty block so that a database file exists before login,
        // letting the last assertion show that login deletes it.
        db { }
        server.enqueue(json(user(2)))

        logIn()

        waitFor("Teresa Supervisora")
        val request = server.takeRequest()
        assertEquals("/api/login", request.path)
        val body = request.body.readUtf8()
        // Passing body as the message prints the whole request JSON when a field is missing.
        assertTrue(body, body.contains("\"email\":\"ts@hcayllu.pe\"") && body.contains("\"password\":\"123456\"") && body.contains("deviceName"))
        assertEquals("tok", runBlocking { DataStoreManager(context).currentDataStoreFlow.first().token })
        assertFalse(context.getDatabasePath(DB_NAME).exists())
    }

    @Test
    fun showsTheServersMessageAndStays() {
        server.enqueue(json("""{"message":"Credenciales incorrectas"}""", 401))
        logIn(password = "mala")
        waitForToast("Credenciales incorrectas")

        // The app's version must be the one the server expects.
        server.enqueue(json(user(2).copy(appVersion = "2.0.0")))
        click("INGRESAR")
        waitForToast("DESCARGA LA NUEVA VERISÓN")

        // With the server shut down the request cannot connect, so only the start of the toast
        // text is matched.
        server.shutdown()
        click("INGRESAR")
        waitUntil { ShadowToast.getTextOfLatestToast().startsWith("Error de conexión") }
        compose.onNodeWithText("INGRESAR").assertExists()
        assertEquals(0, runBlocking { DataStoreManager(context).currentDataStoreFlow.first().id })
    }

    @Test
    fun aBodyThatIsNotTheServersJsonGivesAnUnknownError() {
        server.enqueue(json("<html>fallo</html>", 500))
        logIn()
        waitForToast("Error desconocido")
    }
}
