// Stand-in for the Flutter engine's error report (obfuscated name kept): logs the error.
package io.flutter.embedding.android

import android.util.Log

object F_2 {
    @JvmStatic
    fun x(code: String, message: String, details: Any?) {
        Log.e("Flutter", "$code: $message $details")
    }
}
