package app.lorveza.android.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The suppression covers the unchecked casts below, which narrow each shared lambda instance to a
 * plain function type.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$WebAppScreenKt` {

  /**
   * Each key identifies one lambda's composition group, so keys must stay distinct.
   */
  internal val lambda_1: Function3<ColumnScope, Composer, Int, Unit> =
    composableLambdaInstance(-921866098, false, WebAppScreenLambda1) as Function3<ColumnScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> =
    composableLambdaInstance(-1887614784, false, WebAppScreenLambda2) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1629835372, false, WebAppScreenLambda3) as Function2<Composer, Int, Unit>
}
