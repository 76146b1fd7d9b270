/*
 * Value holder for one programacion; fields default to zero or empty.
 */
package com.galdero.hcaylluapp.models

data class ProgramacionDetail(
    val id: Int = 0,
    val empleadoId: Int = 0,
    val fechaInicio: String = "",
    val fechaFin: String = "",
    val servicios: String = ""
)
