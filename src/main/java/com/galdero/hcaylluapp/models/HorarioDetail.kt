/*
 * Immutable schedule record; only id has no default, and horaInicio and horaFin are kept as plain
 * strings.
 */
package com.galdero.hcaylluapp.models

data class HorarioDetail(
    val id: Int,
    val servicioTipoId: Int = 0,
    val turnoId: Int = 0,
    val nombre: String = "",
    val abreviatura: String = "",
    val horaInicio: String = "",
    val horaFin: String = ""
)
