/*
 * Shows one employee's transport check-in screen. It loads the employee, a schedule, past records
 * and active bans through the view model, then builds a list of reasons that block a new record. A
 * new record with an optional note can be submitted only while that list is empty. The load runs
 * in a LaunchedEffect keyed on a reload counter and writes into remembered state that the Scaffold
 * body reads. Submitting builds a MarcacionDetail from the employee, schedule and signed-in user,
 * and the view model's callback then either pops back or re-enables the button.
 */
package com.galdero.hcaylluapp.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * `id` selects the employee for every lookup in the load effect, and the screen is left through
 * `navController` after a successful insert or a tap on the back icon.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransporteScreen(navController: NavHostController, viewModel: DataStoreViewModel, id: Int) {
    // Captured during composition because the insert callback, which runs outside composition,
    // needs a Context for its Toasts.
    val context = LocalContext.current

    // Starts true so the spinner shows on the first frame, before the effect has run. It also
    // disables the register button until the checks finish.
    var loading by remember { mutableStateOf(true) }
    // Typed note sent as the record's `observaciones`. It is not cleared on reload.
    var observaciones by remember { mutableStateOf("") }

    // Re-read on each recomposition from the view model's state flow. A null user makes a tap on
    // REGISTRAR do nothing.
    val userData: UserDetail? = viewModel.userDetail.collectAsState().value
    // Null both before the first load ends and when the lookup finds nothing. In either case the
    // body shows the not-found message.
    var empleado: EmpleadoDetail? by remember { mutableStateOf(null) }
    var programacion: ProgramacionDetail? by remember { mutableStateOf(null) }
    var marcaciones: List<MarcacionDetail> by remember { mutableStateOf(emptyList()) }
    var baneos: List<BaneoDetail> by remember { mutableStateOf(emptyList()) }
    // Messages appended by the load effect. An empty list is the only state in which the note
    // field and the register button are enabled.
    var restricciones: List<String> by remember { mutableStateOf(emptyList()) }
    // Used only as the effect key. Each increment cancels any load still running and starts a new
    // one.
    var recargas by remember { mutableStateOf(0) }

    // Runs once per entry into the composition and again on each reload, keyed on `recargas`, so
    // the lookups are not repeated on recomposition. If `id` changes while the screen stays
    // composed, the data is not reloaded.
    LaunchedEffect(recargas) {
        // The load effect sets this back to true on every reload, so the spinner reappears while
        // the earlier data stays on screen.
        loading = true
        // Cleared first because every check below appends to the list, so without this the
        // messages would pile up across reloads.
        restricciones = emptyList()

        // The four lookups run one after another in this coroutine, and each result overwrites the
        // value from the previous load, including with null or an empty list.
        empleado = viewModel.getEmpleado(id)
        programacion = viewModel.getProgramacion(id, 1, 0)
        marcaciones = viewModel.getMarcaciones(id)
        baneos = viewModel.getBaneos(id)

        // With no employee, no checks run and `restricciones` stays empty.
        if(empleado != null){
            // A null schedule adds its message and skips the employee-type check, which needs the
            // schedule's `servicios`.
            if(programacion == null){
                //no tiene programacion registrada para el día
                restricciones = restricciones + "No tiene programación para el presente día"
            }else{
                //por el tipo de empleado, si no tiene programado transporte, no puede marcar
                if(empleado!!.asocTipo == 2 && !Utilidades.containsNumber(programacion!!.servicios, 3)){
                    //validar que tenga programacion del servicio de transporte
                    restricciones = restricciones + "Su programación no incluye el servicio de transporte"
                }
            }

            // si tiene baneos o restricciones activos
            if(baneos.isNotEmpty()){
                // One message is added however many bans come back.
                restricciones = restricciones + "Presenta una restricción activa: consultar administrador"
            }

            //restricción:
            //- solo puede registrar 1 vez al día
            //- solo puede tener 2 registros por periodo
            val current = Calendar.getInstance()
            // Dates are compared by their first ten characters, which under this pattern are the
            // yyyy-MM-dd part. Each `mar.fecha` is expected to start the same way with at least
            // ten characters.
            val formatDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val today = formatDate.format(current.time).substring(0,10)

            // Set once any record matches today. Further matches change nothing.
            var registrado = false
            for(mar in marcaciones){
                val day = mar.fecha.substring(0,10)
                if(day == today){
                    //ya ha registrado hoy
                    registrado = true
                }
            }
            // A single message is added no matter how many records fall on today.
            if(registrado){
                restricciones = restricciones + "Ya tiene un registro para el día de hoy"
            }
            // Counts every record `getMarcaciones` returned, whatever its day. Two records from
            // earlier days block a new one, and two records that include one from today add both
            // this message and the one above.
            if(marcaciones.size >= 2){
                restricciones = restricciones + "Ya se ha alcanzado el máximo de registros por periodo (2)"
            }
        }

        // Set only after all checks, so the button cannot be enabled against a half-built
        // restriction list.
        loading = false
    }

    // The body reads the state written by the load effect, and the top bar's actions navigate back
    // or bump `recargas`.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Marcación de Transporte",
                        fontWeight = FontWeight.Bold
                    )
                },
                navigationIcon = {
                    IconButton(onClick = {
                        navController.popBackStack()
                    }) {
                        // The outer IconButton and the inner clickable, which takes taps aimed at
                        // the icon itself, both go back.
                        Icon(
                            Icons.Rounded.Menu,
                            contentDescription = "menú",
                            modifier = Modifier
                                .scale(1.2f)
                                .clickable(
                                    onClick = { navController.popBackStack() }
                                )
                        )
                    }
                },
                actions = {
                    IconButton(onClick = {
                        recargas++
                    }) {
                        // Both this button and the icon's own clickable reload the data.
                        Icon(
                            Icons.Rounded.Autorenew,
                            contentDescription = "recargar",
                            modifier = Modifier.scale(1.2f).clickable(
                                onClick = { recargas++ }
                            )
                        )
                    }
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
            // The spinner is drawn above the rest of the content rather than replacing it. During
            // the first load it shows together with the not-found message, because `empleado` is
            // still null then.
            if(loading){
                //CIRCULO DE CARGA
                Box(modifier = Modifier
                    .padding(vertical = 20.dp)
                    .fillMaxWidth(), contentAlignment = Alignment.Center){
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically){
                        CircularProgressIndicator(modifier = Modifier.width(30.dp))
                        Text("Cargando...", fontSize = 16.sp, lineHeight = 14.sp)
                    }
                }
            }

            // Every section below depends on a loaded employee. The schedule may be null here and
            // is passed on as is.
            if(empleado != null){
                //EMPLEADO
                EmpleadoInfo(empleado = empleado!!, programacion = programacion)

                //HISTORIAL REGISTROS
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 15.dp), contentAlignment = Alignment.TopStart){
                    Text("REGISTROS")
                }
                // Records are listed in the order the view model returned them.
                if(marcaciones.isNotEmpty()){
                    for(mar in marcaciones){
                        // Each record is drawn with `showEmpleado = false`, so no row repeats
                        // the employee's name.
                        MarcacionInfo(item = mar, showEmpleado = false)
                    }
                }else{
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 15.dp), contentAlignment = Alignment.Center){
                        Text("No se encontraron registros", color = Color.Gray)
                    }
                }

                //RESTRICCIONES
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 15.dp), contentAlignment = Alignment.TopStart){
                    Text("RESTRICCIONES")
                }
                // Messages appear in the order the checks ran: schedule, ban, today's record, then
                // the period limit.
                if(restricciones.isNotEmpty()){
                    for(res in restricciones){
                        RestriccionInfo(restriccion = res)
                    }
                }else{
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 15.dp), contentAlignment = Alignment.Center){
                        Text("No se encontraron restricciones", color = Color.Gray)
                    }
                }

                //OBSERVACIONES
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 15.dp), contentAlignment = Alignment.TopStart){
                    Text("OBSERVACIONES")
                }
                // Disabled whenever a restriction exists. Unlike the button, it stays enabled
                // while `loading` is true.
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
                    // Button `enabled` is read at composition time from `restricciones`, which the
                    // load effect fills in, and from `loading`, so it waits for the checks.
                    Button(
                        onClick = {
                            if(empleado != null && programacion != null && userData != null){
                                // The null guard above matters only for `userData`, since a null
                                // employee hides the button and a null schedule adds a restriction
                                // that disables it. Setting `loading` here shows the spinner and
                                // disables the button while the insert is pending, which blocks a
                                // second tap.
                                loading = true
                                // Null name parts are dropped before joining. For example, nombre
                                // X, apaterno Y and amaterno null give "X Y".
                                val nombreCompleto = listOfNotNull(empleado!!.nombre, empleado!!.apaterno, empleado!!.amaterno).joinToString(" ")
                                // A missing nickname is sent as an empty string.
                                val apodo = userData.apodo ?: ""

                                // The timestamp is taken at tap time in the same pattern the load
                                // effect compares against, so after a reload this record counts as
                                // today's.
                                val current = Calendar.getInstance()
                                val formatDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

                                // Id 0 is passed for the new record, and estado = 1 is sent with
                                // it.
                                val marRegistro = MarcacionDetail(
                                    0, empleado!!.id, nombreCompleto,
                                    programacion!!.id, empleado!!.asocTipo,
                                    userData.orgServicioId,
                                    userData.orgId,
                                    userData.sedeId,
                                    formatDate.format(current.time),
                                    observaciones = observaciones,
                                    userId = userData.id, userSiglas = apodo, estado = 1)

                                // Loading is reset inside the callback, on failure only, so the
                                // button stays off while the screen leaves after a success.
                                viewModel.insertMarcacion(marRegistro){insertRes ->
                                    if(insertRes){
                                        // On success the screen pops back, and `loading` stays
                                        // true so the button remains off until the screen is gone.
                                        Toast.makeText(context, "Registrado correctamente", Toast.LENGTH_LONG).show()
                                        navController.popBackStack()
                                    }else{
                                        // On failure the button is enabled again and the typed
                                        // note is kept, so the user can retry.
                                        loading = false
                                        Toast.makeText(context, "No se pudo registrar!", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = restricciones.isEmpty() && !loading,
                        contentPadding = PaddingValues(vertical = 12.dp)
                    ) {
                        Text("REGISTRAR")
                    }
                }
            }else{
                // Shown whenever `empleado` is null, both during the first load and when the
                // lookup found no employee.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp), contentAlignment = Alignment.Center){
                    Text("No se encontro el empleado", color = Color.Gray)
                }
            }
        }
    }
}
