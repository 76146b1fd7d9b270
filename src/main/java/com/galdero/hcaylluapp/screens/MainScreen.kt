/*
 * Main screen for a signed-in service user: it shows their profile card, a QR scan button and the
 * list of today's marks. The DataStoreViewModel supplies three flows, userDetail, databaseStatus
 * and appStatus, which drive the UI. When the screen opens it calls checkApp and checkDatabase,
 * which in turn decide whether marks load and whether scanning is enabled. A scanned code goes
 * through onScanResult, which resolves an employee id and navigates to the screen for the user's
 * service. The sync button in the top bar re-runs both checks after syncData finishes, and because
 * databaseStatus and appStatus are keys of the load effect, that also reloads the marks.
 */
package com.galdero.hcaylluapp.screens

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.QrCode
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bed
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.DomainDisabled
import androidx.compose.material.icons.outlined.LocalLaundryService
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import com.galdero.hcaylluapp.components.MarcacionInfo
import com.galdero.hcaylluapp.core.navigation.AlimentacionScreen
import com.galdero.hcaylluapp.core.navigation.AsistenciaScreen
import com.galdero.hcaylluapp.core.navigation.HospedajeScreen
import com.galdero.hcaylluapp.core.navigation.LavanderiaScreen
import com.galdero.hcaylluapp.core.navigation.TransporteScreen
import com.galdero.hcaylluapp.models.MarcacionDetail
import com.galdero.hcaylluapp.models.UserDetail
import com.galdero.hcaylluapp.viewmodels.DataStoreViewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    navController: NavHostController,
    viewModel: DataStoreViewModel
) {
    /* Variables */

    val context = LocalContext.current
    // Read on every recomposition; getAppVersion returns "N/A" when the package info or its
    // versionName is unavailable.
    val versionName = getAppVersion(context)
    // Holds only one action, and TopBarActions matches it by exact text, so renaming this label
    // without changing that comparison stops logout from running.
    val bottomSheetActions = listOf("Cerrar sesión")
    // Held as a MutableState object, not a delegate, so TopBarActions can set it and this screen's
    // content can read it to show the progress row.
    val isSyncing = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Stays null until the view model provides a user; every consumer below uses safe calls or a
    // null check.
    val userData = viewModel.userDetail.collectAsState().value
    val databaseStatus by viewModel.databaseStatus.collectAsState()
    val appStatus by viewModel.appStatus.collectAsState()
    var marcacionesDelDia by remember { mutableStateOf<List<MarcacionDetail>>(emptyList()) }
    // Starts as null and emits a new back stack entry when navigation changes, such as a return
    // from a scan screen; it serves only as a key for the load effect.
    val currentScreen = remember { navController.currentBackStackEntryFlow }.collectAsState(initial = null).value

    // Actualizamos marcacionesDelDia cada vez que se regresa a esta pantalla
    LaunchedEffect(currentScreen, databaseStatus, appStatus, userData) {
        // Marks are loaded only once the database status is non-zero and the app check has passed.
        // Because currentScreen is a key, each return from a scan screen re-runs this and
        // refreshes the list; userData is one too, so a user that arrives later loads it as well.
        if (databaseStatus != 0 && appStatus) {
            // Aquí cargamos las marcaciones
            loadMarcaciones(userData, viewModel, context) { updatedMarcaciones ->
                marcacionesDelDia = updatedMarcaciones
            }
        }
    }

    // Verificar la app y su base de datos al iniciar la pantalla
    LaunchedEffect(Unit) {
        // Runs once per entry into composition. Both checks share one try, so if checkApp throws,
        // checkDatabase is skipped and only the toast appears.
        try {
            viewModel.checkApp()
            viewModel.checkDatabase()
        } catch (e: Exception) {
            Toast.makeText(context, "Ocurrio un error durante la validación", Toast.LENGTH_LONG).show()
        }
    }

    /* Camera Logic */

    val hasCameraPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    // Seeded from the permission check on first composition only; after that, just the launcher
    // result below changes it.
    var cameraPermission by remember {
        mutableStateOf(hasCameraPermission)
    }

    // Launcher para solicitar permisos de cámara
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        cameraPermission = isGranted
    }

    // Launcher para escanear un código QR
    val qrCodeLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        onScanResult(viewModel, userData, context, navController, result)
    }

    /* Content */

    // Scaffold with a top bar
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { TopBarTitle(userData, versionName, appStatus) },
                actions = { TopBarActions(userData, coroutineScope, isSyncing, viewModel, context, databaseStatus, bottomSheetActions, navController) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.primary,
                    actionIconContentColor = MaterialTheme.colorScheme.primary
                )
            ) },
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Valida si está sincronizando para mostrar el indicador de carga
                if (isSyncing.value) {
                    // Shown above the user card only while a sync started from the top bar has not
                    // yet called back.
                    Box(modifier = Modifier.padding(vertical = 15.dp)) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressIndicator(modifier = Modifier.width(30.dp))
                            Text("Sincronizando...", fontSize = 16.sp, lineHeight = 14.sp)
                        }
                    }
                }
                // Card con la información principal del usuario
                Card(
                    modifier = Modifier.fillMaxWidth().padding(15.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) { CardContent(userData) }
                // Boton para escanear un código QR
                if (userData != null && userData.orgServicioId < 99) {
                    // For example, databaseStatus 1 with camera permission granted and appStatus
                    // true enables the button, while databaseStatus 0 disables it whatever the
                    // other two values are.
                    val isButtonEnabled = (databaseStatus != 0 && cameraPermission && appStatus)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 15.dp)
                    ) {
                        // The scanner is limited to QR codes and does not lock orientation; the
                        // result comes back through qrCodeLauncher into onScanResult, including
                        // when the user cancels.
                        Button(
                            onClick = {
                                val options = ScanOptions().apply {
                                    setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                    setPrompt("Escanea el código QR")
                                    setCameraId(0)
                                    setBeepEnabled(true)
                                    setBarcodeImageEnabled(true)
                                    setOrientationLocked(false)
                                }
                                qrCodeLauncher.launch(options)
                            },
                            enabled = isButtonEnabled,
                            contentPadding = PaddingValues(vertical = 12.dp),
                            modifier = Modifier.fillMaxWidth()
                        ) { ScanButtonContent() }
                    }
                    // Boton para solicitar permiso de cámara
                    if (!cameraPermission) {
                        // Shown only while permission is missing; once the system dialog grants
                        // it, the launcher sets cameraPermission and both this button and the
                        // disabled state of the scan button update.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 15.dp)
                        ) {
                            TextButton(
                                onClick = { permissionLauncher.launch(android.Manifest.permission.CAMERA) },
                                contentPadding = PaddingValues(vertical = 12.dp),
                                modifier = Modifier.fillMaxWidth()
                            ) { PermissionButtonContent() }
                        }
                    }

                    // Everything from the scan button down to this history list appears only for a
                    // known user whose orgServicioId is below 99; a user with id 99 or higher sees
                    // just the profile card.
                    Spacer(modifier = Modifier.height(20.dp))

                    // Mostrar el historial de las marcaciones del día
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // A failed load also empties the list (see loadMarcaciones), so an error
                        // and an empty day both show the same message.
                        if (marcacionesDelDia.isNotEmpty()) {
                            marcacionesDelDia.forEach { marcacion ->
                                MarcacionInfo(marcacion, true)
                            }
                        } else {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("No se encontraron registros", color = Color.Gray)
                            }
                        }
                    }
                }
            }
        }
    )
}

