/*
 * Keeps one Int id that kotlinx.serialization can turn into a serialized form and back.
 */
package com.galdero.hcaylluapp.core.navigation

import kotlinx.serialization.Serializable

@Serializable
data class LavanderiaScreen(val id: Int)
