package emoji

import android.content.Context
import android.net.Uri
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/** Loads emoji font metadata for the context's app. */
class FontRequestLoader(@JvmField val context: Context)

abstract class MetadataLoadCallback {
    abstract fun onLoaded(font: ByteArray)

    abstract fun onFailed(throwable: Throwable)
}

/** Forwards each call to the callback, then shuts the executor down. */
class ExecutorLoadCallback(
    @JvmField val callback: MetadataLoadCallback,
    @JvmField val executor: ThreadPoolExecutor,
) : MetadataLoadCallback() {

    override fun onLoaded(font: ByteArray) {
        callback.onLoaded(font)
        // Tasks already queued still finish; new ones are refused.
        executor.shutdown()
    }

    override fun onFailed(throwable: Throwable) {
        callback.onFailed(throwable)
        executor.shutdown()
    }
}

/** Reads the font from content://<authority> on its executor. */
class FontMetadataLoader(@JvmField val context: Context, @JvmField val authority: String) {
    @JvmField val lock = Any()
    @JvmField var executor: Executor? = null

    fun load(callback: MetadataLoadCallback) {
        synchronized(lock) { executor!! }.execute {
            // Any throwable, including the NullPointerException for a null stream, goes to
            // onFailed rather than out of the executor.
            runCatching {
                context.contentResolver.openInputStream(Uri.parse("content://$authority"))!!.use { it.readBytes() }
            }.fold(callback::onLoaded, callback::onFailed)
        }
    }
}
