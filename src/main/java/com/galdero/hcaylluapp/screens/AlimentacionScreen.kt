/*
 * Shows a meal-check screen for one employee and lets the operator record a meal entry or a "racho
 * frio" entry for the current time. The top-level date helpers parse and format "yyyy-MM-dd
 * HH:mm:ss" or "HH:mm:ss" strings in the default locale and time zone; AlimentacionScreen itself
 * calls only agregarDias and restarDias. On first composition the screen loads the employee, bans,
 * meal schedules, entries and work schedule from DataStoreViewModel, and turns the checks into a
 * list of restriction messages. That list decides whether the observations field and the REGISTRAR
 * button are enabled. Either button builds a MarcacionDetail and sends it through
 * viewModel.insertMarcacion, and the screen leaves only when the callback reports success.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.galdero.hcaylluapp.components.EmpleadoInfo
import com.galdero.hcaylluapp.components.HorarioInfo
import com.galdero.hcaylluapp.components.MarcacionInfo
import com.galdero.hcaylluapp.components.RestriccionInfo
import com.galdero.hcaylluapp.core.Utilidades
import com.galdero.hcaylluapp.models.BaneoDetail
import com.galdero.hcaylluapp.models.EmpleadoDetail
import com.galdero.hcaylluapp.models.HorarioDetail
import com.galdero.hcaylluapp.models.MarcacionDetail
import com.galdero.hcaylluapp.models.ProgramacionDetail
import com.galdero.hcaylluapp.models.UserDetail
import com.galdero.hcaylluapp.viewmodels.DataStoreViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Three start/end pairs in "HH:mm:ss" form, with index 0 the start and index 1 the end, the same
 * shape that estaDentroDelRango2 takes as arrayHoras.
 */
val comidas = arrayOf(
    arrayOf<String>("04:30:00", "07:00:00"),
    arrayOf<String>("11:00:00", "15:00:00"),
    arrayOf<String>("17:00:00", "21:00:00"),
)

/**
 * Parses fecha with the full date-time pattern, shifts it by dias calendar days through
 * Calendar.add and formats it back in the same pattern, so month and year boundaries roll over. A
 * negative dias moves backwards. Text that does not match the pattern makes SimpleDateFormat.parse
 * throw ParseException.
 */
fun agregarDias(fecha: String, dias: Int): String {
    // Definir el formato de la fecha inicial
    val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    // Parsear la fecha proporcionada
    val fechaParseada: Date? = formato.parse(fecha)

    // Crear un objeto Calendar y configurar la fecha
    val calendario = Calendar.getInstance()
    calendario.time = fechaParseada!!

    // Agregar el número de días especificado
    calendario.add(Calendar.DAY_OF_YEAR, dias)

    // Formatear la fecha resultante
    return formato.format(calendario.time)
}

/**
 * Mirrors agregarDias but negates dias before Calendar.add, so restarDias(f, 1) gives the day
 * before f at the same clock time. The screen takes only the first 10 characters of the result.
 */
fun restarDias(fecha: String, dias: Int): String {
    // Definir el formato de la fecha inicial
    val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    // Parsear la fecha proporcionada
    val fechaParseada: Date? = formato.parse(fecha)

    // Crear un objeto Calendar y configurar la fecha
    val calendario = Calendar.getInstance()
    calendario.time = fechaParseada!!

    // Restar el número de días especificado
    calendario.add(Calendar.DAY_OF_YEAR, -dias)

    // Formatear la fecha resultante
    return formato.format(calendario.time)
}

/**
 * Returns true only when fechaInicio is exactly midnight at the start of tomorrow in the default
 * time zone.
 */
