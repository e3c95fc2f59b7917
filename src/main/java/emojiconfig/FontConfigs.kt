/*
 * Finds the emoji font content provider and builds a FontConfigs whose loader reads from that
 * provider's authority.
 */
package emojiconfig

import android.content.Context
import android.content.Intent
import emoji.FontMetadataLoader

/** The emoji font provider's loader. */
class FontConfigs(@JvmField val loader: FontMetadataLoader) {
    companion object {
        // The content provider that answers LOAD_EMOJI_FONT, or null when there is none.
        @JvmStatic
        fun create(context: Context): FontConfigs? {
            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            // With several matching providers, the first one listed is used.
            val provider = context.packageManager.queryIntentContentProviders(intent, 0).firstOrNull() ?: return null
            // The loader's executor is still null here.
            return FontConfigs(FontMetadataLoader(context, provider.providerInfo.authority))
        }
    }
}
