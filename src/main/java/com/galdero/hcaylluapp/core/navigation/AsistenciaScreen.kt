/*
 * Carries one Int id that kotlinx.serialization can encode and restore, as a destination value.
 */
package com.galdero.hcaylluapp.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class AsistenciaScreen(val id: Int)
