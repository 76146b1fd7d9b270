/*
 * Covers leaving a session through the menu and the camera permission prompt. LogoutTest expects
 * the stored user id to return to 0 after Cerrar sesión; CameraPermissionTest starts without the
 * camera and walks through the permission request by hand.
 */
package com.galdero.hcaylluapp

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galdero.hcaylluapp.core.data.DataStoreManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LogoutTest : AppRobolectricBase(user(0)) {
    @Test
    fun menuLogsOutToLogin() {
        waitFor("Escanear QR")
        compose.onNodeWithContentDescription("Menú").performClick()
        click("Cerrar sesión")
        waitFor("INGRESAR")
        assertEquals(0, runBlocking { DataStoreManager(context).currentDataStoreFlow.first().id })
    }
}

class CameraPermissionTest : AppRobolectricBase(user(0), camera = false) {
    @Test
    fun asksForTheCameraThenAllowsScanning() {
        waitFor("Permitir el uso de la cámara")
        // Scanning stays disabled until the permission is granted.
        compose.onNodeWithText("Escanear QR").assertIsNotEnabled()
        click("Permitir el uso de la cámara")

        // Robolectric records the request instead of showing a dialog, so the test checks that
        // only CAMERA was asked for, grants it on the shadow, and delivers the result to the
        // activity on the UI thread itself.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.waitForIdle()
        compose.onNodeWithText("Permitir el uso de la cámara").assertDoesNotExist()
        compose.onNodeWithText("Escanear QR").assertIsEnabled()
    }
}
