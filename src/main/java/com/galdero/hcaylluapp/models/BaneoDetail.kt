/*
 * Immutable record tying an empleadoId to a fechaInicio–fechaFin span, with both dates kept as
 * plain strings.
 */
package com.galdero.hcaylluapp.models

data class BaneoDetail(
    val id: Int,
    val empleadoId: Int,
    val fechaInicio: String,
    val fechaFin: String,
    val observaciones: String
)
