/*
 * Back-arrow button for a top bar's action row that pops the held navigation controller's back
 * stack when tapped.
 */
package com.galdero.hcaylluapp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController

internal class HospedajeScreenTopBarAction(private val navController: NavHostController) {

    /**
     * As a RowScope extension, this can only be invoked within Row-scoped content, such as an app
     * bar's actions slot.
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