fun estaInicio(fechaInicio: String): Boolean {
    val formato = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val fecha: Date? = formato.parse(fechaInicio)

    // Obtener la fecha actual más 1 día
    val hoy = Calendar.getInstance()
    // Moving one day ahead and then zeroing the hour, minute, second and millisecond fields gives
    // tomorrow at 00:00:00.000.
    hoy.add(Calendar.DAY_OF_YEAR, 1)
    hoy.set(Calendar.HOUR_OF_DAY, 0)
    hoy.set(Calendar.MINUTE, 0)
    hoy.set(Calendar.SECOND, 0)
    hoy.set(Calendar.MILLISECOND, 0)

    // Date equality compares epoch milliseconds, so any start time other than 00:00:00 tomorrow,
    // even one second off, gives false.
    return hoy.time == fecha
}

/**
 * Returns the id of the schedule whose hours contain the current time of day, or 0 when none does.
 */
fun estaDentroDelRango(listaHoras: List<HorarioDetail>): Int {
    val formato = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    var id = 0
    // Formatting the current time to "HH:mm:ss" and parsing it back drops the date part. The
    // result then lies on the same epoch day as the parsed horaInicio and horaFin values, so the
    // comparison is by clock time alone.
    val currentTime = formato.parse(formato.format(Calendar.getInstance().time))!!
    for (item in listaHoras){
        val rangoInicio = formato.parse(item.horaInicio)!!
        val rangoFin = formato.parse(item.horaFin)!!
        // Both bounds are strict: at 11:00:00 a range of 11:00:00 to 15:00:00 does not match,
        // while 12:30:00 does. When several ranges match, the later item in the list overwrites
        // id. A range whose end is earlier than its start matches nothing.
        if (currentTime.after(rangoInicio) && currentTime.before(rangoFin)) {
            id = item.id
        }
    }
    return id
}

/**
 * Checks whether the clock time of diaMarcacion lies strictly between arrayHoras[0] and
 * arrayHoras[1]. Only the time of day is compared, so the date in diaMarcacion has no effect.
 */
fun estaDentroDelRango2(diaMarcacion:String, arrayHoras: Array<String>): Boolean {
    val formatoFecha = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    val formatoHora = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // Convertir diaMarcacion a Date y obtener la hora en formato HH:mm:ss
    val fechaMarcacion = formatoFecha.parse(diaMarcacion) ?: return false
    // Formatting the parsed date-time with the hour-only pattern keeps just the clock time, for
    // example "12:30:00", before it is parsed again for the comparison.
    val horaMarcacionStr = formatoHora.format(fechaMarcacion)

    // Convertir las horas de inicio y fin a Date
    val horaInicio = formatoHora.parse(arrayHoras.getOrNull(0) ?: return false) ?: return false
    // getOrNull makes an array with fewer than two entries return false instead of throwing.
    val horaFin = formatoHora.parse(arrayHoras.getOrNull(1) ?: return false) ?: return false

    // Convertir la hora de marcación a Date
    val horaMarcacion = formatoHora.parse(horaMarcacionStr) ?: return false

    // Verificar si la hora de marcación está dentro del rango
    return horaMarcacion.after(horaInicio) && horaMarcacion.before(horaFin)
}

