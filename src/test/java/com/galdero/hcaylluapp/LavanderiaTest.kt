/*
 * Tests laundry for a user of servicio 4. A typed weight and a returned photo are saved in the
 * row, and the next sync posts it as multipart to the MockWebServer. The sync consumes two queued
 * answers: the upload's JSON, then a database file made by downloadedDb. Only the first request is
 * inspected.
 */
package com.galdero.hcaylluapp

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Photos are encoded and compressed for real, which needs Robolectric's native graphics.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LavanderiaTest : AppRobolectricBase(user(4)) {

    @Test
    fun registersWeightAndPhotoThatTheNextSyncUploads() {
        db { empleado(1); programacion(1) }
        scan("E1")
        waitFor("No se encontraron restricciones")
        // REGISTRAR is disabled before the weight and the photo are given, and it is tapped only
        // once both are set.
        compose.onNodeWithText("REGISTRAR").assertIsNotEnabled()
        compose.onNodeWithText("PESAJE").assertExists()
        // The first node that accepts text input is taken as the weight field and is scrolled into
        // view first.
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("3.5")

        click("Tomar foto")
        val activity = shadowOf(compose.activity)
        // A 64×48 solid blue bitmap is returned as the "data" extra of the capture result.
        val photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        // Only the lavanderia_ prefix of the photo name is fixed, hence the substring match.
        waitFor("Foto: lavanderia_", substring = true)

        tapTwice("REGISTRAR")
        waitForToast("Registrado correctamente")
        waitFor("PESAJE: 3.5")
        // imagen_referencial must hold a path ending in a lavanderia_ file with a .jpg extension.
        assertEquals(1, count("empleado_id = 1 AND valor_referencial = 3.5 AND servicio_tipo_id = 4 AND imagen_referencial LIKE '%/lavanderia_%.jpg'"))

        server.enqueue(json("""{"message":"ok"}"""))
        // json("") only sets the status; the body is then replaced by a database whose version row
        // is for servicio 4.
        server.enqueue(json("").setBody(downloadedDb { execSQL("INSERT INTO version (servicio, app) VALUES (4, '1.0.0')") }))
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        waitForToast("Sincronizado")
        // takeRequest returns the earliest request, which is the image upload.
        val upload = server.takeRequest()
        assertEquals("/api/marcaciones/imagenes", upload.path)
        assertEquals("Bearer tok", upload.getHeader("Authorization"))
        val body = upload.body.readUtf8()
        assertTrue(body.contains("name=\"marcaciones\"") && body.contains("\"valor_referencial\":3.5"))
        // The regex requires only digits between lavanderia_ and .jpg in the uploaded file name.
        assertTrue(Regex("name=\"imagenes\\[]\"; filename=\"lavanderia_\\d+\\.jpg\"").containsMatchIn(body))
    }

    @Test
    fun showsEachRestriction() {
        db {
            empleado(2)
            empleado(3, asocTipo = 2)
            // Services [2,3] leave out 4, the laundry service of this user.
            programacion(3, servicios = "[2,3]")
            empleado(4)
            programacion(4)
            baneo(4)
        }
        visit("E2", "No tiene programación para el presente día")
        visit("E3", "Su programación no incluye el servicio de lavandería")
        visit("E4", "Presenta una restricción activa: consultar administrador")
    }
}
