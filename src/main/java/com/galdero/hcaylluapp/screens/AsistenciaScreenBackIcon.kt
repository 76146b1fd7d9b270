package com.galdero.hcaylluapp.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class AsistenciaScreenBackIcon(private val navController: NavHostController) {

    @Composable
    operator fun invoke() {
        // The Boolean from popBackStack is ignored, so tapping with no entry left to pop does
        // nothing.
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
