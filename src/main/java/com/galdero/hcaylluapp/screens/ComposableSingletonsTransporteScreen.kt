package com.galdero.hcaylluapp.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the shared composable lambda instances used by the transport screen.
object `ComposableSingletons$TransporteScreenKt` {
    /**
     * Each lambda is created once per process and reused, so recomposition sees the same instance
     * and can skip it; the key passed first must stay unique within this file, and false marks the
     * lambda as not tracking recomposition scopes of its own.
     */
    @Suppress("UNCHECKED_CAST")
    internal var lambda_1: (Composer, Int) -> Unit = composableLambdaInstance(
        -1157609542,
        false,
        `ComposableSingletons$TransporteScreenKt$1`.INSTANCE
    ) as (Composer, Int) -> Unit

    @Suppress("UNCHECKED_CAST")
    internal var lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(
        1564078361,
        false,
        `ComposableSingletons$TransporteScreenKt$2`.INSTANCE
    ) as (Composer, Int) -> Unit

    @Suppress("UNCHECKED_CAST")
    internal var lambda_3: (Composer, Int) -> Unit = composableLambdaInstance(
        1675243624,
        false,
        `ComposableSingletons$TransporteScreenKt$3`.INSTANCE
    ) as (Composer, Int) -> Unit

    /**
     * This one takes a RowScope receiver, so only a Row-style slot can hold it.
     */
    @Suppress("UNCHECKED_CAST")
    internal var lambda_4: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -1932120702,
        false,
        `ComposableSingletons$TransporteScreenKt$4`.INSTANCE
    ) as (RowScope, Composer, Int) -> Unit
}
