/*
 * Robolectric tests for SwitchTaskRunnable. Each test sets up real Android objects or their
 * shadows, runs one task (most calls pass a kind last, the event call passes none) and asserts on
 * what the targets received, including the reply j_2 recorded last.
 */
package app.dispatch

import android.app.Activity
import android.content.*
import android.content.pm.ProviderInfo
import android.net.Uri
import android.view.View
import android.webkit.*
import android.widget.FrameLayout
import androidx.fragment.app.*
import com.hiennv.flutter_callkit_incoming.j_2
import core.*
import delivery.DeliveryBackend
import emoji.*
import java.io.ByteArrayInputStream
import java.lang.reflect.Proxy
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import scheduling.EventScheduler
import store.EventStore
import tasks.CompletionSource
import webview.*

@RunWith(RobolectricTestRunner::class)
class SwitchTaskRunnableTest {
    // The application supplies the package manager and content resolver that the shadows below
    // configure.
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun workerHandlesIntentAndCompletionIsSetEvenWhenItThrows() {
        val intent = Intent("work")
        val done = CompletionSource()
        var handled: Intent? = null
        // Kind 0 gives the intent to the worker and then completes with null.
        SwitchTaskRunnable(IntentWorker { handled = it }, intent, done, 0).run()
        assertSame(intent, handled)
        assertNull(done.get(1, SECONDS))

        val failed = CompletionSource()
        // A throwing worker's exception leaves run, yet the completion must still be done.
        assertThrows(IllegalStateException::class.java) {
            SwitchTaskRunnable(IntentWorker { throw IllegalStateException() }, intent, failed, 0).run()
        }
        assertTrue(failed.isDone)
    }

    @Test
    fun emojiFontLoadsOrCallbackHearsWhyNotAndExecutorStops() {
        val callback = object : MetadataLoadCallback() {
            var font: ByteArray? = null
            var error: Throwable? = null
            override fun onLoaded(font: ByteArray) { this.font = font }
            override fun onFailed(throwable: Throwable) { error = throwable }
        }
        // Each load gets a fresh single-thread executor; awaitTermination returning true shows it
        // was shut down once the callback had run.
        val load = {
            val executor = ThreadPoolExecutor(1, 1, 0, SECONDS, LinkedBlockingQueue())
            SwitchTaskRunnable(FontRequestLoader(context), callback, executor, 1).run()
            assertTrue(executor.awaitTermination(5, SECONDS))
        }
        // No provider is registered yet, so the callback must receive an error with this exact
        // message.
        load()
        assertEquals("EmojiCompat font provider not available on this device.", callback.error?.message)

        // Registers a provider with authority emoji.fonts for the LOAD_EMOJI_FONT action, then
        // content for its URI.
        val provider = ComponentName(context, "FontProvider")
        val packageManager = shadowOf(context.packageManager)
        packageManager.addOrUpdateProvider(ProviderInfo().apply {
            packageName = provider.packageName; name = provider.className; authority = "emoji.fonts"
        })
        packageManager.addIntentFilterForProvider(provider, IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        shadowOf(context.contentResolver).registerInputStream(Uri.parse("content://emoji.fonts"), ByteArrayInputStream(byteArrayOf(1, 2)))
        // Now the two registered bytes must reach onLoaded.
        load()
        assertArrayEquals(byteArrayOf(1, 2), callback.font)
    }

    @Test
    fun preparedEventIsPersistedAndUnknownBackendDroppedWithAdapterTold() {
        val store = EventStore()
        val prepared = EventData(mapOf("prepared" to true))
        val failure = IllegalStateException()
        // cct always prepares to the same EventData and bad always throws, so both outcomes of
        // prepare are covered.
        val scheduler = EventScheduler(mapOf("cct" to DeliveryBackend { prepared }, "bad" to DeliveryBackend { throw failure }), store)
        val adapter = ReplyAdapter(j_2(0), 0)
        // No backend is named "none": nothing is stored and the reply is an
        // IllegalArgumentException.
        SwitchTaskRunnable(scheduler, EventContext("none"), adapter, EventData(mapOf())).run()
        assertTrue(store.events.isEmpty())
        assertTrue(j_2.lastReply is IllegalArgumentException)
        // A backend that throws passes that very exception on as the reply.
        SwitchTaskRunnable(scheduler, EventContext("bad"), adapter, EventData(mapOf())).run()
        assertSame(failure, j_2.lastReply)

        val event = EventContext("cct")
        SwitchTaskRunnable(scheduler, event, adapter, EventData(mapOf())).run()
        assertEquals(listOf(event to prepared), store.events)
        // A successful persist ends with a null reply.
        assertNull(j_2.lastReply)
    }

    @Test
    fun viewTransitionEndsAndEffectIsCompleted() {
        val group = FrameLayout(context)
        // The group needs a window, or attachment could not be observed.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(group)
        val view = View(context)
        group.addView(view)
        // startViewTransition keeps the view attached after removeView until the transition ends.
        group.startViewTransition(view)
        group.removeView(view)
        assertTrue(view.isAttachedToWindow)

        val controller = m_2()
        val effect = e_2(i0_2(controller))
        // Kind 3 must end the transition, detaching the view, and complete the effect on its
        // operation's controller.
        SwitchTaskRunnable(group, view, effect, 3).run()
        assertFalse(view.isAttachedToWindow)
        assertEquals(listOf(effect), controller.completed)
    }

    @Test
    fun webViewCallbacksReachDartOnlyForRegisteredProxies() {
        val sent = mutableListOf<Pair<String, Any?>>()
        // The messenger records each send and answers with the channel name, so each reply can be
        // matched to its send.
        val registrar = ProxyRegistrar { channel, message, reply -> sent += channel to message; reply(channel) }
        val client = WebViewClientProxy(ProxyApi(registrar))
        val channel = JavaScriptChannelProxy(ProxyApi(registrar))
        val webView = WebView(context)
        val cert = object : ClientCertRequest() {
            override fun getKeyTypes() = null
            override fun getPrincipals() = null
            override fun getHost() = "host"
            override fun getPort() = 443
            override fun proceed(privateKey: java.security.PrivateKey?, chain: Array<java.security.cert.X509Certificate>?) {}
            override fun ignore() {}
            override fun cancel() {}
        }
        // A dynamic proxy provides the request; every call answers whether the first argument is
        // the proxy itself, which makes equals work by identity in the list comparison.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { proxy, _, args ->
            proxy === args?.get(0)
        } as WebResourceRequest
        val tasks = listOf(
            SwitchTaskRunnable(client, webView, cert, 4),
            SwitchTaskRunnable(client, webView, request, 5),
            KindTaskRunnable(13, channel, "hi"),
        )
        // Nothing is registered yet, so nothing may be sent.
        tasks.forEach(Runnable::run)
        assertTrue(sent.isEmpty())

        // Added in this order, the client gets id 0, the WebView 1 and the channel 2.
        listOf(client, webView, channel).forEach { registrar.instanceManager.add(it) }
        // Runs each task again and reads the reply it produced.
        val replies = tasks.map { it.run(); j_2.lastReply }
        val pigeon = "dev.flutter.pigeon.webview_flutter_android."
        // Registered objects appear as their ids, while others, such as cert and request, pass
        // unchanged.
        assertEquals(listOf(
            pigeon + "WebViewClient.onReceivedClientCertRequest" to listOf(0L, 1L, cert),
            pigeon + "WebViewClient.requestLoading" to listOf(0L, 1L, request),
            pigeon + "JavaScriptChannel.postMessage" to listOf(2L, "hi"),
        ), sent)
        assertEquals(sent.map { it.first }, replies)
    }
}
