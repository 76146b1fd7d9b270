package com.galdero.hcaylluapp

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.drawToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The start (mvn -Pstart test): Android can't be had here, so Robolectric hosts the real
 * MainActivity, with the backend at -Dhcayllu.api.url (default http://localhost:8000/api/, where
 * stubs/server.py listens). It prints the texts of the screen a person sees and writes it as
 * target/screen-N.png. Given -Dhcayllu.email and -Dhcayllu.password it logs in and syncs, and given
 * -Dhcayllu.scan a worker's code it scans it, showing each screen on the way.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private var screens = 0

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun show() {
        compose.waitForIdle()
        println("---- screen ${++screens} ----")
        fun texts(node: SemanticsNode) {
            val config = node.config
            (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList<String>())
                .plus(listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text))
                .plus(config.getOrNull(SemanticsProperties.ContentDescription)?.map { "[$it]" } ?: emptyList())
                .forEach { println(it) }
            node.children.forEach { texts(it) }
        }
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        ShadowToast.getTextOfLatestToast()?.let { println("(toast) $it") }
        File("target/screen-$screens.png").outputStream().use {
            compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }

    @Test
    fun start() {
        waitFor("INGRESAR")
        show()
        val email = System.getProperty("hcayllu.email") ?: return
        // The person allows the camera, which the scanner needs.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Correo").performTextInput(email)
        compose.onNodeWithText("Contraseña").performTextInput(System.getProperty("hcayllu.password") ?: "")
        compose.onNodeWithText("INGRESAR").performClick()
        waitFor("Escanear QR")
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        compose.waitUntil(15_000) { compose.runOnIdle { ShadowToast.getTextOfLatestToast() != null } }
        show()
        val code = System.getProperty("hcayllu.scan") ?: return
        compose.onNodeWithText("Escanear QR").performClick()
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        show()
    }
}
