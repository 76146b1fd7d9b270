package com.galdero.hcaylluapp.core.network

import android.os.Handler
import android.os.Looper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {

    // The backend's base URL is a setting: the system property hcayllu.api.url.
    private const val DEFAULT_URL = "http://localhost:8000/api/"

    /**
     * Built on each read, so that the base URL in force is used. Callbacks run on the main thread,
     * since they show Toasts and navigate (Retrofit does that by itself only on a Dalvik VM).
     */
    val api: ApiService
        get() = Retrofit.Builder()
            .baseUrl(System.getProperty("hcayllu.api.url") ?: DEFAULT_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
}