/**
 * Renders the meal-registration screen for the employee with the given id. Checks run once in a
 * LaunchedEffect and write into the remembered states below. The UI then recomposes from those
 * states: it shows a spinner while loading, the employee details, the entries list and the
 * restriction messages, and enables the two record buttons from the results.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlimentacionScreen(
    navController: NavHostController,
    viewModel: DataStoreViewModel,
    id: Int,
) {
    val contexto = LocalContext.current
    // Starts true so the spinner shows before the effect runs. It is also set back to true while
    // an insert is in flight, which disables both buttons.
    var loading by remember { mutableStateOf(true) }
    var observaciones by remember { mutableStateOf("") }
    // The meal schedule matched during loading. REGISTRAR sends its id, and sends 0 when nothing
    // matched, as happens on the asocTipo 2 path.
    var horarioEncontrado by remember { mutableStateOf<HorarioDetail?>(null) }
    // Set to true only on paths where turno is 2 and today has no entry with horarioId 0. It stays
    // false otherwise.
    var rachoFrioEnabled by remember { mutableStateOf(false) }

    var empleado by remember { mutableStateOf<EmpleadoDetail?>(null) }
    var programacion by remember { mutableStateOf<ProgramacionDetail?>(null) }
    var marcaciones by remember { mutableStateOf<List<MarcacionDetail>>(emptyList()) }
    var baneos by remember { mutableStateOf<List<BaneoDetail>>(emptyList()) }
    // Collected from the view model flow with null as the initial value. Until it emits, taps on
    // either button do nothing because of the userDetail null guard.
    val userDetail: UserDetail? by viewModel.userDetail.collectAsState(null)
    // Each `+=` builds a new list and assigns it, which changes the state and triggers
    // recomposition. An empty list is the condition for enabling REGISTRAR and the observations
    // field.
    var restricciones by remember { mutableStateOf<List<String>>(emptyList()) }
    var horarios by remember { mutableStateOf<List<HorarioDetail>>(emptyList()) }

    // The Unit key runs this block once while the screen stays in composition. The view model
    // calls run one after another, so horarios and marcaciones are set before the checks that read
    // them.
    LaunchedEffect(Unit) {
        loading = true

        // A null employee skips every other check and adds only the "No se encontró el empleado"
        // message. bans and meal schedules are still fetched.
        empleado = viewModel.getEmpleado(id)
        baneos = viewModel.getBaneos(id)
        horarios = viewModel.getHorariosComida()
        if(empleado!=null) {
            marcaciones = viewModel.getMarcaciones(id)
            // For asocTipo 2 only the day's schedule and its services are checked. No meal
            // schedule is matched here, so horarioEncontrado stays null and REGISTRAR records
            // horarioId 0.
            if(empleado!!.asocTipo == 2){

                programacion = viewModel.getProgramacion(id, 0,0)
                if(programacion != null){
                    // A restriction is added when Utilidades.containsNumber returns false for the
                    // value 2 in programacion.servicios.
                    if (!Utilidades.containsNumber(programacion!!.servicios, 2)){
                        restricciones += "Su programación no incluye el servicio de alimentos"
                    }
                } else {
                    restricciones += "No tiene programación para el presente día"
                }
            } else {
                // The other association types need a schedule for today, a matched meal schedule
                // and no earlier entry for that meal today. If there is no schedule for today,
                // they fall back to a second schedule query and day-boundary rules.
                programacion = viewModel.getProgramacion(id, 0,0)
                val ahora = Calendar.getInstance()
                val fechaFormatoISO = "yyyy-MM-dd HH:mm:ss"
                val sdf = SimpleDateFormat(fechaFormatoISO, Locale.getDefault())
                // The first 10 characters of "yyyy-MM-dd HH:mm:ss" are the "yyyy-MM-dd" date,
                // which is compared against the same prefix of each entry's fecha.
                val diaActual = sdf.format(ahora.time).substring(0, 10)
                if(programacion != null) {
                    // horarioEncontrado takes this result even when it is null, so REGISTRAR's
                    // horarioId always matches the meal checked here.
                    val horario = Utilidades.obtenerHorario(horarios)

                    horarioEncontrado = horario
                    if (horario != null) {
                        // Verificar que no tenga un registro en este horario el día de hoy
                        var existeMarcacion = false
                        // An entry counts as a duplicate only when both its date prefix and its
                        // horarioId match. The same meal recorded yesterday is not a duplicate.
                        marcaciones.forEach { item ->
                            val diaMarcacion = item.fecha.substring(0, 10)
                            if (diaMarcacion == diaActual) {
                                if(item.horarioId == horario.id) existeMarcacion = true
                            }
                        }
                        if (existeMarcacion)  {
                            restricciones += "Ya tiene un registro en este horario"
                        }
                        // The racho frio check depends only on turno and today's horarioId 0
                        // entries, and it runs even when a duplicate restriction was just added.
                        val turno = viewModel.getEmpleadoTurno(empleado!!, programacion!!)
                        // Verificar que sea del turno noche (id: 2)
                        if (turno == 2) {
                            // Verificar que no tenga racho frio en el presente día (horarioId 0)
                            rachoFrioEnabled = marcaciones.none { item ->
                                item.fecha.substring(0, 10) == diaActual && item.horarioId == 0
                            }
                        }
                    } else {
                        restricciones += "Fuera de horario"
                    }
                } else {
                    // This second query runs only when the (id, 0, 0) query returned null. Its
                    // result is checked against the day before the schedule's start and the day
                    // after its end.
                    programacion = viewModel.getProgramacion(id, 1,-1)
                    if( programacion != null ){
                        // Día anterior al inicio y día posterior al fin de la programación
                        val parseInicio = restarDias(programacion!!.fechaInicio, 1).substring(0, 10)
                        val parseFin = agregarDias(programacion!!.fechaFin, 1).substring(0, 10)

                        val turno = viewModel.getEmpleadoTurno(empleado!!, programacion!!)

                        // On the day before the schedule starts, only the meal schedule with id 7
                        // is accepted. Any other match, or no match, adds "Fuera de horario".
                        if (diaActual == parseInicio) {
                            // Verificar que inicie con horario de cena (id: 7)
                            val horario = Utilidades.obtenerHorario(horarios)
                            horarioEncontrado = horario
                            if (horario != null) {
                                // Inside this branch the duplicate check and the racho frio rule
                                // work as on the normal scheduled day.
                                if (horario.id == 7) {
                                    // Verificar que no tenga un registro en este horario el día de hoy
                                    var existeMarcacion = false
                                    marcaciones.forEach { item ->
                                        val diaMarcacion = item.fecha.substring(0, 10)
                                        if (diaMarcacion == diaActual) {
                                            if (item.horarioId == horario.id) existeMarcacion = true
                                        }
                                    }
                                    if (existeMarcacion) {
                                        restricciones += "Ya tiene un registro en este horario"
                                    }
                                    // Verificar que sea del turno noche (id: 2)
                                    if (turno == 2) {
                                        // Verificar que no tenga racho frio en el presente día (horarioId 0)
                                        rachoFrioEnabled = marcaciones.none { item ->
                                            item.fecha.substring(0, 10) == diaActual && item.horarioId == 0
                                        }
                                    }
                                } else {
                                    restricciones += "Fuera de horario"
                                }
                            } else {
                                restricciones += "Fuera de horario"
                            }
                        } else if (diaActual == parseFin && turno == 2) {
                            // Verificar que el horario sea desayuno (id: 5)
                            val horario = Utilidades.obtenerHorario(horarios)
                            horarioEncontrado = horario
                            if (horario != null) {
                                // The day after the schedule ends is accepted only when turno is
                                // 2, and then only for the meal schedule with id 5. No racho frio
                                // check runs on this day, so that button stays disabled.
                                if (horario.id == 5) {
                                    // Verificar que no tenga un registro en este horario el día de hoy
                                    var existeMarcacion = false
                                    marcaciones.forEach { item ->
                                        val diaMarcacion = item.fecha.substring(0, 10)
                                        if (diaMarcacion == diaActual) {
                                            if (item.horarioId == horario.id) existeMarcacion = true
                                        }
                                    }
                                    if (existeMarcacion) {
                                        restricciones += "Ya tiene un registro en este horario"
                                    }
                                } else {
                                    restricciones += "Fuera de horario"
                                }
                            } else {
                                restricciones += "Fuera de horario"
                            }
                        } else {
                            // Reached when today is neither boundary day, or when it is the day
                            // after the end but turno is not 2.
                            restricciones += "No tiene programación para el presente día - secundario"
                        }
                    } else {
                        restricciones += "No tiene programación para el presente día - general"
                    }
                }
            }
            // The ban check runs after every schedule branch, so an active ban adds its message
            // next to any others.
            if(baneos.isNotEmpty()) {
                restricciones += "Presenta una restricción activa: consultar administrador"
            }
        } else {
            restricciones += "No se encontró el empleado"
        }
        // Cleared only after all restriction messages are added, so the buttons never enable on a
        // partly built list.
        loading = false
    }

    // The top bar's back icon pops this screen without saving. The body scrolls vertically because
    // the lists have no fixed length.
    Scaffold (
        modifier = Modifier
            .fillMaxSize(),
        topBar = {
            TopAppBar(
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    navigationIconContentColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.primary,
                    actionIconContentColor = MaterialTheme.colorScheme.primary,
                ),
                title = {
                    Text(
                        "",
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = { navController.popBackStack() }
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Regresar",
                        )
                    }
                },
                actions = {
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement= Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This sits above the content rather than replacing it, so the content below stays in
            // place while an insert is in flight.
            if (loading) {
                Box(
                    modifier = Modifier
                        .padding(vertical = 20.dp)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        CircularProgressIndicator(modifier = Modifier.width(30.dp))
                        Text(
                            "Cargando...",
                            fontSize = 16.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
            }
            // Everything down to the REGISTRAR button is drawn only after the employee has loaded.
            if (empleado != null) {
                EmpleadoInfo(empleado = empleado!!, programacion = programacion)
                HorarioInfo(horarios = horarios)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.End
                ) {
                    // The enabled state depends only on rachoFrioEnabled and loading, not on
                    // restricciones, so a duplicate meal entry or a ban message does not disable
                    // this button.
                    Button(
                        onClick = {
                            if (empleado != null && programacion != null && userDetail != null) {
                                // Setting loading first disables both buttons until the callback
                                // runs, which blocks double submissions.
                                loading = true
                                val fechaFormatoISO = "yyyy-MM-dd HH:mm:ss"
                                val sdf = SimpleDateFormat(fechaFormatoISO, Locale.getDefault())
                                val ahora = Calendar.getInstance()
                                val fechaActual = sdf.format(ahora.time)
                                // Null name parts are dropped before joining, so a missing middle
                                // part gives "X Z" rather than "X null Z".
                                val nombres = listOf(
                                    empleado!!.nombre,
                                    empleado!!.apaterno,
                                    empleado!!.amaterno
                                ).filterNotNull().joinToString(" ")
                                // A null apodo is sent as an empty userSiglas.
                                val apodo =
                                    if (userDetail!!.apodo != null) userDetail!!.apodo!! else ""
                                // horarioId 0 marks the entry as racho frio. On the next load, the
                                // horarioId 0 check reads that entry and keeps this button
                                // disabled for the rest of the day.
                                val detail = MarcacionDetail(
                                    empleadoId = empleado!!.id,
                                    empleadoNombre = nombres,
                                    empleadoProgramacionId = programacion!!.id,
                                    asocTipo = empleado!!.asocTipo,
                                    servicioTipoId = userDetail!!.orgServicioId,
                                    proveedorId = userDetail!!.orgId,
                                    sedeId = userDetail!!.sedeId,
                                    fecha = fechaActual,
                                    horarioId = 0,
                                    observaciones = observaciones,
                                    userId = userDetail!!.id,
                                    userSiglas = apodo,
                                    estado = 1
                                )
                                // On success loading stays on, so neither button takes another
                                // tap while the screen leaves; on failure it is reset.
                                viewModel.insertMarcacion(detail) { result ->
                                    // Manejar el resultado aquí
                                    if (result) {
                                        // La inserción tuvo éxito
                                        Toast.makeText(
                                            contexto, "Registrado correctamente",
                                            Toast.LENGTH_LONG
                                        ).show()
                                        // Leaving the screen discards its remembered state.
                                        // Returning runs the effect again from scratch.
                                        navController.popBackStack()
                                    } else {
                                        // Re-enables the buttons, with their earlier conditions,
                                        // so the user can retry.
                                        loading = false
                                        Toast.makeText(
                                            contexto,
                                            "No se pudo registrar!",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }
                        },
                        enabled = rachoFrioEnabled && !loading
                    ) {
                        Text(
                            "RACHO FRIO"
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "REGISTROS"
                    )
                }
                // Entries are shown in the order the view model returned them, including those
                // from earlier days.
                if (marcaciones.isNotEmpty()){
                    marcaciones.forEach { marcacion ->
                        MarcacionInfo(marcacion, false)
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "No se encontraron registros",
                            color = Color.Gray
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "RESTRICCIONES"
                    )
                }
                // Each message from the loading checks is shown. An empty list shows a placeholder
                // and enables the controls below.
                if (restricciones.isNotEmpty()){
                    restricciones.forEach { item ->
                        RestriccionInfo(restriccion = item)
                    }
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "No se encontraron restricciones",
                            color = Color.Gray
                        )
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 15.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        "OBSERVACIONES"
                    )
                }
                // Typing is blocked while any restriction exists. The typed text goes into the
                // observaciones field of both record types.
                TextField(
                    value = observaciones,
                    onValueChange = { observaciones = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, end = 20.dp, bottom = 15.dp),
                    enabled = restricciones.isEmpty(),
                    singleLine=true
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 15.dp, vertical = 15.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // This is enabled only when loading is over and no restriction was found. It
                    // records the meal schedule matched during loading, or 0 if none was found.
                    Button(
                        onClick = {
                            if (empleado != null && programacion != null && userDetail != null) {
                                // The guard also needs programacion, so with no schedule loaded
                                // the tap does nothing, even if the button were enabled.
                                loading = true
                                val fechaFormatoISO = "yyyy-MM-dd HH:mm:ss"
                                val sdf = SimpleDateFormat(fechaFormatoISO, Locale.getDefault())
                                val ahora = Calendar.getInstance()
                                val fechaActual = sdf.format(ahora.time)
                                val nombres = listOf(empleado!!.nombre, empleado!!.apaterno, empleado!!.amaterno).filterNotNull().joinToString(" ")
                                val apodo = if (userDetail!!.apodo != null) userDetail!!.apodo!! else ""
                                val detail = MarcacionDetail(
                                    empleadoId = empleado!!.id,
                                    empleadoNombre = nombres,
                                    empleadoProgramacionId = programacion!!.id,
                                    asocTipo = empleado!!.asocTipo,
                                    servicioTipoId = userDetail!!.orgServicioId,
                                    proveedorId = userDetail!!.orgId,
                                    sedeId = userDetail!!.sedeId,
                                    fecha = fechaActual,
                                    horarioId = horarioEncontrado?.id ?: 0,
                                    observaciones = observaciones,
                                    userId = userDetail!!.id,
                                    userSiglas = apodo,
                                    estado = 1
                                )
                                // loading is reset on failure only, and the screen stays open
                                // so the user can retry. On success it leaves.
                                viewModel.insertMarcacion(detail) { result ->
                                    // Manejar el resultado aquí
                                    if (result) {
                                        // La inserción tuvo éxito
                                        Toast.makeText(contexto, "Registrado correctamente", Toast.LENGTH_LONG).show()
                                        // As with racho frio, a successful insert closes the
                                        // screen, and on the next visit the duplicate check blocks
                                        // this meal.
                                        navController.popBackStack()
                                    } else {
                                        loading = false
                                        Toast.makeText(contexto, "No se pudo registrar!", Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth(),
                        enabled = restricciones.isEmpty() && !loading,
                        contentPadding = PaddingValues(vertical = 12.dp),
                    ) {
                        Text(
                            "REGISTRAR"
                        )
                    }
                }
            } else {
                // Shown whenever empleado is null, which includes the time before the effect has
                // loaded it.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "No se encontro el empleado",
                        color = Color.Gray,
                    )
                }
            }
        }
    }
}