@Composable
fun TopBarTitle(userData: UserDetail?, versionName: String, appStatus: Boolean) {
    // The service icon and name come from userData, and both fall back to a generic icon and an
    // empty name while it is null.
    Row(verticalAlignment = Alignment.CenterVertically) {
        GetUserIcon(userData)
        Spacer(modifier = Modifier.width(10.dp))
        Column {
            Text(userData?.orgServicioNombre ?: "", fontSize = 18.sp, lineHeight = 18.sp)
            Text("v$versionName", fontSize = 12.sp, lineHeight = 12.sp)
            // The app's version differs from the one the local database was made for.
            if (!appStatus) {
                // Shown when appStatus is false, which is also the condition that blocks loading
                // marks and scanning.
                Text(
                    "Versión distinta a la de la base de datos: descarga la nueva versión",
                    color = Color(0xFFCB1E14),
                    fontSize = 11.sp,
                    lineHeight = 11.sp
                )
            }
        }
    }
}

/**
 * Top bar actions: a sync button whose icon reflects databaseStatus, plus a menu that opens a
 * bottom sheet listing bottomSheetActions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBarActions(
    userData: UserDetail?,
    coroutineScope: CoroutineScope,
    isSyncing: MutableState<Boolean>,
    viewModel: DataStoreViewModel,
    context: Context,
    databaseStatus: Int,
    bottomSheetActions: List<String>,
    navController: NavHostController
) {
    // Local to this composable, so the sheet's open state lives only while the top bar stays
    // composed.
    var showBottomSheet by remember { mutableStateOf(false) }

    // 0: no database for this service, 1: records waiting to go up, 2: up to date.
    val (syncIcon, syncTint) = when (databaseStatus) {
        // Any value other than 0 or 1, not just 2, falls through to the "up to date" icon.
        0 -> Icons.Outlined.CloudOff to Color(0xFFCB1E14)
        1 -> Icons.Outlined.CloudUpload to Color(0xFFE69500)
        else -> Icons.Outlined.CloudDone to Color(0xFF458447)
    }
    // isSyncing is set before the coroutine starts, which disables this button until the callback
    // clears it, so taps cannot stack syncs. The callback ignores its first argument, and its
    // toast shows any message or "Sincronizado".
    IconButton(
        onClick = {
            isSyncing.value = true
            coroutineScope.launch {
                // Laundry records (service 4) carry photos, so they go up as multipart.
                viewModel.syncData(conImagen = userData?.orgServicioId == 4) { _, message ->
                    isSyncing.value = false
                    Toast.makeText(context, message ?: "Sincronizado", Toast.LENGTH_LONG).show()
                    // Re-checking here updates databaseStatus and appStatus, which refreshes the
                    // icon tint and, through the load effect keys, reloads today's marks.
                    viewModel.checkApp()
                    viewModel.checkDatabase()
                }
            }
        },
        enabled = !isSyncing.value
    ) {
        Icon(syncIcon, contentDescription = "Sincronizar", tint = syncTint)
    }
    IconButton(onClick = { showBottomSheet = true }) {
        Icon(Icons.Rounded.Menu, contentDescription = "Menú")
    }

    if (showBottomSheet) {
        // The sheet closes on dismiss or when an action is tapped; the flag is cleared before
        // logout so that the sheet does not stay open across navigation.
        ModalBottomSheet(onDismissRequest = { showBottomSheet = false }) {
            bottomSheetActions.forEach { action ->
                Text(
                    action,
                    fontSize = 16.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            showBottomSheet = false
                            // Any other label in bottomSheetActions closes the sheet and does
                            // nothing else.
                            if (action == "Cerrar sesión") viewModel.logout(navController)
                        }
                        .padding(horizontal = 20.dp, vertical = 15.dp)
                )
            }
            Spacer(modifier = Modifier.height(30.dp))
        }
    }
}

@Composable
fun CardContent(userData: UserDetail?) {
    // Each line shows an empty string while userData is null, so the card keeps its shape before
    // the user loads.
    Column(modifier = Modifier.padding(15.dp)) {
        Text(userData?.nombre ?: "", fontSize = 18.sp, fontWeight = FontWeight.W600)
        Text(userData?.apodo ?: "", fontSize = 14.sp)
        Text(userData?.email ?: "", fontSize = 14.sp)
        Text(userData?.orgNombre ?: "", fontSize = 14.sp)
        Text(userData?.orgServicioNombre ?: "", fontSize = 14.sp)
        Text(userData?.sedeNombre ?: "", fontSize = 14.sp)
    }
}

@Composable
fun ScanButtonContent() {
    // Icon and label for the scan button; the icon has no content description because the text
    // already names the action.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.QrCode, contentDescription = null)
        Spacer(modifier = Modifier.width(10.dp))
        Text("Escanear QR", fontSize = 16.sp)
    }
}

@Composable
fun PermissionButtonContent() {
    // Label for the camera permission button.
    Text("Permitir el uso de la cámara", fontSize = 16.sp)
}

@Composable
fun GetUserIcon(userDetail: UserDetail?) {
    // Uses the same ids 0 to 4 that onScanResult maps to destination screens; a null user or any
    // other id gets the generic disabled icon.
    val icon = when(userDetail?.orgServicioId) {
        0 -> Icons.Outlined.Timer
        1 -> Icons.Outlined.Bed
        2 -> Icons.Outlined.Restaurant
        3 -> Icons.Outlined.DirectionsCar
        4 -> Icons.Outlined.LocalLaundryService
        else -> Icons.Outlined.DomainDisabled
    }
    Icon(imageVector = icon, contentDescription = null)
}

/**
 * Asks the package manager for this app's own package with flags 0; both a missing package and a
 * null versionName produce "N/A".
 */
