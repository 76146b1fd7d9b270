/*
 * Back-arrow button that returns to the previous screen by popping the held navigation
 * controller's back stack; an instance is called like a composable function.
 */
package com.galdero.hcaylluapp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class AlimentacionScreenBackIcon(private val navController: NavHostController) {

    @Composable
    operator fun invoke() {
        // The Boolean from popBackStack is ignored, so a tap with nothing to pop changes nothing.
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
