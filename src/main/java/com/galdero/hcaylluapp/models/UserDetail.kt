/*
 * Immutable record of a user's identity, organisation, service, site and session token, compared
 * and copied field by field as a data class.
 */
package com.galdero.hcaylluapp.models

/**
 * Every property has a default, so UserDetail() builds an empty instance.
 */
data class UserDetail(
    val id: Int = 0,
    val userTipoId: Int = 0,
    val nombre: String = "",
    val identidadTipo: String = "",
    val numeroDocumento: String = "",
    val apodo: String = "",
    val rolApp: String = "",
    val orgId: Int = 0,
    val orgServicioId: Int = 0,
    val orgServicioNombre: String = "",
    val orgNombre: String = "",
    val sedeId: Int = 0,
    val sedeNombre: String = "",
    val email: String = "",
    val token: String = "",
    val tokenType: String = "",
    val appVersion: String = ""
)
