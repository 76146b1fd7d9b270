/*
 * Wraps a single Int id so kotlinx.serialization can write and read it back.
 */
package com.galdero.hcaylluapp.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class HospedajeScreen(val id: Int)
