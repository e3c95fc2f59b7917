package imaging

import android.graphics.Bitmap
import java.util.function.Consumer

/** Renders bitmaps into its sink. */
class BitmapRenderer(@JvmField val sink: Consumer<Bitmap>)
