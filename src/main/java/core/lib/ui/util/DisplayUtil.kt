/*
 * Scales dp by the screen density and rounds: 16 dp at density 2.625 gives 42 px.
 */
package core.lib.ui.util

import android.content.Context
import kotlin.math.roundToInt

object DisplayUtil {
    @JvmStatic
    fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
