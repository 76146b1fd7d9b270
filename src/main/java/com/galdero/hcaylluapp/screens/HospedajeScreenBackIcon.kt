/*
 * Back-arrow button that goes back one screen by popping the held navigation controller's back
 * stack; the instance is invoked like a composable function.
 */
package com.galdero.hcaylluapp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class HospedajeScreenBackIcon(private val navController: NavHostController) {

    @Composable
    operator fun invoke() {
        // The Boolean from popBackStack is ignored, so a tap with nothing to pop has no effect.
        IconButton(
            onClick = {
                navController.popBackStack()
            },
            content = {
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }
        )
    }
}
