package com.galdero.hcaylluapp.core.network

import com.galdero.hcaylluapp.models.UserDetail
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Streaming

/**
 * The backend's API: login, the upload of marcaciones (JSON, or multipart with their photos) and
 * the download of the local SQLite database. token is the whole Authorization value ("Bearer ...").
 */
interface ApiService {

    data class LoginRequest(
        val email: String,
        val password: String,
        val deviceName: String
    )

    @POST("login")
    fun login(@Body request: LoginRequest): Call<UserDetail>

    @POST("marcaciones")
    fun upload(@Header("Authorization") token: String, @Body marcaciones: RequestBody): Call<ResponseBody>

    @Multipart
    @POST("marcaciones/imagenes")
    fun uploadImages(
        @Header("Authorization") token: String,
        @Part("marcaciones") marcaciones: RequestBody,
        @Part imagenes: List<MultipartBody.Part>
    ): Call<ResponseBody>

    @Streaming
    @GET("database")
    fun download(@Header("Authorization") token: String): Call<ResponseBody>
}
