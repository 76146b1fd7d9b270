/*
 * Reads and writes an SQLite database file that must already exist at the app's database path
 * under dbName, since onCreate and onUpgrade create nothing. Every query method opens its own
 * connection through getDatabase, runs one statement, copies the rows into model objects, then
 * closes the cursor and the connection. Callers hold no cursor or open handle afterwards. Employee
 * lookups go from codigo to id with checkEmpleado and then from id to details, bans, programación
 * and turno. Marcaciones are stored with sync = 0, read back as pending with
 * getMarcacionesToInsert, and switched to sync = 1 by clearMarcacionesToInsert with the ids that
 * were read.
 */
package com.galdero.hcaylluapp.core.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.galdero.hcaylluapp.models.BaneoDetail
import com.galdero.hcaylluapp.models.EmpleadoDetail
import com.galdero.hcaylluapp.models.HorarioDetail
import com.galdero.hcaylluapp.models.MarcacionDetail
import com.galdero.hcaylluapp.models.ProgramacionDetail
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The helper is registered with version 1 and no cursor factory. None of the methods below call
 * getReadableDatabase or getWritableDatabase, so the helper's own open, create and upgrade path is
 * not taken from here.
 */
class DatabaseHelper(
    private val context: Context,
    private val dbName: String
) : SQLiteOpenHelper(context, dbName, null, 1) {

    /**
     * Left empty, so a database created through the helper's managed open path would have no
     * tables, and every query below would fail on it.
     */
    override fun onCreate(db: SQLiteDatabase) {
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Opens the file directly by absolute path with OPEN_READWRITE and without
     * CREATE_IF_NECESSARY, so a missing file raises SQLiteException instead of creating an empty
     * database. Each call returns a new connection that the caller must close.
     */
    fun getDatabase(): SQLiteDatabase {
        val dbFile = context.getDatabasePath(dbName)
        return SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READWRITE)
    }

    /**
     * Removes only the main file at the resolved path; no exception is raised if the file is
     * absent or the delete fails. A connection opened earlier through getDatabase keeps its own
     * handle.
     */
    fun deleteDatabase() {
        val dbFile = context.getDatabasePath(dbName)
        if (dbFile.exists()) {
            dbFile.delete()
        }
    }

    /**
     * True only when the version table has a row and its servicio equals the argument. An empty
     * table gives false, the same result as a mismatch.
     */
    fun getCheckServicio(servicio: Int): Boolean {
        val db = getDatabase()
        val cursor = db.rawQuery("SELECT servicio FROM version LIMIT 1", null)
        var isValid = false
        if (cursor.moveToFirst()) {
            val localServicio = cursor.getInt(0)
            isValid = localServicio == servicio
        }
        cursor.close()
        db.close()
        return isValid
    }

    /**
     * Returns "-" when the version table has no rows; otherwise it returns the first row's app
     * value as stored.
     */
    fun getApp(): String {
        val db = getDatabase()
        val cursor = db.rawQuery("SELECT app FROM version LIMIT 1", null)
        var appNombre = "-"
        if (cursor.moveToFirst()) {
            appNombre = cursor.getString(0)
        }
        cursor.close()
        db.close()
        return appNombre
    }

    /**
     * Returns 0 when no empleado has this codigo, so callers treat 0 as "not found". If several
     * rows share the codigo, the query has no ORDER BY, so which id comes back is not fixed.
     */
    fun checkEmpleado(codigo: String): Int {
        val db = getDatabase()
        val cursor = db.rawQuery("SELECT id FROM empleados WHERE codigo = ?", arrayOf(codigo))
        var empleadoId = 0
        if (cursor.moveToFirst()) {
            empleadoId = cursor.getInt(0)
        }
        cursor.close()
        db.close()
        return empleadoId
    }

    /**
     * Returns null when the id has no row. getColumnIndexOrThrow throws IllegalArgumentException
     * if any of the named columns is missing from the table.
     */
    fun getEmpleado(id: Int): EmpleadoDetail? {
        val db = getDatabase()
        val cursor = db.rawQuery("SELECT * FROM empleados WHERE id = ?", arrayOf(id.toString()))
        var empleado: EmpleadoDetail? = null
        if (cursor.moveToFirst()) {
            empleado = EmpleadoDetail(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                codigo = cursor.getString(cursor.getColumnIndexOrThrow("codigo")),
                asocTipo = cursor.getInt(cursor.getColumnIndexOrThrow("asoc_tipo")),
                nroDocumento = cursor.getString(cursor.getColumnIndexOrThrow("nro_documento")),
                nombre = cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                apaterno = cursor.getString(cursor.getColumnIndexOrThrow("apaterno")),
                amaterno = cursor.getString(cursor.getColumnIndexOrThrow("amaterno")),
                identidadDocumento = cursor.getString(cursor.getColumnIndexOrThrow("identidad_documento")),
                area = cursor.getString(cursor.getColumnIndexOrThrow("area")),
                categoria = cursor.getString(cursor.getColumnIndexOrThrow("categoria")),
                cargo = cursor.getString(cursor.getColumnIndexOrThrow("cargo")),
                turnoId = cursor.getInt(cursor.getColumnIndexOrThrow("turno_id")),
                turno = cursor.getString(cursor.getColumnIndexOrThrow("turno")),
                guardia = cursor.getString(cursor.getColumnIndexOrThrow("guardia")),
                hospedajeId = cursor.getInt(cursor.getColumnIndexOrThrow("hospedaje_id")),
                hospedajeText = cursor.getString(cursor.getColumnIndexOrThrow("hospedaje_text"))
            )
        }
        cursor.close()
        db.close()
        return empleado
    }

    /**
     * Both date parameters are the current moment, so a ban matches when its start day is today or
     * earlier and its end day is today or later. date() compares calendar days only. The added
     * 23:59:59 changes the day only when fecha_fin has a time after midnight: an end at 08:00 on
     * day D is then treated as ending on day D+1.
     */
    fun getBaneos(id: Int): List<BaneoDetail> {
        val calendario = Calendar.getInstance()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val fechaStr = format.format(calendario.time)
        
        val db = getDatabase()
        // Bound parameters keep the employee id and timestamp out of the SQL text.
        val query = "SELECT * FROM baneos WHERE empleado_id = ? AND date(fecha_inicio) <= date(?) AND date(fecha_fin, '+23 hours', '+59 minutes', '+59 seconds') >= date(?)"
        val cursor = db.rawQuery(query, arrayOf(id.toString(), fechaStr, fechaStr))
        
        val list = mutableListOf<BaneoDetail>()
        while (cursor.moveToNext()) {
            list.add(
                BaneoDetail(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    empleadoId = cursor.getInt(cursor.getColumnIndexOrThrow("empleado_id")),
                    fechaInicio = cursor.getString(cursor.getColumnIndexOrThrow("fecha_inicio")),
                    fechaFin = cursor.getString(cursor.getColumnIndexOrThrow("fecha_fin")),
                    observaciones = cursor.getString(cursor.getColumnIndexOrThrow("observaciones"))
                )
            )
        }
        cursor.close()
        db.close()
        return list
    }

    /**
     * Uses the same sync = 0 filter as getMarcacionesToInsert. The two run on separate
     * connections, so a row inserted between the calls makes the count and the list differ.
     */
    fun getMarcacionesCountToInsert(): Int {
        val db = getDatabase()
        val cursor = db.rawQuery("SELECT COUNT(id) FROM marcaciones WHERE sync = 0", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        db.close()
        return count
    }

    /**
     * Maps every column of each pending row, including the fields that getMarcaciones skips, so
     * the list carries the full record for each marcación.
     */
    fun getMarcacionesToInsert(): List<MarcacionDetail> {
        val db = getDatabase()
        val cursor = db.rawQuery("SELECT * FROM marcaciones WHERE sync = 0", null)
        
        val marcaciones = mutableListOf<MarcacionDetail>()
        while (cursor.moveToNext()) {
            marcaciones.add(
                MarcacionDetail(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    empleadoId = cursor.getInt(cursor.getColumnIndexOrThrow("empleado_id")),
                    empleadoNombre = cursor.getString(cursor.getColumnIndexOrThrow("empleado_nombre")),
                    empleadoProgramacionId = cursor.getInt(cursor.getColumnIndexOrThrow("empleado_programacion_id")),
                    asocTipo = cursor.getInt(cursor.getColumnIndexOrThrow("asoc_tipo")),
                    servicioTipoId = cursor.getInt(cursor.getColumnIndexOrThrow("servicio_tipo_id")),
                    proveedorId = cursor.getInt(cursor.getColumnIndexOrThrow("proveedor_id")),
                    sedeId = cursor.getInt(cursor.getColumnIndexOrThrow("sede_id")),
                    fecha = cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                    valorReferencia = cursor.getDouble(cursor.getColumnIndexOrThrow("valor_referencial")),
                    horarioId = cursor.getInt(cursor.getColumnIndexOrThrow("horario_id")),
                    observaciones = cursor.getString(cursor.getColumnIndexOrThrow("observaciones")),
                    imagenReferencial = cursor.getString(cursor.getColumnIndexOrThrow("imagen_referencial")),
                    userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id")),
                    userSiglas = cursor.getString(cursor.getColumnIndexOrThrow("user_siglas")),
                    estado = cursor.getInt(cursor.getColumnIndexOrThrow("estado")),
                    sync = cursor.getInt(cursor.getColumnIndexOrThrow("sync"))
                )
            )
        }
        cursor.close()
        db.close()
        return marcaciones
    }

    /**
     * An empty ids list still opens and commits an empty transaction. An id with no row updates
     * nothing and raises no error.
     */
    fun clearMarcacionesToInsert(ids: List<Int>) {
        val db = getDatabase()
        // Marks only the rows that were uploaded, in one transaction; a row inserted after they
        // were read stays pending for the next sync.
        db.beginTransaction()
        ids.forEach { db.execSQL("UPDATE marcaciones SET sync = 1 WHERE id = ?", arrayOf(it)) }
        db.setTransactionSuccessful()
        db.endTransaction()
        db.close()
    }

    /**
     * Shifts today by inicioOverlap days for the fecha_inicio check and by finOverlap days for the
     * fecha_fin check. For example, inicioOverlap = 1 and finOverlap = -1 match a programación
     * that starts by tomorrow and ends no earlier than yesterday. A value of 0 leaves that side at
     * today.
     */
    fun getProgramacion(id: Int, inicioOverlap: Int, finOverlap: Int): ProgramacionDetail? {
        val calendarioInicio = Calendar.getInstance()
        val calendarioFin = Calendar.getInstance()
        
        if (inicioOverlap != 0) calendarioInicio.add(Calendar.DAY_OF_YEAR, inicioOverlap)
        if (finOverlap != 0) calendarioFin.add(Calendar.DAY_OF_YEAR, finOverlap)
        
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val fechaInicioStr = format.format(calendarioInicio.time)
        val fechaFinStr = format.format(calendarioFin.time)

        val db = getDatabase()
        // Only the first matching row is read. Without ORDER BY, the row returned when periods
        // overlap is not fixed.
        val query = "SELECT * FROM programaciones WHERE empleado_id = ? AND date(fecha_inicio) <= date(?) AND date(fecha_fin, '+23 hours', '+59 minutes', '+59 seconds') >= date(?)"
        val cursor = db.rawQuery(query, arrayOf(id.toString(), fechaInicioStr, fechaFinStr))
        
        var programacion: ProgramacionDetail? = null
        if (cursor.moveToFirst()) {
            programacion = ProgramacionDetail(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                empleadoId = cursor.getInt(cursor.getColumnIndexOrThrow("empleado_id")),
                fechaInicio = cursor.getString(cursor.getColumnIndexOrThrow("fecha_inicio")),
                fechaFin = cursor.getString(cursor.getColumnIndexOrThrow("fecha_fin")),
                servicios = cursor.getString(cursor.getColumnIndexOrThrow("servicios"))
            )
        }
        cursor.close()
        db.close()
        return programacion
    }

    /**
     * Covers a window from two months back at 00:00:00 to two months ahead at 23:59:59. The second
     * add is +4 because it starts from the already shifted calendar. Month arithmetic clamps to
     * the last valid day, so starting on a 31st can move the window's edges.
     */
    fun getMarcaciones(id: Int): List<MarcacionDetail> {
        val calendario = Calendar.getInstance()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        calendario.add(Calendar.MONTH, -2)
        calendario.set(Calendar.HOUR_OF_DAY, 0)
        calendario.set(Calendar.MINUTE, 0)
        calendario.set(Calendar.SECOND, 0)
        val inicioStr = format.format(calendario.time)
        
        // Net offset from today is +2 months.
        calendario.add(Calendar.MONTH, 4)
        calendario.set(Calendar.HOUR_OF_DAY, 23)
        calendario.set(Calendar.MINUTE, 59)
        calendario.set(Calendar.SECOND, 59)
        val finStr = format.format(calendario.time)

        val db = getDatabase()
        // Only the day part of fecha is compared, so the times built above do not narrow the range
        // within a day.
        val query = "SELECT * FROM marcaciones WHERE empleado_id = ? AND date(fecha) >= date(?) AND date(fecha) <= date(?)"
        val cursor = db.rawQuery(query, arrayOf(id.toString(), inicioStr, finStr))
        
        val marcaciones = mutableListOf<MarcacionDetail>()
        while (cursor.moveToNext()) {
            marcaciones.add(
                MarcacionDetail(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    empleadoId = cursor.getInt(cursor.getColumnIndexOrThrow("empleado_id")),
                    empleadoNombre = cursor.getString(cursor.getColumnIndexOrThrow("empleado_nombre")),
                    fecha = cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                    horarioId = cursor.getInt(cursor.getColumnIndexOrThrow("horario_id")),
                    observaciones = cursor.getString(cursor.getColumnIndexOrThrow("observaciones")),
                    userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id")),
                    userSiglas = cursor.getString(cursor.getColumnIndexOrThrow("user_siglas")),
                    estado = cursor.getInt(cursor.getColumnIndexOrThrow("estado")),
                    sync = cursor.getInt(cursor.getColumnIndexOrThrow("sync"))
                )
            )
        }
        cursor.close()
        db.close()
        return marcaciones
    }

    /**
     * Returns today's marcaciones recorded by this user for one service type and site. Any
     * exception, including a missing file or column, is printed and turned into an empty list, so
     * callers cannot tell a failure from a day with no rows.
     */
    fun getMarcacionesHoy(userId: Int, servicioTipoId: Int, sedeId: Int): List<MarcacionDetail> {
        try {
            val calendario = Calendar.getInstance()
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val fecha = format.format(calendario.time)


            val db = getDatabase()
            // DESC sorts by the stored fecha value. For text in the same yyyy-MM-dd HH:mm:ss form,
            // that puts the newest record first.
            val query = "SELECT * FROM marcaciones WHERE servicio_tipo_id = ? AND sede_id = ? AND user_id = ? AND date(fecha) = date(?) ORDER BY fecha DESC"
            val cursor = db.rawQuery(query, arrayOf(servicioTipoId.toString(), sedeId.toString(), userId.toString(), fecha))

            val marcaciones = mutableListOf<MarcacionDetail>()
            while (cursor.moveToNext()) {
                marcaciones.add(
                    MarcacionDetail(
                        id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                        empleadoId = cursor.getInt(cursor.getColumnIndexOrThrow("empleado_id")),
                        empleadoNombre = cursor.getString(cursor.getColumnIndexOrThrow("empleado_nombre")),
                        asocTipo = cursor.getInt(cursor.getColumnIndexOrThrow("asoc_tipo")),
                        servicioTipoId = cursor.getInt(cursor.getColumnIndexOrThrow("servicio_tipo_id")),
                        fecha = cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                        observaciones = cursor.getString(cursor.getColumnIndexOrThrow("observaciones")),
                        valorReferencia = cursor.getDouble(cursor.getColumnIndexOrThrow("valor_referencial")),
                        imagenReferencial = cursor.getString(cursor.getColumnIndexOrThrow("imagen_referencial")),
                        horarioId = cursor.getInt(cursor.getColumnIndexOrThrow("horario_id")),
                        userId = cursor.getInt(cursor.getColumnIndexOrThrow("user_id")),
                        userSiglas = cursor.getString(cursor.getColumnIndexOrThrow("user_siglas")),
                        estado = cursor.getInt(cursor.getColumnIndexOrThrow("estado")),
                        sync = cursor.getInt(cursor.getColumnIndexOrThrow("sync"))
                    )
                )
            }
            cursor.close()
            db.close()
            return marcaciones
        } catch (e: Exception) {
            e.printStackTrace()
            return emptyList()
        }
    }

    /**
     * No id is put, so the table's column definition decides the new row's id.
     * SQLiteDatabase.insert returns that row id, or -1 if the insert fails.
     */
    fun insertMarcacion(marcacion: MarcacionDetail): Long {
        val db = getDatabase()
        val values = ContentValues().apply {
            put("empleado_id", marcacion.empleadoId)
            put("empleado_nombre", marcacion.empleadoNombre)
            put("empleado_programacion_id", marcacion.empleadoProgramacionId)
            put("asoc_tipo", marcacion.asocTipo)
            put("servicio_tipo_id", marcacion.servicioTipoId)
            put("proveedor_id", marcacion.proveedorId)
            put("sede_id", marcacion.sedeId)
            put("fecha", marcacion.fecha)
            put("valor_referencial", marcacion.valorReferencia)
            put("horario_id", marcacion.horarioId)
            put("observaciones", marcacion.observaciones)
            put("imagen_referencial", marcacion.imagenReferencial)
            put("user_id", marcacion.userId)
            put("user_siglas", marcacion.userSiglas)
            put("estado", marcacion.estado)
            // Forced to 0 whatever marcacion.sync holds, so every new row is picked up by
            // getMarcacionesToInsert until clearMarcacionesToInsert marks it.
            put("sync", 0)
        }
        val nuevoId = db.insert("marcaciones", null, values)


        db.close()
        return nuevoId
    }

    /**
     * Matches on servicio_tipo_id alone, so horarios of every turno for that service are returned.
     */
    fun getHorariosServicio(servicioTipoId: Int): List<HorarioDetail> {
        val db = getDatabase()
        val cursor = db.rawQuery("SELECT * FROM horarios WHERE servicio_tipo_id = ?", arrayOf(servicioTipoId.toString()))

        val list = mutableListOf<HorarioDetail>()
        while (cursor.moveToNext()) {
            list.add(
                HorarioDetail(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    servicioTipoId = cursor.getInt(cursor.getColumnIndexOrThrow("servicio_tipo_id")),
                    turnoId = cursor.getInt(cursor.getColumnIndexOrThrow("turno_id")),
                    nombre = cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                    abreviatura = cursor.getString(cursor.getColumnIndexOrThrow("abreviatura")),
                    horaInicio = cursor.getString(cursor.getColumnIndexOrThrow("hora_inicio")),
                    horaFin = cursor.getString(cursor.getColumnIndexOrThrow("hora_fin"))
                )
            )
        }
        cursor.close()
        db.close()
        return list
    }

    /**
     * Limited to rows whose servicio_tipo_id is 0, so horarios tied to a specific service type are
     * left out even when they share the turno.
     */
    fun getHorariosTurno(turnoId: Int): List<HorarioDetail> {
        val db = getDatabase()
        val cursor = db.rawQuery("SELECT * FROM horarios WHERE turno_id = ? AND servicio_tipo_id = 0", arrayOf(turnoId.toString()))

        val list = mutableListOf<HorarioDetail>()
        while (cursor.moveToNext()) {
            list.add(
                HorarioDetail(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    servicioTipoId = cursor.getInt(cursor.getColumnIndexOrThrow("servicio_tipo_id")),
                    turnoId = cursor.getInt(cursor.getColumnIndexOrThrow("turno_id")),
                    nombre = cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                    abreviatura = cursor.getString(cursor.getColumnIndexOrThrow("abreviatura")),
                    horaInicio = cursor.getString(cursor.getColumnIndexOrThrow("hora_inicio")),
                    horaFin = cursor.getString(cursor.getColumnIndexOrThrow("hora_fin"))
                )
            )
        }
        cursor.close()
        db.close()
        return list
    }

    /**
     * Requires both keys to match. An empty list therefore does not fall back to getHorariosTurno
     * or getHorariosServicio here.
     */
    fun getHorariosServicioTurno(servicioTipoId: Int, turnoId: Int): List<HorarioDetail> {
        val db = getDatabase()
        val cursor = db.rawQuery("SELECT * FROM horarios WHERE servicio_tipo_id = ? AND turno_id = ?", arrayOf(servicioTipoId.toString(), turnoId.toString()))

        val list = mutableListOf<HorarioDetail>()
        while (cursor.moveToNext()) {
            list.add(
                HorarioDetail(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    servicioTipoId = cursor.getInt(cursor.getColumnIndexOrThrow("servicio_tipo_id")),
                    turnoId = cursor.getInt(cursor.getColumnIndexOrThrow("turno_id")),
                    nombre = cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                    abreviatura = cursor.getString(cursor.getColumnIndexOrThrow("abreviatura")),
                    horaInicio = cursor.getString(cursor.getColumnIndexOrThrow("hora_inicio")),
                    horaFin = cursor.getString(cursor.getColumnIndexOrThrow("hora_fin"))
                )
            )
        }
        cursor.close()
        db.close()
        return list
    }

    /**
     * Takes the programación id, not the employee id, and uses the same day-overlap test as
     * getBaneos with today on both sides. When several turnos cover today, the first unordered row
     * wins.
     */
    fun getProgramacionTurno(programacionId: Int): Int {
        val calendario = Calendar.getInstance()
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val fechaActual = format.format(calendario.time)

        val db = getDatabase()
        val query = "SELECT * FROM programacion_turnos WHERE empleado_programacion_id = ? AND date(fecha_inicio) <= date(?) AND date(fecha_fin, '+23 hours', '+59 minutes', '+59 seconds') >= date(?)"
        val cursor = db.rawQuery(query, arrayOf(programacionId.toString(), fechaActual, fechaActual))

        // Default shift when no schedule covers today
        var turnoId = 2
        if (cursor.moveToFirst()) {
            // Only turno_id is read from the matched row.
            turnoId = cursor.getInt(cursor.getColumnIndexOrThrow("turno_id"))
        }
        cursor.close()
        db.close()
        return turnoId
    }
}