fun getAppVersion(context: Context): String {
    return try {
        (context.packageManager.getPackageInfo(context.packageName, 0).versionName) ?: "N/A"
    } catch (e: PackageManager.NameNotFoundException) {
        "N/A"
    }
}

/**
 * Loads today's marks for the user's id, service and site, then hands them to the caller's
 * callback. With a null user it does nothing, so the list keeps its previous contents. On any
 * exception it shows a short toast and sends an empty list instead.
 */
private suspend fun loadMarcaciones(
    userData: UserDetail?,
    viewModel: DataStoreViewModel,
    context: Context,
    updateMarcaciones: (List<MarcacionDetail>) -> Unit
) {
    userData?.let { user ->
        try {
            val newMarcaciones = viewModel.getMarcacionesHoy(user.id, user.orgServicioId, user.sedeId)
            updateMarcaciones(newMarcaciones)
        } catch (e: Exception) {
            Toast.makeText(context, "No se pudieron cargar las marcaciones.", Toast.LENGTH_SHORT).show()
            updateMarcaciones(emptyList())
        }
    }
}

/**
 * Turns a scanner result into navigation. Null contents mean the scan produced nothing, for
 * example a cancelled scan. Otherwise the text is looked up with checkEmpleado, and a non-zero id
 * leads to the screen for the user's service.
 */
