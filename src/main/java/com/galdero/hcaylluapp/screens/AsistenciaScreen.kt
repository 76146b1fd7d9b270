/*
 * Shows one employee's attendance screen and lets the current user record a mark for them. A
 * LaunchedEffect loads the empleado, today's programacion, past marcaciones and baneos through
 * DataStoreViewModel, then builds a list of restriction messages. The Compose layout renders those
 * results, and that restriction list decides whether the observaciones field and the register
 * button are enabled. Pressing the button builds a MarcacionDetail from the empleado,
 * programacion, matched horario and logged-in user, then passes it to insertMarcacion. Success
 * pops the screen and failure re-enables it, with the remembered state shared between the loader,
 * the layout and the click handler.
 */
package com.galdero.hcaylluapp.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.galdero.hcaylluapp.R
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
 * Builds restriction text by appending messages, and empleado is never read. A null programacion
 * yields the no-programming message, and any other programacion yields the initial empty string.
 */
fun validarReglas(empleado: EmpleadoDetail, programacion: ProgramacionDetail?) : String{
    var restriccion = ""

    if (programacion == null) {
        restriccion += "No tiene programación para el presente día"
    }

    return restriccion
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AsistenciaScreen(navController: NavHostController, viewModel: DataStoreViewModel, id: Int) {
    val context = LocalContext.current
    // Starts true so the spinner shows and the button stays disabled before the effect has run. It
    // is reused later as a busy flag while an insert is pending.
    var loading by remember { mutableStateOf(true) }
    var observaciones by remember { mutableStateOf("") }

    var horarioEncontrado by remember { mutableStateOf<HorarioDetail?>(null) }
    var empleado by remember { mutableStateOf<EmpleadoDetail?>(null) }
    var programacion by remember { mutableStateOf<ProgramacionDetail?>(null) }
    var marcaciones by remember { mutableStateOf<List<MarcacionDetail>>(emptyList()) }
    var baneos by remember { mutableStateOf<List<BaneoDetail>>(emptyList()) }
    // Each entry is one message shown to the user. An empty list, together with loading being
    // false, is what enables both the observaciones field and the register button.
    var restricciones by remember { mutableStateOf<List<String>>(emptyList()) }
    var horarios by remember { mutableStateOf<List<HorarioDetail>>(emptyList()) }
    // Collected as state so the click handler reads the current user. While it is null, a click
    // does nothing.
    val userData: UserDetail? by viewModel.userDetail.collectAsState()

    // Keyed on Unit, so it runs once when the screen enters composition, not on every
    // recomposition. The loader calls run one after another in the order written.
    LaunchedEffect(Unit) {
        loading = true
        empleado = viewModel.getEmpleado(id)

        // The two zeros are passed as they stand. A null result becomes the no-programming
        // restriction below.
        programacion = viewModel.getProgramacion(id, 0, 0)
        marcaciones = viewModel.getMarcaciones(id)
        baneos = viewModel.getBaneos(id)
        // With a null empleado nothing is added, so restricciones stays empty and the layout shows
        // the not-found text instead of the form.
        if (empleado != null){
            if (programacion == null) {
                // When programacion is null, the horario, baneos and same-day checks are all
                // skipped, so this is the only message added. The lists are immutable, so "+"
                // builds a new list, and assigning it is what triggers recomposition.
                restricciones = restricciones + "No tiene programación para el presente día"
            } else {

                // The !! operators are needed because delegated state properties cannot be
                // smart-cast, even though both values were checked just above.
                val turno = viewModel.getEmpleadoTurno(empleado!!, programacion!!)
                horarios = viewModel.getHorariosAsistencia(turno)
                // A null result means no schedule window matches now; the registration still
                // carries horarioId 0 if it ever goes through, but this restriction disables the
                // button first.
                horarioEncontrado = Utilidades.obtenerHorario(horarios)
                if (horarioEncontrado == null) {
                    restricciones = restricciones + "Fuera de horario"
                }
                // Any entry in baneos counts, whatever its fields hold.
                if (baneos.isNotEmpty()) {
                    restricciones = restricciones + "Presenta una restricción activa: consultar administrador"
                }
                val fechaActual = Calendar.getInstance()
                val formatoFecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault() )
                // Keeps only the first ten characters, the yyyy-MM-dd part, so the match is by
                // calendar day in the device's default time zone. For example, "YYYY-MM-DD
                // 08:15:00" becomes "YYYY-MM-DD".
                val fechaHoy = formatoFecha.format(fechaActual.time).substring(0,10)
                var estaregistrado = false
                 for (item in marcaciones) {
                     // Expects each fecha to start with a yyyy-MM-dd date and be at least ten
                     // characters long. A shorter string makes substring throw inside the effect.
                     val fecha = item.fecha.substring(0,10)
                     if (fecha == fechaHoy) {
                         estaregistrado = true
                     }
                 }
                 // Several marks on the same day still add just one message, because the flag is
                 // only set to true.
                 if (estaregistrado) {
                     restricciones = restricciones + "Ya tiene un registro para el día de hoy"
                 }
            }
        }

        // Cleared even when empleado was null, so the spinner goes away and the fallback text
        // below is left on its own.
        loading = false
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    navigationIconContentColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.primary,
                    actionIconContentColor = MaterialTheme.colorScheme.primary,
                ),
                title = {
                    Row () {
                        Text("Asistencia")
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            painter = painterResource(id = R.drawable.back),
                            contentDescription = "Back",
                            modifier = Modifier.size(25.dp) )
                    }
                },
                actions = {
                    IconButton(onClick = { navController.popBackStack(MainScreen, false) }) {
                        Icon(
                            painter = painterResource(id = R.drawable.worker_icon),
                            contentDescription = "Login",
                            modifier = Modifier.size(25.dp)
                        )
                    }
                }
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
            // The spinner is drawn above the other content rather than replacing it. During the
            // initial load it appears next to the not-found text, because empleado is still null
            // then.
            if (loading) {
                Box(modifier = Modifier
                    .padding(vertical = 20.dp)
                    .fillMaxWidth(),
                    contentAlignment = Alignment.Center) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.width(30.dp))
                        Text("Cargando...", fontSize = 16.sp, lineHeight = 14.sp)
                    }
                }
            }

            // Only asocTipo 0 gets the form. A found employee with any other value sees the "solo
            // para empleados" message instead.
            if (empleado != null && empleado!!.asocTipo == 0) {

                empleado?.let { EmpleadoInfo(
                    empleado = it,
                    programacion = programacion
                ) }
                // Receives the full horarios list, which stays empty when there is no
                // programacion.
                HorarioInfo(horarios)

                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                    contentAlignment = Alignment.TopStart) {
                    Text("REGISTROS")
                }
                // Marks appear in the order getMarcaciones returned them. Each one is passed to
                // MarcacionInfo with false as its second argument.
                if (marcaciones.isNotEmpty()) {
                    for (item in marcaciones) {
                        MarcacionInfo(item, false)
                    }
                } else {
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                        contentAlignment = Alignment.Center) {
                        Text("No se encontraron registros", color = Color.Gray)
                    }
                }

                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                    contentAlignment = Alignment.TopStart) {
                    Text("RESTRICCIONES")
                }
                // Each message gets its own RestriccionInfo row. The gray placeholder appears only
                // when no check added anything.
                if (restricciones.isNotEmpty()) {
                    for (item in restricciones) {
                        RestriccionInfo(item)
                    }
                } else {
                    Box(modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                        contentAlignment = Alignment.Center) {
                        Text("No se encontraron restricciones", color = Color.Gray)
                    }
                }
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                    contentAlignment = Alignment.TopStart) {
                    Text("OBSERVACIONES")
                }
                // Disabled whenever any restriction exists, so observaciones can only be typed
                // when a registration is possible.
                TextField(
                    value = observaciones,
                    onValueChange = { observaciones = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 15.dp),
                    enabled = restricciones.isEmpty(),
                    singleLine = true
                )
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 15.dp, vertical = 15.dp),
                    contentAlignment = Alignment.TopStart) {
                    // Enabled only once loading is over, and while an insert runs or the screen
                    // leaves after one it stays off.
                    Button(
                        onClick = {
                            if (empleado != null && programacion != null && userData != null) {
                                // Set before the insert so the button disables itself and a second
                                // tap cannot send a duplicate mark.
                                loading = true
                                // filterNotNull drops missing name parts, so no "null" text
                                // appears. For example, nombre "A", apaterno "B" and amaterno null
                                // give "A B".
                                val nombrecompleto = listOf(empleado!!.nombre, empleado!!.apaterno, empleado!!.amaterno).filterNotNull().joinToString(" ")
                                // fecha uses the same pattern as the same-day check, so on a later
                                // load this mark's first ten characters match today's date and
                                // block a second registration.
                                val marcacion = MarcacionDetail(
                                    empleadoId = empleado!!.id,
                                    empleadoNombre = nombrecompleto,
                                    empleadoProgramacionId = programacion!!.id,
                                    asocTipo = empleado!!.asocTipo,
                                    sedeId = userData!!.sedeId,
                                    fecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().time),
                                    horarioId = horarioEncontrado?.id ?: 0,
                                    userId = userData!!.id,
                                    userSiglas = userData!!.apodo ?: "",
                                    estado = 1,
                                    observaciones = observaciones
                                )
                                // On true, a toast is shown and the screen pops, with loading left
                                // true so nothing can be pressed during the transition. On false,
                                // loading is reset so the user can try again.
                                viewModel.insertMarcacion(marcacion) { result ->
                                    if (result) {
                                        Toast.makeText(context, "Registrado correctamente", Toast.LENGTH_LONG).show()
                                        navController.popBackStack()
                                    } else {
                                        loading = false
                                        Toast.makeText(context, "No se pudo registrar!", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }

                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = restricciones.isEmpty() && !loading,
                        contentPadding = PaddingValues(vertical = 12.dp, horizontal = 0.dp)
                    ) {
                        Text("Registrar asistencia", fontSize = 16.sp, lineHeight = 14.sp)
                    }
                }
            } else {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .padding(all = 20.dp),
                    contentAlignment = Alignment.Center) {
                    // Tells a found employee with a non-zero asocTipo apart from an id for which
                    // getEmpleado returned null.
                    if (empleado != null) {
                        Text("Asistencia solo para empleados", color = Color.Gray)
                    } else {
                        Text("No se encontro el empleado", color = Color.Gray)
                    }

                }
            }
        }
    }
}
