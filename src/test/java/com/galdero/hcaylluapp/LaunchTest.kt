/*
 * Checks the start screen: the login form when no user is saved, and the main screen with the
 * saved user's name when one is.
 */
package com.galdero.hcaylluapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class LaunchWithoutUserTest : AppRobolectricBase(null) {
    @Test
    fun opensLoginWhenNoUserIsSaved() {
        waitFor("INGRESAR")
        compose.onNodeWithText("Correo").assertIsDisplayed()
    }
}

class LaunchWithUserTest : AppRobolectricBase(user(0)) {
    @Test
    fun opensMainWithTheSavedUser() {
        waitFor("Teresa Supervisora")
        compose.onNodeWithText("Escanear QR").assertIsDisplayed()
    }
}