private fun onScanResult(
    viewModel: DataStoreViewModel,
    userData: UserDetail?,
    context: Context,
    navController: NavHostController,
    result: ScanIntentResult
) {
    val scannedValue = result.contents
    if (scannedValue != null) {
        // In this code a result of 0 is treated as "employee not found".
        val empleadoId = viewModel.checkEmpleado(scannedValue)
        if (empleadoId != 0) {
            // The elvis branch runs only when userData is null, since the let block always
            // produces Unit, whether it navigates or shows a toast. For example, user service 2
            // and employee id 57 open AlimentacionScreen(57).
            userData?.let { user ->
                when (user.orgServicioId) {
                    0 -> navController.navigate(AsistenciaScreen(empleadoId))       // Navegar a la pantalla de Asistencia
                    1 -> navController.navigate(HospedajeScreen(empleadoId))        // Navegar a la pantalla de Hospedaje
                    2 -> navController.navigate(AlimentacionScreen(empleadoId))     // Navegar a la pantalla de Alimentacion
                    3 -> navController.navigate(TransporteScreen(empleadoId))       // Navegar a la pantalla de Transporte
                    4 -> navController.navigate(LavanderiaScreen(empleadoId))       // Navegar a la pantalla de Lavanderia
                    else -> Toast.makeText(context, "No tienes asignado un servicio", Toast.LENGTH_LONG).show()
                }
            } ?: Toast.makeText(context, "Error: No se pudo obtener la información del usuario.", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "No se encontro el empleado", Toast.LENGTH_LONG).show()
        }
    } else {
        Toast.makeText(context, "No se escaneo nada", Toast.LENGTH_LONG).show()
    }
}
