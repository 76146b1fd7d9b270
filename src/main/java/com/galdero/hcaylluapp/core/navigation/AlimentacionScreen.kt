/*
 * Holds a single Int id that kotlinx.serialization can encode and decode, as a destination value.
 */
package com.galdero.hcaylluapp.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AlimentacionScreen(val id: Int)
