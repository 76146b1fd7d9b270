/*
 * Serializable singleton with no arguments, usable as a type-safe navigation route.
 */
package com.galdero.hcaylluapp.core.navigation

import kotlinx.serialization.Serializable

@Serializable
object SplashScreen
