/*
 * Registers a laundry marcación for one employee. A one-time effect loads empleado, programación,
 * marcaciones and baneos from DataStoreViewModel and builds a list of restricciones from them. The
 * weight field, camera button, observaciones field and register button all depend on that list
 * being empty. The camera callback writes a JPEG and stores its path, which goes into the
 * MarcacionDetail together with the parsed weight and the user's organisation data. A successful
 * insert pops the screen; a failed one re-enables the button. Hospedaje, horario and same-day
 * checks are not made here.
 */
package com.galdero.hcaylluapp.screens

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.galdero.hcaylluapp.components.EmpleadoInfo
import com.galdero.hcaylluapp.components.MarcacionInfo
import com.galdero.hcaylluapp.components.RestriccionInfo
import com.galdero.hcaylluapp.core.Utilidades
import com.galdero.hcaylluapp.models.BaneoDetail
import com.galdero.hcaylluapp.models.EmpleadoDetail
import com.galdero.hcaylluapp.models.MarcacionDetail
import com.galdero.hcaylluapp.models.ProgramacionDetail
import com.galdero.hcaylluapp.models.UserDetail
import com.galdero.hcaylluapp.viewmodels.DataStoreViewModel
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Screen for registering a laundry load of employee `id`: its weight (PESAJE) and a photo, whose
 * path goes in imagenReferencial and whose file goes up with the next sync.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LavanderiaScreen(navController: NavHostController, viewModel: DataStoreViewModel, id: Int) {
    // Used for both the photo folder (filesDir) and the Toasts in the insert callback.
    val context = LocalContext.current

    // Starts true so the register button is off before the effect finishes. It is set true again
    // while an insert is pending.
    var loading by remember { mutableStateOf(true) }
    var observaciones by remember { mutableStateOf("") }
    var pesaje by remember { mutableStateOf("") }
    // An empty string means no photo has been taken yet; otherwise it holds an absolute file path.
    var imagenReferencial by remember { mutableStateOf("") }

    // If this is null when the button is pressed, the click does nothing.
    val userData: UserDetail? = viewModel.userDetail.collectAsState().value
    // These are delegated vars, so smart casts do not apply to them, and the code below uses !!
    // after its null checks.
    var empleado: EmpleadoDetail? by remember { mutableStateOf(null) }
    var programacion: ProgramacionDetail? by remember { mutableStateOf(null) }
    var marcaciones: List<MarcacionDetail> by remember { mutableStateOf(emptyList()) }
    var baneos: List<BaneoDetail> by remember { mutableStateOf(emptyList()) }
    // Only the effect appends to this list, so it starts empty on each run.
    var restricciones: List<String> by remember { mutableStateOf(emptyList()) }

    // The camera hands back a small bitmap; it is kept as a JPEG in the app's files folder.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) {
            // A millisecond timestamp gives each capture its own file. A retake writes a new file,
            // and this callback leaves the previous file on disk.
            val file = File(context.filesDir, "lavanderia_${System.currentTimeMillis()}.jpg")
            // use closes the stream even if compress throws; 90 is the JPEG quality.
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            // A null bitmap, as when the camera is cancelled, keeps the previous path.
            imagenReferencial = file.absolutePath
        }
    }

    // The key is Unit, so this runs once while the screen stays in composition. A new id passed to
    // the same instance does not reload the data.
    LaunchedEffect(Unit) {
        loading = true

        empleado = viewModel.getEmpleado(id)
        programacion = viewModel.getProgramacion(id, 0, 0)
        marcaciones = viewModel.getMarcaciones(id)
        baneos = viewModel.getBaneos(id)

        // With no empleado, no restriction is added and the not-found branch renders instead of
        // the form.
        if(empleado != null){
            if(programacion == null){
                // A missing programación is enough to block registration for every asocTipo.
                restricciones = restricciones + "No tiene programación para el presente día"
            }else{
                // asocTipo 2 may only use the services its programación lists
                if(empleado!!.asocTipo == 2 && !Utilidades.containsNumber(programacion!!.servicios, 4)){
                    // Any asocTipo other than 2 skips this check, whatever servicios its
                    // programación lists.
                    restricciones = restricciones + "Su programación no incluye el servicio de lavandería"
                }
            }
            // Even a single baneo blocks registration, whatever it contains.
            if(baneos.isNotEmpty()){
                restricciones = restricciones + "Presenta una restricción activa: consultar administrador"
            }
        }

        loading = false
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Lavandería",
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    LavanderiaScreenBackIcon(navController)()
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    titleContentColor = MaterialTheme.colorScheme.primary,
                    actionIconContentColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.primary
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shown during the initial load and during a pending insert, above whatever content is
            // already on screen.
            if(loading){
                Box(modifier = Modifier
                    .padding(vertical = 20.dp)
                    .fillMaxWidth(), contentAlignment = Alignment.Center){
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically){
                        CircularProgressIndicator(modifier = Modifier.width(30.dp))
                        Text("Cargando...", fontSize = 16.sp, lineHeight = 14.sp)
                    }
                }
            }

            // Until the effect sets empleado, it is null, so the not-found message also appears
            // under the spinner during loading.
            if(empleado != null){
                // A null programación is passed through, and EmpleadoInfo then shows "Sin
                // programación vigente".
                EmpleadoInfo(empleado = empleado!!, programacion = programacion)

                //HISTORIAL REGISTROS
                SectionTitle("REGISTROS")
                if(marcaciones.isNotEmpty()){
                    for(mar in marcaciones){
                        // Each marcación is shown without the employee's name, since the card
                        // above already shows it.
                        MarcacionInfo(item = mar, showEmpleado = false)
                    }
                }else{
                    EmptyLine("No se encontraron registros")
                }

                //RESTRICCIONES
                SectionTitle("RESTRICCIONES")
                if(restricciones.isNotEmpty()){
                    for(res in restricciones){
                        RestriccionInfo(restriccion = res)
                    }
                }else{
                    EmptyLine("No se encontraron restricciones")
                }

                //PESAJE Y FOTO
                SectionTitle("PESAJE")
                TextField(
                    value = pesaje,
                    onValueChange = { pesaje = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 15.dp),
                    enabled = restricciones.isEmpty(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                // TakePicturePreview takes no input, so launch gets null.
                OutlinedButton(
                    onClick = { photoLauncher.launch(null) },
                    enabled = restricciones.isEmpty(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                ) {
                    Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
                    Spacer(modifier = Modifier.width(10.dp))
                    // The label switches once a path has been stored.
                    Text(if (imagenReferencial == "") "Tomar foto" else "Tomar otra foto")
                }
                // Only the file name is shown, not the full filesDir path.
                if (imagenReferencial != "") {
                    Text(
                        "Foto: " + File(imagenReferencial).name,
                        color = Color(0xFF008000),
                        modifier = Modifier.padding(top = 5.dp)
                    )
                }

                //OBSERVACIONES
                SectionTitle("OBSERVACIONES")
                // Free text sent as typed; it may be empty.
                TextField(
                    value = observaciones,
                    onValueChange = { observaciones = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 15.dp),
                    enabled = restricciones.isEmpty(),
                    singleLine = true
                )

                //REGISTRAR
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 15.dp), contentAlignment = Alignment.TopStart){
                    // Enabled only when restricciones is empty, pesaje parses as a Double and no
                    // load or insert is pending. No photo is required, so imagenReferencial may be
                    // sent as "".
                    Button(
                        onClick = {
                            if(empleado != null && programacion != null && userData != null){
                                // Set before the insert so the button turns off while the call is
                                // pending.
                                loading = true
                                // Same name joining as EmpleadoInfo: single spaces, no trimming.
                                val nombreCompleto = listOf(empleado!!.nombre, empleado!!.apaterno, empleado!!.amaterno).joinToString(" ")
                                // fecha uses the device's default locale and time zone in
                                // "yyyy-MM-dd HH:mm:ss".
                                val formatDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

                                val marRegistro = MarcacionDetail(
                                    empleadoId = empleado!!.id,
                                    empleadoNombre = nombreCompleto,
                                    empleadoProgramacionId = programacion!!.id,
                                    asocTipo = empleado!!.asocTipo,
                                    servicioTipoId = userData.orgServicioId,
                                    proveedorId = userData.orgId,
                                    sedeId = userData.sedeId,
                                    fecha = formatDate.format(Calendar.getInstance().time),
                                    valorReferencia = pesaje.toDouble(),
                                    imagenReferencial = imagenReferencial,
                                    observaciones = observaciones,
                                    userId = userData.id,
                                    userSiglas = userData.apodo,
                                    estado = 1)

                                // On success, loading stays true, so the button remains off while
                                // the screen is popped.
                                viewModel.insertMarcacion(marRegistro){insertRes ->
                                    if(insertRes){
                                        Toast.makeText(context, "Registrado correctamente", Toast.LENGTH_LONG).show()
                                        // Returns to the previous destination on the back stack.
                                        navController.popBackStack()
                                    }else{
                                        // Clearing loading re-enables the button so the user can
                                        // retry.
                                        loading = false
                                        Toast.makeText(context, "No se pudo registrar!", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = restricciones.isEmpty() && pesaje.toDoubleOrNull() != null && !loading,
                        contentPadding = PaddingValues(vertical = 12.dp)
                    ) {
                        Text("REGISTRAR")
                    }
                }
            }else{
                // Also shown during loading, before empleado is set.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp), contentAlignment = Alignment.Center){
                    Text("No se encontro el empleado", color = Color.Gray)
                }
            }
        }
    }
}

/**
 * Left-aligned section heading, with the same padding as EmptyLine.
 */
@Composable
private fun SectionTitle(text: String) {
    Box(modifier = Modifier
        .fillMaxWidth()
        .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 15.dp), contentAlignment = Alignment.TopStart){
        Text(text)
    }
}

/**
 * Centered gray placeholder used when a list has no items.
 */
@Composable
private fun EmptyLine(text: String) {
    Box(modifier = Modifier
        .fillMaxWidth()
        .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 15.dp), contentAlignment = Alignment.Center){
        Text(text, color = Color.Gray)
    }
}
