/*
 * Back-arrow button meant for a top bar's action row, popping the held navigation controller's
 * back stack when tapped.
 */
package com.galdero.hcaylluapp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class LavanderiaScreenTopBarAction(private val navController: NavHostController) {

    /**
     * The RowScope receiver limits calls to Row-scoped content, such as an app bar's actions slot.
     */
    @Composable
    operator fun RowScope.invoke() {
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
