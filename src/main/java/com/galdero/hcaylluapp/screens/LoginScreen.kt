/*
 * Shows the sign-in form and hands the typed email and password to DataStoreViewModel.login when
 * the button is tapped. The login callback clears the loading flag, then either opens MainScreen
 * or shows the returned message in a Toast. The three remembered states hold the two texts and
 * whether a login is under way. While loading is true the spinner shows and the button is
 * disabled, so a second tap cannot start another login before the callback returns.
 */
package com.galdero.hcaylluapp.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.galdero.hcaylluapp.core.navigation.LoginScreen
import com.galdero.hcaylluapp.core.navigation.MainScreen
import com.galdero.hcaylluapp.viewmodels.DataStoreViewModel

@Composable
fun LoginScreen(navController: NavHostController, viewModel: DataStoreViewModel) {
    // The context is read here during composition because the login callback runs later, outside
    // composition, and needs it for the Toast.
    val context = LocalContext.current
    // Each keystroke replaces this state through onValueChange, which recomposes the field with
    // the new text.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Set true on the tap and back to false only inside the login callback, whatever its outcome.
    var loading by remember { mutableStateOf(false) }

    // Scaffold's innerPadding is applied before the fixed 20.dp, so the form sits inside the space
    // the scaffold leaves.
    Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("HCAyllu", fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            // The Email keyboard type only picks the soft keyboard layout; the text is sent to
            // login unchecked.
            TextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("Correo") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // PasswordVisualTransformation masks what is drawn, while the password state keeps the
            // plain text that login receives.
            TextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Contraseña") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The spinner sits between the password field and the button, so the button moves down
            // while a login runs.
            if (loading) {
                CircularProgressIndicator()
            }
            Button(
                onClick = {
                    loading = true
                    viewModel.login(email, password) { success, message ->
                        loading = false
                        // The message is used only on failure, where it is shown exactly as login
                        // returned it.
                        if (success) {
                            // Popping the login keeps back from returning to it.
                            navController.navigate(MainScreen) { popUpTo(LoginScreen) { inclusive = true } }
                        } else {
                            // LENGTH_LONG keeps the error on screen longer than a short toast.
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                        }
                    }
                },
                enabled = !loading,
                contentPadding = PaddingValues(vertical = 12.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // The tests wait for this text to know the login screen is showing.
                Text("INGRESAR")
            }
        }
    }
}
