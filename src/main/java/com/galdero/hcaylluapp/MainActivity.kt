package com.galdero.hcaylluapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.galdero.hcaylluapp.core.navigation.NavigationWrapper
import com.galdero.hcaylluapp.ui.theme.HCAylluAppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the library requires, and
        // before setContent, so it stays up until the first Compose frame is ready to draw.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Edge-to-edge lets content draw behind the system bars, so screens must handle insets
        // themselves.
        enableEdgeToEdge()
        setContent {
            HCAylluAppTheme {
                NavigationWrapper()
            }
        }
    }
}
