/*
 * Shows the lodging check-in screen for one employee. On entry it loads the employee, the day's
 * programación, the employee's marcaciones and baneos from DataStoreViewModel, then builds a list
 * of restriction messages from them. The employee, schedule, record and restriction cards are
 * rendered from that state. Registration is possible only while the list is empty: the button
 * builds a MarcacionDetail from the employee, the programación, the logged-in user and the current
 * local time, sends it through insertMarcacion, and leaves the screen when the insert succeeds.
 * estaInicioFin decides whether the out-of-hours rule is skipped, and the public top bar
 * composables supply the title, back, home and logout actions.
 */
package com.galdero.hcaylluapp.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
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
import androidx.compose.material3.Button
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Home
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.galdero.hcaylluapp.components.EmpleadoInfo
import com.galdero.hcaylluapp.components.HorarioInfo
import com.galdero.hcaylluapp.components.MarcacionInfo
import com.galdero.hcaylluapp.components.RestriccionInfo
import com.galdero.hcaylluapp.core.Utilidades
import com.galdero.hcaylluapp.core.navigation.MainScreen
import com.galdero.hcaylluapp.models.BaneoDetail
import com.galdero.hcaylluapp.models.EmpleadoDetail
import com.galdero.hcaylluapp.models.HorarioDetail
import com.galdero.hcaylluapp.models.MarcacionDetail
import com.galdero.hcaylluapp.models.ProgramacionDetail
import com.galdero.hcaylluapp.models.UserDetail
import com.galdero.hcaylluapp.viewmodels.DataStoreViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * All screen state lives in remember holders, so it survives recomposition but is rebuilt from
 * scratch each time the screen enters composition. The lists are replaced by new lists with `+`
 * instead of being mutated in place, because a new value is what makes the MutableState notify
 * readers and redraw the cards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HospedajeScreen(navController: NavHostController, viewModel: DataStoreViewModel, id: Int) {
    val contexto: Context = LocalContext.current
    // Starts as true so the register button, which also requires !isLoading, stays disabled until
    // every check in the effect has run.
    var isLoading by remember { mutableStateOf(true) }
    var observacion by remember { mutableStateOf("") }
    val horarioMarcacion = remember { mutableStateOf<HorarioDetail?>(null) }
    val empleado = remember { mutableStateOf<EmpleadoDetail?>(null) }
    val programacion = remember { mutableStateOf<ProgramacionDetail?>(null) }
    val marcaciones = remember { mutableStateOf<List<MarcacionDetail>>(emptyList()) }
    val baneos = remember { mutableStateOf<List<BaneoDetail>>(emptyList()) }
    val restricciones = remember { mutableStateOf<List<String>>(emptyList()) }
    val horarios = remember { mutableStateOf<List<HorarioDetail>>(emptyList()) }
    // Re-read on every recomposition, so the click handler uses the latest user detail. The effect
    // below keeps the value it captured when it launched.
    val userDetailData: UserDetail? = viewModel.userDetail.collectAsState().value

    // Keyed on Unit, so it runs once per entry into composition and is not restarted when
    // userDetailData changes later. The four loads run one after another inside the effect's
    // coroutine, and every check below depends on all of them.
    LaunchedEffect(Unit) {
        isLoading = true
        empleado.value = viewModel.getEmpleado(id)
        programacion.value = viewModel.getProgramacion(id, 1, 1)
        marcaciones.value = viewModel.getMarcaciones(id)
        baneos.value = viewModel.getBaneos(id)
        // With no employee, no checks run and restricciones stays empty. The UI then shows the
        // not-found branch instead of the form.
        if (empleado.value != null) {
            // A hospedajeId of 0 skips the lodging comparison. The comparison is also skipped when
            // the user detail was still null at launch.
            if (empleado.value!!.hospedajeId != 0 && userDetailData != null) {
                if (empleado.value!!.hospedajeId != userDetailData.orgId) {
                    restricciones.value = restricciones.value + "El empleado tiene asignado un hospedaje diferente [${empleado.value!!.hospedajeText}]"
                }
            }
            // A missing programación always adds a restriction, which is why an enabled button
            // implies a programación was loaded.
            if (programacion.value == null) {
                restricciones.value = restricciones.value + "No tiene programación para el presente día"
            } else {
                val turno = viewModel.getEmpleadoTurno(empleado.value!!, programacion.value!!)
                // horarios is filled only on this branch, so HorarioInfo receives an empty list
                // when there is no programación.
                horarios.value = viewModel.getHorariosServicioTurno(1, turno)
                // asocTipo 0 is checked against the time windows. Any other value is checked
                // against the services in the programación instead, and horarioMarcacion then
                // stays null, so the saved horarioId becomes 0.
                if (empleado.value!!.asocTipo == 0) {
                    // When the programación starts or ends exactly at the next midnight, a null
                    // horario is tolerated and adds no restriction. Both branches look up the
                    // horario the same way.
                    if (estaInicioFin(programacion.value!!.fechaInicio, programacion.value!!.fechaFin)) {
                        horarioMarcacion.value = Utilidades.obtenerHorario(horarios.value)
                    } else {
                        horarioMarcacion.value = Utilidades.obtenerHorario(horarios.value)
                        if (horarioMarcacion.value == null) {
                            restricciones.value = restricciones.value + "Fuera de horario"
                        }
                    }
                } else {
                    // The restriction is added when containsNumber reports false for service 1 in
                    // the programación's servicios.
                    if (!Utilidades.containsNumber(programacion.value!!.servicios, 1)) {
                        restricciones.value = restricciones.value + "Su programación no incluye el servicio de hospedaje"
                    }
                }
            }
            // Any baneo returned for the employee counts as active here. Its contents are not
            // inspected.
            if (baneos.value.isNotEmpty()) {
                restricciones.value = restricciones.value + "Presenta una restricción activa: consultar administrador"
            }
            val calendar = Calendar.getInstance()
            val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // Formats the full timestamp and keeps the first 10 characters, which is the
            // yyyy-MM-dd part, in the device's default time zone.
            val fechaFormateada = formato.format(calendar.time).substring(0, 10)
            var repetido = false
            // Assumes every marcación fecha begins with the same yyyy-MM-dd layout and has at
            // least 10 characters, otherwise substring throws. One match on today's date is enough
            // to block a second registration.
            marcaciones.value.forEach { item ->
                val itemFecha = item.fecha.substring(0, 10)
                if (itemFecha == fechaFormateada) {
                    repetido = true
                }
            }
            if (repetido) {
                restricciones.value = restricciones.value + "Ya tiene un registro para el día de hoy"
            }
        }
        // Cleared only after all restrictions are appended, which turns the register button on
        // when the list is empty.
        isLoading = false
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    TituloTopAppBar(
                        titulo = "Hospedaje"
                    )
                },
                navigationIcon = {
                    BotonAtras(navController)
                },
                actions = {
                    BotonHome(navController)
                    BotonLogout(navController)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    navigationIconContentColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.primary,
                    actionIconContentColor = MaterialTheme.colorScheme.primary
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // The spinner and the content below are independent checks. While loading, empleado is
            // still null, so the not-found text is shown under the spinner.
            if (isLoading) {
                Box(
                    modifier = Modifier
                        .padding(vertical = 20.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.width(30.dp))
                        Text(
                            text = "Cargando...",
                            fontSize = 16.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
            }
            // All cards and the form depend only on the employee having loaded. A null
            // programación is passed through to EmpleadoInfo.
            if (empleado.value != null) {
                EmpleadoInfo(empleado.value!!, programacion.value)
                HorarioInfo(horarios.value)
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(text = "REGISTROS")
                }
                // Records are listed in the order the view model returned them.
                if (marcaciones.value.isNotEmpty()) {
                    marcaciones.value.forEach { item ->
                        MarcacionInfo(item, false)
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No se encontraron registros",
                            color = Color.Gray
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(text = "RESTRICCIONES")
                }
                // Messages appear in the order the effect appended them: lodging mismatch,
                // programación or schedule or service, baneo, then repeat.
                if (restricciones.value.isNotEmpty()) {
                    restricciones.value.forEach { msg ->
                        RestriccionInfo(msg)
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No se encontraron restricciones",
                            color = Color.Gray
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(text = "OBSERVACIONES")
                }
                // Editable only when there are no restrictions, matching the button. Its text is
                // sent as observaciones on registration.
                TextField(
                    value = observacion,
                    onValueChange = { newValue -> observacion = newValue },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 15.dp),
                    enabled = restricciones.value.isEmpty(),
                    singleLine = true
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp, vertical = 15.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The button is enabled only when loading is over and restricciones is
                    // empty. Since a null programación adds a restriction, an enabled button
                    // implies empleado and programación were both loaded.
                    Button(
                        onClick = {
                            val empleadoId = empleado.value?.id ?: return@Button
                            val asocTipo = empleado.value?.asocTipo ?: return@Button
                            val nombres = listOfNotNull(empleado.value?.nombre, empleado.value?.apaterno, empleado.value?.amaterno)
                            val programacionId = programacion.value?.id ?: return@Button
                            val userData = userDetailData ?: return@Button
                            isLoading = true
                            viewModel.insertMarcacion(
                                MarcacionDetail(
                                    empleadoId = empleadoId,
                                    empleadoNombre = nombres.joinToString(" "),
                                    empleadoProgramacionId = programacionId,
                                    asocTipo = asocTipo,
                                    servicioTipoId = userData.orgServicioId,
                                    proveedorId = userData.orgId,
                                    sedeId = userData.sedeId,
                                    fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time),
                                    horarioId = horarioMarcacion.value?.id ?: 0,
                                    observaciones = observacion,
                                    userId = userData.id,
                                    userSiglas = userData.apodo ?: ""
                                )
                            ) { success ->
                                // On success the screen is popped, and the button stays off while
                                // it leaves. On failure it stays open and the button can be
                                // pressed again.
                                if (success) {
                                    // Uses the context captured during composition, since the
                                    // callback may run after the click handler returns.
                                    Toast.makeText(contexto,"Registrado correctamente", Toast.LENGTH_LONG).show()
                                    // Returns to the previous back stack entry. isLoading is not
                                    // reset, so the button stays disabled until the screen is
                                    // gone.
                                    navController.popBackStack()
                                } else {
                                    // Clearing isLoading re-enables the button, because
                                    // restricciones is still empty at this point.
                                    isLoading = false
                                    Toast.makeText(contexto,"No se pudo registrar!", Toast.LENGTH_LONG).show()
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth(),
                        enabled = restricciones.value.isEmpty() && !isLoading,
                        contentPadding = PaddingValues(vertical = 12.dp)
                    ) {
                        // Enabled only when both conditions hold: no restrictions and not loading.
                        Text("Registrar en hospedaje")
                    }
                }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "No se encontro el empleado",
                        color = Color.Gray
                    )
                }
            }
        }
    }
}

// Indica si la fecha de inicio o la de fin coincide con el comienzo del día siguiente.
fun estaInicioFin(fechaInicio: String, fechaFin: String): Boolean {
    // Both strings must match this exact pattern. SimpleDateFormat.parse throws ParseException
    // otherwise, which would escape the LaunchedEffect that calls this.
    val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val inicio = formato.parse(fechaInicio)
    val fin = formato.parse(fechaFin)
    // Builds tomorrow at 00:00:00.000 in the default time zone. The day is added first, then the
    // time fields are zeroed.
    val fechaActual = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time
    // Date equality is exact to the millisecond, so only a string at tomorrow's 00:00:00 matches.
    // A value at tomorrow's 00:00:01, or any time today, gives false.
    return fechaActual == inicio || fechaActual == fin
}

@Composable
fun TituloTopAppBar(titulo: String) {
    // Renders the given title in bold for use in the app bar's title slot.
    Text(titulo, fontWeight = FontWeight.Bold)
}

@Composable
fun BotonAtras(navController: NavHostController) {
    // HospedajeScreenBackIcon returns something invocable, and the trailing () calls it right
    // here, so its content is emitted inside this composable.
    HospedajeScreenBackIcon(navController)()
}

@Composable
fun BotonHome(navController: NavHostController) {
    // Pops entries above MainScreen and keeps MainScreen itself, since inclusive is false. If
    // MainScreen is not on the back stack, nothing is popped.
    IconButton(onClick = { navController.popBackStack(MainScreen, false) }) {
        Icon(Icons.Outlined.Home, contentDescription = "Inicio")
    }
}

@Composable
fun BotonLogout(navController: NavHostController) {
    // The activity owns the view model that NavigationWrapper shares, so this is that instance.
    val viewModel = viewModel<DataStoreViewModel>(LocalContext.current as ComponentActivity)
    // The cast requires LocalContext to be the ComponentActivity itself; any other context type
    // makes the cast throw. Logout receives the NavHostController so the view model can drive
    // navigation.
    IconButton(onClick = { viewModel.logout(navController) }) {
        Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = "Cerrar sesión")
    }
}
