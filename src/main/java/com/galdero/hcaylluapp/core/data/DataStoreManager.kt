/*
 * Keeps the signed-in user's profile and session token as flat key-value entries in a Preferences
 * DataStore, and rebuilds them as a UserDetail on read. saveToDataStore writes every field in one
 * edit. currentDataStoreFlow and getFromDataStore turn each stored snapshot into a UserDetail,
 * using 0 or "" for any missing key. clearDataStore wipes the store. Every access goes through
 * getPreferenceDataStore, so all DataStoreManager instances share one file whatever Context they
 * are given.
 */
package com.galdero.hcaylluapp.core.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.galdero.hcaylluapp.models.UserDetail
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// The app's one Preferences DataStore; the delegate keeps a single instance per process.
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

/**
 * Callers may pass any Context, such as an Activity, because the store is always looked up on the
 * application context.
 */
fun Context.getPreferenceDataStore(): DataStore<Preferences> = applicationContext.dataStore

class DataStoreManager(private val context: Context) {

    /**
     * All seventeen keys are set inside one edit transaction, so collectors never see a mix of old
     * and new user fields. If the block throws, none of the writes are kept.
     */
    suspend fun saveToDataStore(user: UserDetail) {
        context.getPreferenceDataStore().edit { settings ->

            with(settings) {
                this[ID] = user.id
                this[USERTIPOID] = user.userTipoId
                this[NOMBRE] = user.nombre
                this[IDENTIDADTIPO] = user.identidadTipo
                this[NUMERODOCUMENTO] = user.numeroDocumento
                this[APODO] = user.apodo
                this[ROLAPP] = user.rolApp
                this[ORGID] = user.orgId
                this[ORGSERVICIOID] = user.orgServicioId
                this[ORGSERVICIONOMBRE] = user.orgServicioNombre
                this[ORGNOMBRE] = user.orgNombre
                this[SEDEID] = user.sedeId
                this[SEDENOMBRE] = user.sedeNombre
                this[EMAIL] = user.email
                this[TOKEN] = user.token
                this[TOKENTYPE] = user.tokenType
                this[APPVERSION] = user.appVersion
            }

        }
    }

    /**
     * Emits a fresh UserDetail each time any key in the file changes. After clearDataStore, for
     * example, it emits id 0, orgId 0, sedeId 0 and an empty token and strings. That all-default
     * value is how an empty or cleared store looks to callers.
     */
    val currentDataStoreFlow: Flow<UserDetail> = context.getPreferenceDataStore().data.map { preferences ->
        UserDetail(
            id = preferences[ID] ?: 0,
            userTipoId = preferences[USERTIPOID] ?: 0,
            nombre = preferences[NOMBRE] ?: "",
            identidadTipo = preferences[IDENTIDADTIPO] ?: "",
            numeroDocumento = preferences[NUMERODOCUMENTO] ?: "",
            apodo = preferences[APODO] ?: "",
            rolApp = preferences[ROLAPP] ?: "",
            orgId = preferences[ORGID] ?: 0,
            orgServicioId = preferences[ORGSERVICIOID] ?: 0,
            orgServicioNombre = preferences[ORGSERVICIONOMBRE] ?: "",
            orgNombre = preferences[ORGNOMBRE] ?: "",
            sedeId = preferences[SEDEID] ?: 0,
            sedeNombre = preferences[SEDENOMBRE] ?: "",
            email = preferences[EMAIL] ?: "",
            token = preferences[TOKEN] ?: "",
            tokenType = preferences[TOKENTYPE] ?: "",
            appVersion = preferences[APPVERSION] ?: ""
        )
    }

    /**
     * Uses the same mapping and defaults as currentDataStoreFlow but builds a new Flow on every
     * call. Both read the same underlying data, so their collectors receive equal values.
     */
    fun getFromDataStore(): Flow<UserDetail> {
        return context.getPreferenceDataStore().data
            .map {
                UserDetail(
                    id = it[ID] ?: 0,
                    userTipoId = it[USERTIPOID] ?: 0,
                    nombre = it[NOMBRE] ?: "",
                    identidadTipo = it[IDENTIDADTIPO] ?: "",
                    numeroDocumento = it[NUMERODOCUMENTO] ?: "",
                    apodo = it[APODO] ?: "",
                    rolApp = it[ROLAPP] ?: "",
                    orgId = it[ORGID] ?: 0,
                    orgServicioId = it[ORGSERVICIOID] ?: 0,
                    orgServicioNombre = it[ORGSERVICIONOMBRE] ?: "",
                    orgNombre = it[ORGNOMBRE] ?: "",
                    sedeId = it[SEDEID] ?: 0,
                    sedeNombre = it[SEDENOMBRE] ?: "",
                    email = it[EMAIL] ?: "",
                    token = it[TOKEN] ?: "",
                    tokenType = it[TOKENTYPE] ?: "",
                    appVersion = it[APPVERSION] ?: "",
                )
            }
    }

    /**
     * Removes every entry in the preferences file, not only the keys below, because the whole file
     * belongs to this one store.
     */
    suspend fun clearDataStore() = context.getPreferenceDataStore().edit {
        it.clear()
    }

    /**
     * These names are the identifiers written to disk and they fix each value's type as int or
     * string. Renaming a key leaves values saved under the old name unread, so reads fall back to
     * the defaults.
     */
    companion object {

        val ID = intPreferencesKey("ID")
        val USERTIPOID = intPreferencesKey("USERTIPOID")
        val NOMBRE = stringPreferencesKey("NOMBRE")
        val IDENTIDADTIPO = stringPreferencesKey("IDENTIDADTIPO")
        val NUMERODOCUMENTO = stringPreferencesKey("NUMERODOCUMENTO")
        val APODO = stringPreferencesKey("APODO")
        val ROLAPP = stringPreferencesKey("ROLAPP")
        val ORGID = intPreferencesKey("ORGID")
        val ORGSERVICIOID = intPreferencesKey("ORGSERVICIOID")
        val ORGSERVICIONOMBRE = stringPreferencesKey("ORGSERVICIONOMBRE")
        val ORGNOMBRE = stringPreferencesKey("ORGNOMBRE")
        val SEDEID = intPreferencesKey("SEDEID")
        val SEDENOMBRE = stringPreferencesKey("SEDENOMBRE")
        val EMAIL = stringPreferencesKey("EMAIL")
        val TOKEN = stringPreferencesKey("TOKEN")
        val TOKENTYPE = stringPreferencesKey("TOKENTYPE")
        val APPVERSION = stringPreferencesKey("APPVERSION")


    }

}
