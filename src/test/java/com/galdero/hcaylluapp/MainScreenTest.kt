/*
 * Checks the main screen and its view model for a user of service 2, with prepare seeding records
 * before the screen opens. The list test relies on that seed: only record 1 is both dated today
 * and of service 2. The status test edits the version table and the sync flags between calls to
 * checkDatabase and checkApp inside runOnIdle, and asserts the expected status after each edit.
 */
package com.galdero.hcaylluapp

import android.database.sqlite.SQLiteDatabase
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainScreenTest : AppRobolectricBase(user(2)) {

    override fun SQLiteDatabase.prepare() {
        marcacion(1, day(0, "08:00:00"), servicio = 2)
        marcacion(2, day(0, "09:00:00"), servicio = 3)
        marcacion(3, day(-1, "09:00:00"), servicio = 2)
    }

    @Test
    fun showsTheUserAndTodaysRecordsOfItsService() {
        waitFor("Emp1 Apa Ama")
        compose.onNodeWithText("ts@hcayllu.pe").assertExists()
        compose.onNodeWithText("v1.0.0").assertExists()
        compose.onNodeWithText("Emp2 Apa Ama").assertDoesNotExist()
        compose.onNodeWithText("Emp3 Apa Ama").assertDoesNotExist()
    }

    @Test
    fun checksTheDatabaseAndTheAppVersion() {
        waitFor("Escanear QR")
        compose.runOnIdle {
            viewModel.checkDatabase()
            // The test expects 1 while a record still has sync = 0, 2 once all are synced, and 0
            // when the stored service differs from the user's.
            assertEquals(1, viewModel.databaseStatus.value)
            db { execSQL("UPDATE marcaciones SET sync = 1") }
            viewModel.checkDatabase()
            assertEquals(2, viewModel.databaseStatus.value)
            db { execSQL("UPDATE version SET servicio = 3") }
            viewModel.checkDatabase()
            assertEquals(0, viewModel.databaseStatus.value)
            db { execSQL("UPDATE version SET app = '0.9.0'") }
            viewModel.checkApp()
            assertFalse(viewModel.appStatus.value)
            // With the database file deleted the test expects status 0 and a passing app check,
            // since there is no stored version to compare.
            context.getDatabasePath(DB_NAME).delete()
            viewModel.checkDatabase()
            viewModel.checkApp()
            assertEquals(0, viewModel.databaseStatus.value)
            assertTrue(viewModel.appStatus.value)
        }
        compose.onNodeWithText("Escanear QR").assertIsNotEnabled()
    }

    @Test
    fun warnsWhenTheAppVersionDiffersFromTheDatabases() {
        waitFor("Escanear QR")
        db { execSQL("UPDATE version SET app = '0.9.0'") }
        compose.runOnIdle { viewModel.checkApp() }
        waitFor("Versión distinta", substring = true)
        compose.onNodeWithText("Escanear QR").assertIsNotEnabled()
    }
}
