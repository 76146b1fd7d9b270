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

internal class AlimentacionScreenTopBarAction(private val navController: NavHostController) {

    /**
     * Declared as a RowScope extension, so the instance can only be invoked inside a Row-scoped
     * slot, such as an app bar's actions lambda.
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
