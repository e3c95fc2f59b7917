// Stand-in for the RTC plugin's texture renderer: keeps the data it is sent.
package io.agora.agora_rtc_ng

class TextureRenderer {
    @JvmField val sent = mutableListOf<HashMap<String, Any>>()

    companion object {
        @JvmStatic
        fun a(renderer: TextureRenderer, data: HashMap<String, Any>) {
            renderer.sent.add(data)
        }
    }
}
