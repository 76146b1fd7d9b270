/*
 * Builds the app's navigation graph with type-safe routes, starting at the splash destination. One
 * DataStoreManager and one DataStoreViewModel are created above the NavHost and handed to every
 * screen along with the nav controller. The five service destinations also read an id from their
 * route.
 */
package com.galdero.hcaylluapp.core.navigation

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.galdero.hcaylluapp.core.data.DataStoreManager
import com.galdero.hcaylluapp.screens.AlimentacionScreen
import com.galdero.hcaylluapp.screens.AsistenciaScreen
import com.galdero.hcaylluapp.screens.HospedajeScreen
import com.galdero.hcaylluapp.screens.LavanderiaScreen
import com.galdero.hcaylluapp.screens.LoginScreen
import com.galdero.hcaylluapp.screens.MainScreen
import com.galdero.hcaylluapp.screens.SplashScreen
import com.galdero.hcaylluapp.screens.TransporteScreen
import com.galdero.hcaylluapp.viewmodels.DataStoreViewModel
import com.galdero.hcaylluapp.viewmodels.DataStoreViewModelFactory

@Composable
fun NavigationWrapper() {
    val navController = rememberNavController()
    val context = LocalContext.current
    // remember keeps one DataStoreManager for as long as this composable stays in the composition,
    // so recompositions do not build a new one.
    val dataStoreManager = remember { DataStoreManager(context) }
    // The cast assumes the application context is an Application, which the factory below
    // requires.
    val application = context.applicationContext as Application
    
    // One view model instance shared by every destination of the graph
    val sharedViewModel: DataStoreViewModel = viewModel(
        factory = DataStoreViewModelFactory(application, dataStoreManager)
    )

    // Each route is the screen type itself, so navigating to a screen means passing an instance of
    // that type to the nav controller.
    NavHost(navController = navController, startDestination = SplashScreen) {
        composable<SplashScreen> { SplashScreen(navController, sharedViewModel) }
        composable<LoginScreen> { LoginScreen(navController, sharedViewModel) }
        composable<MainScreen> { MainScreen(navController, sharedViewModel) }
        
        // toRoute rebuilds the AsistenciaScreen route object from the entry's saved arguments,
        // which gives the id the caller navigated with.
        composable<AsistenciaScreen> { backStackEntry ->
            val args = backStackEntry.toRoute<AsistenciaScreen>()
            AsistenciaScreen(navController, sharedViewModel, args.id)
        }
        // Hospedaje, Transporte, Alimentacion and Lavanderia follow the same pattern: decode the
        // route, then pass its id to the screen.
        composable<HospedajeScreen> { backStackEntry ->
            val args = backStackEntry.toRoute<HospedajeScreen>()
            HospedajeScreen(navController, sharedViewModel, args.id)
        }
        composable<TransporteScreen> { backStackEntry ->
            val args = backStackEntry.toRoute<TransporteScreen>()
            TransporteScreen(navController, sharedViewModel, args.id)
        }
        composable<AlimentacionScreen> { backStackEntry ->
            val args = backStackEntry.toRoute<AlimentacionScreen>()
            AlimentacionScreen(navController, sharedViewModel, args.id)
        }
        composable<LavanderiaScreen> { backStackEntry ->
            val args = backStackEntry.toRoute<LavanderiaScreen>()
            LavanderiaScreen(navController, sharedViewModel, args.id)
        }
    }
}
