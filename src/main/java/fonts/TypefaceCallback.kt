/*
 * One method that receives a Typeface once it is available.
 */
package fonts

import android.graphics.Typeface

fun interface TypefaceCallback {
    fun onTypeface(typeface: Typeface)
}
