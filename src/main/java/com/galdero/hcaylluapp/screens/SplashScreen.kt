package com.galdero.hcaylluapp.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import com.galdero.hcaylluapp.core.navigation.LoginScreen
import com.galdero.hcaylluapp.core.navigation.MainScreen
import com.galdero.hcaylluapp.core.navigation.SplashScreen
import com.galdero.hcaylluapp.viewmodels.DataStoreViewModel

@Composable
fun SplashScreen(navController: NavHostController, viewModel: DataStoreViewModel) {
    val isLoading by viewModel.isLoading.collectAsState()
    val userDetail by viewModel.userDetail.collectAsState()

    // Once the saved user is read, go on to Login or Main; popping the splash keeps back from
    // returning to it. An empty store gives a UserDetail of defaults, so id 0 means no user.
    LaunchedEffect(isLoading) {
        if (!isLoading) {
            if ((userDetail?.id ?: 0) == 0) {
                navController.navigate(LoginScreen) { popUpTo(SplashScreen) { inclusive = true } }
            } else {
                navController.navigate(MainScreen) { popUpTo(SplashScreen) { inclusive = true } }
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}
