/*
 * Serializable route whose single Int id travels to its destination.
 */
package com.galdero.hcaylluapp.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class TransporteScreen(val id: Int)
