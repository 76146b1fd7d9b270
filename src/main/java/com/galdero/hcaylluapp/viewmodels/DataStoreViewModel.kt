/*
 * Keeps the signed-in user and links the server with a local SQLite file. It shows its state to
 * the UI through read-only StateFlows. The user is loaded from DataStoreManager at start, replaced
 * by login and cleared by logout, and its token and orgServicioId feed the sync and the database
 * check. Each local read or write opens a new DatabaseHelper on the calling thread. syncData
 * uploads pending marcaciones, clears them on success, then downloads a fresh database over the
 * same file, which checkDatabase and the query methods then read.
 */
package com.galdero.hcaylluapp.viewmodels

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavController

import com.galdero.hcaylluapp.core.data.DataStoreManager
import com.galdero.hcaylluapp.core.data.DatabaseHelper
import com.galdero.hcaylluapp.core.navigation.LoginScreen
import com.galdero.hcaylluapp.core.navigation.MainScreen
import com.galdero.hcaylluapp.core.network.ApiService
import com.galdero.hcaylluapp.core.network.RetrofitHelper
import com.galdero.hcaylluapp.models.BaneoDetail
import com.galdero.hcaylluapp.models.EmpleadoDetail
import com.galdero.hcaylluapp.models.HorarioDetail
import com.galdero.hcaylluapp.models.MarcacionDetail
import com.galdero.hcaylluapp.models.ProgramacionDetail
import com.galdero.hcaylluapp.models.UserDetail
import com.google.gson.Gson

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.quality

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DataStoreViewModel(
    application: Application,
    private val repository: DataStoreManager
) : AndroidViewModel(application) {

    /**
     * Null until DataStore first emits or login saves a user; while null, syncData sends an empty
     * token and checkDatabase uses a fixed id.
     */
    private val _userDetail = MutableStateFlow<UserDetail?>(null)
    val userDetail: StateFlow<UserDetail?> = _userDetail

    /**
     * Starts true and turns false on the first DataStore emission, or sooner if saveUserDetail or
     * logout runs first.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading

    /**
     * Set only by checkApp: true when the database is missing or can't be read, otherwise whether
     * its stored version equals the installed one.
     */
    private val _appStatus = MutableStateFlow(false)
    val appStatus: StateFlow<Boolean> = _appStatus

    /**
     * 0 is the start value and also covers a missing file, a failed servicio check or any read
     * error; 1 means the check passed but marcaciones still wait to be uploaded; 2 is set when
     * none wait or after a download succeeds.
     */
    private val _databaseStatus = MutableStateFlow(0)
    val databaseStatus: StateFlow<Int> = _databaseStatus

    /**
     * Sent with every login request next to the credentials.
     */
    private var deviceName: String = Build.MODEL

    private val apiService = RetrofitHelper.api

    /**
     * Every query and the download share this file name, so downloaded bytes replace the very file
     * the queries open.
     */
    private val dbName = "hcaylludb.sqlite"

    init {
        // The collection lasts as long as viewModelScope, so each later DataStore write, including
        // the clear in logout, flows back into _userDetail.
        viewModelScope.launch {
            repository.currentDataStoreFlow.collect { userDetail ->
                _userDetail.value = userDetail
                _isLoading.value = false
            }
        }
    }

    /**
     * The application context is used, so no Activity is held by this ViewModel.
     */
    private val context: Context get() = getApplication<Application>().applicationContext

    fun getAppVersion(): String {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Falls back to "-" when the package has no versionName, and login then compares that text
        // with the server's value.
        return packageInfo.versionName ?: "-"
    }

    // Hace el login, el cual nos devuelve el UserDetail
    fun login(email: String, password: String, onResult: (Boolean, String?) -> Unit) {
        // Retrofit runs the callback on the main thread, and onResult gets one outcome: success,
        // version mismatch, empty body, server error or connection error.
        val request = ApiService.LoginRequest(email, password, deviceName)
        apiService.login(request).enqueue(object : Callback<UserDetail> {
            override fun onResponse(call: Call<UserDetail>, response: Response<UserDetail>) {
                if (response.isSuccessful) {
                    val userDetail = response.body()
                    if (userDetail != null) {
                        val appVersion = getAppVersion()
                        // Login succeeds only when the server's version string equals this build's
                        // versionName exactly; "1.2" against "1.2.0" is refused and nothing is
                        // saved.
                        if (userDetail.appVersion == appVersion) {
                            // saveUserDetail only launches the DataStore write, so onResult(true)
                            // below can run before that write and the _userDetail update finish.
                            saveUserDetail(userDetail) // Guarda los datos en DataStore
                            // Eliminar la base de datos
                            DatabaseHelper(context,dbName).deleteDatabase()
                            onResult(true, null) // Login exitoso
                        }else{
                            onResult(false, "DESCARGA LA NUEVA VERISÓN")
                        }

                    } else {
                        onResult(false, "Error: Respuesta vacía del servidor")
                    }
                } else {
                    // Leer el mensaje de error desde el backend
                    val errorMessage = parseError(response.errorBody())
                    onResult(false, errorMessage)
                }
            }

            override fun onFailure(call: Call<UserDetail>, t: Throwable) {
                Log.d("Errord e conexión ", "Error de conexión: ${t.localizedMessage}")
                onResult(false, "Error de conexión: ${t.localizedMessage}")
            }
        })
    }

    // Guardar los datos al DataStore
    fun saveUserDetail(user: UserDetail) {
        viewModelScope.launch {
            // The flow collected in init will also emit this user; setting the StateFlow here as
            // well spares the UI from waiting for that emission.
            repository.saveToDataStore(user)
            _userDetail.value = user
            _isLoading.value = false
        }
    }

    // Cierra sesión eliminando los datos del DataStore y vuelve al login
    fun logout(navController: NavController) {
        viewModelScope.launch {
            // Only the DataStore is cleared; the local database file stays on disk.
            repository.clearDataStore()

            _userDetail.value = null // Asegurar que el estado es null
            _isLoading.value = false

            // Popping MainScreen inclusively removes it from the back stack, so going back from
            // the login screen does not reach it.
            navController.navigate(LoginScreen) {
                popUpTo(MainScreen) { inclusive = true }
            }
        }
    }

    // Verificar que la versión registrada en la base de datos coincide con la de la app
    fun checkApp() {
        val dbExists = context.getDatabasePath(dbName).exists()
        if (dbExists) {
            try {
                val dbHelper = DatabaseHelper(context,dbName)
                val code = dbHelper.getApp()
                // The stored value is compared as text with the installed version; any exception
                // while opening or reading counts as a match, like a missing file.
                _appStatus.value = code == getAppVersion()
            } catch (e: Exception) {
                _appStatus.value = true
            }
        } else {
            _appStatus.value = true
        }
    }
    /**
     * Traced states: missing file gives 0; servicio check false gives 0; check true with 3 pending
     * marcaciones gives 1; check true with none pending gives 2.
     */
    fun checkDatabase() {
        val dbExists = context.getDatabasePath(dbName).exists()
        if (dbExists) {
            try {
                val dbHelper = DatabaseHelper(context,dbName)
                // 98 is used when there is no user.
                val orgServicioId = _userDetail.value?.orgServicioId ?: 98
                val check = dbHelper.getCheckServicio(orgServicioId)
                if (check) {
                    val marcacionesCount = dbHelper.getMarcacionesCountToInsert()
                    if (marcacionesCount == 0) {
                        _databaseStatus.value = 2 // Base de datos disponible
                    } else {
                        _databaseStatus.value = 1
                    }
                }else{
                    _databaseStatus.value = 0
                }
            } catch (e: Exception) {
                _databaseStatus.value = 0
            }
        } else {
            _databaseStatus.value = 0
        }
    }


    // Consultas a la base de datos local
    fun checkEmpleado(codigo: String): Int {
        // Each query method opens its own DatabaseHelper on the calling thread and returns the
        // helper's result unchanged.
        val dbHelper = DatabaseHelper(context,dbName)
        return dbHelper.checkEmpleado(codigo)
    }
    fun getEmpleado(empleadoId: Int): EmpleadoDetail? {
        val dbHelper = DatabaseHelper(context,dbName)
        return dbHelper.getEmpleado(empleadoId)
    }
    fun getBaneos(empleadoId: Int): List<BaneoDetail> {
        val dbHelper = DatabaseHelper(context,dbName)
        return dbHelper.getBaneos(empleadoId)
    }
    fun getProgramacion(empleadoId: Int, inicioOverlap: Int, finOverlap: Int): ProgramacionDetail? {
        val dbHelper = DatabaseHelper(context,dbName)
        return dbHelper.getProgramacion(empleadoId, inicioOverlap, finOverlap)
    }
    fun getMarcaciones(empleadoId: Int): List<MarcacionDetail> {
        val dbHelper = DatabaseHelper(context,dbName)
        return dbHelper.getMarcaciones(empleadoId)
    }
    fun getMarcacionesHoy(userId: Int, servicioTipoId: Int, sedeId: Int): List<MarcacionDetail> {
        val dbHelper = DatabaseHelper(context,dbName)
        return dbHelper.getMarcacionesHoy(userId, servicioTipoId, sedeId)
    }



    fun getHorariosComida(): List<HorarioDetail> {
        // A fixed servicio type is passed straight to the helper.
        val servicioTipoId = 2

        val dbHelper = DatabaseHelper(context,dbName)
        return dbHelper.getHorariosServicio(servicioTipoId)
    }
    fun getHorariosAsistencia(turnoId: Int): List<HorarioDetail> {
        val dbHelper = DatabaseHelper(context,dbName)
        return dbHelper.getHorariosTurno(turnoId)
    }
    fun getHorariosServicioTurno(servicioTipoId: Int,turnoId: Int): List<HorarioDetail> {
        val dbHelper = DatabaseHelper(context,dbName)
        return dbHelper.getHorariosServicioTurno(servicioTipoId, turnoId)
    }
    fun getEmpleadoTurno(empleado: EmpleadoDetail, programacion: ProgramacionDetail): Int {
        var turno = empleado.turnoId
        // Only turnoId 3 is resolved through the programacion's id; any other value is returned as
        // the employee's own turnoId.
        if (turno == 3){
            val dbHelper = DatabaseHelper(context,dbName)
            turno = dbHelper.getProgramacionTurno(programacion.id)
        }
        return turno
    }




    fun insertMarcacion(marcacion: MarcacionDetail, onResult: (Boolean) -> Unit) {
        val dbHelper = DatabaseHelper(context,dbName)
        val result = dbHelper.insertMarcacion(marcacion)
        // A result of -1 is reported as false and any other value as true.
        onResult(result != -1L)
    }

    /**
     * It suspends only while images are shrunk; the upload and download are enqueued, so it
     * returns before either ends and every outcome arrives through onResult.
     */
    suspend fun syncData(conImagen: Boolean, onResult: (Boolean, String?) -> Unit) {
        // With no user signed in the token is empty and the request is still sent.
        val token = _userDetail.value?.token ?: ""

        // 1. Obtener las marcaciones a insertar en la base de datos
        var marcaciones: List<MarcacionDetail> = emptyList()
        val dbPath = context.getDatabasePath(dbName)
        val dbHelper = DatabaseHelper(context,dbName)
        val dbExists = dbPath.exists()

        // A missing database gives an empty list, so the upload still goes out with no
        // marcaciones and the download step then runs as well. An unreadable one stops the sync.
        if (dbExists) {
            try {
                // This snapshot fixes which ids are cleared after the upload; records inserted
                // afterwards are not in it and stay pending.
                marcaciones = dbHelper.getMarcacionesToInsert()
            } catch (e: Exception) {
                onResult(false, "No se pudo acceder a la base de datos")
                return
            }
        }

        // 2. Subir los datos de las marcaciones al servidor
        val call: Call<ResponseBody>
        if (!conImagen) {
            // Without images the body is one JSON object whose "marcaciones" key holds the list,
            // giving {"marcaciones":[]} when nothing is pending.
            val json = mapOf("marcaciones" to marcaciones)
            val jsonString = Gson().toJson(json)
            val requestBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())
            call = apiService.upload("Bearer $token", requestBody)
        } else {
            // With images the marcaciones go as a bare JSON array next to the image parts, not
            // wrapped in an object.
            val jsonString = Gson().toJson(marcaciones)
            val marcacionesBody = jsonString.toRequestBody("application/json".toMediaTypeOrNull())
            val imageParts = mutableListOf<MultipartBody.Part>()

            for (marcacion in marcaciones) {
                val path = marcacion.imagenReferencial ?: ""
                // Records with no path, or whose file is gone, are still in the JSON but add no
                // image part.
                if (path.isNotEmpty()) {
                    val file = File(path)

                    if (file.exists()) {
                        val reducedFile = reducirTamanioYComprimirImagen(
                            context,
                            file,
                            maxWidth = 1200,
                            maxHeight = 1200,
                            calidad = 70
                        )
                        val requestFile = reducedFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                        // The part carries the original file name, not the name of the compressed
                        // copy, and all parts share the field name imagenes[].
                        val filePart = MultipartBody.Part.createFormData(
                            "imagenes[]", file.name, requestFile
                        )
                        imageParts.add(filePart)
                    }
                }
            }
            call = apiService.uploadImages("Bearer $token", marcacionesBody, imageParts)
        }

        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // Clearing runs only after a successful upload; on a failed upload the records
                    // stay pending and the download is skipped.
                    if (dbExists) {
                        try {
                            // Limpiar las marcaciones insertadas si la subida fue exitosa
                            dbHelper.clearMarcacionesToInsert(marcaciones.map { it.id })
                        } catch (e: Exception) {
                            onResult(false, "No se pudo acceder a la base de datos")
                            return
                        }
                    }

                    // 3. Descargar la base de datos actualizada después de la subida exitosa
                    apiService.download("Bearer $token").enqueue(object : Callback<ResponseBody> {
                        override fun onResponse(call: Call<ResponseBody>, dbResponse: Response<ResponseBody>) {
                            if (dbResponse.isSuccessful) {
                                try {
                                    val inputStream = dbResponse.body()?.byteStream()
                                    // The downloaded bytes overwrite the same file that dbName
                                    // points to. If the body stream is null, nothing is written,
                                    // yet the status is still set to 2 and success is reported.
                                    // Records made during the sync are put back, still pending.
                                    val file = context.getDatabasePath(dbName)

                                    if (inputStream != null) {
                                        // pendientes must be read before the copy below overwrites
                                        // the file that holds them.
                                        val pendientes = if (file.exists()) dbHelper.getMarcacionesToInsert() else emptyList()
                                        inputStream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
                                        pendientes.forEach { dbHelper.insertMarcacion(it) }
                                    }
                                    _databaseStatus.value = 2
                                    onResult(true, null)
                                } catch (e: Exception) {
                                    // Any exception from reading pendientes, copying or
                                    // reinserting is reported here with its message.
                                    onResult(false, "Error al descargar la base de datos: ${e.localizedMessage}")
                                }
                            } else {
                                val errorMessage = parseError(dbResponse.errorBody())
                                onResult(false, errorMessage)
                            }
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            onResult(false, "Error de conexión: ${t.localizedMessage}")
                            Log.d("Errord e conexión ", "Error de conexión: ${t.localizedMessage}")
                        }
                    })
                } else {
                    val errorMessage = parseError(response.errorBody())
                    onResult(false, errorMessage)
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Connection failures on either call are reported with the same "Error de
                // conexión:" prefix.
                onResult(false, "Error de conexión: ${t.localizedMessage}")
                Log.d("Errord e conexión ", "Error de conexión: ${t.localizedMessage}")
            }
        })
    }
    private fun parseError(errorBody: ResponseBody?): String {
        return try {
            // A null body becomes "{}", which has no message key, so getString throws and the
            // generic text is returned; {"message":"x"} yields "x".
            val errorString = errorBody?.string() ?: "{}"
            val jsonObject = JSONObject(errorString)
            jsonObject.getString("message")
        } catch (e: Exception) {
            "Error desconocido"
        }
    }

    private suspend fun reducirTamanioYComprimirImagen(
        context: Context,
        imageFile: File,
        maxWidth: Int,
        maxHeight: Int,
        calidad: Int = 70
    ): File {
        val options = BitmapFactory.Options().apply {
            // This first decode only fills outWidth and outHeight and allocates no pixels.
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(imageFile.absolutePath, options)

        // Integer division per side, floored at 1: a 4000x3000 photo with 1200 limits gives max(3,
        // 2, 1) = 3, and an 800x600 one gives 1, so nothing is enlarged.
        val scaleFactor = maxOf(options.outWidth / maxWidth, options.outHeight / maxHeight, 1)
        options.inJustDecodeBounds = false
        options.inSampleSize = scaleFactor

        val resizedBitmap = BitmapFactory.decodeFile(imageFile.absolutePath, options)
        // The copy goes to the cache dir as "resized_" plus the name, so a later sync of the same
        // file overwrites it.
        val resizedFile = File(context.cacheDir, "resized_${imageFile.name}")

        // Only the file write moves to the IO dispatcher; both decodes above run on the caller's
        // dispatcher.
        withContext(Dispatchers.IO) {
            FileOutputStream(resizedFile).use { outputStream ->
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, calidad, outputStream)
            }
        }

        // Compressor re-encodes the already downsampled JPEG at the same quality, and its output
        // is the file that gets uploaded.
        val compressedFile = Compressor.compress(context, resizedFile) {
            quality(calidad)
        }

        return compressedFile
    }
}
