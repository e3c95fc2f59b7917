/*
 * Runs one of several actions chosen by the integer kind, casting the untyped target, payload and
 * extra to the types each branch needs. Only kind 2 uses the adapter field, which the
 * four-argument constructor sets, to report success or failure of scheduling an event. Kind 4 and
 * the fallback branch forward WebView client callbacks over a message channel, but only while the
 * proxy is still registered in the instance manager. Kinds 0 and 1 issue a completion or failure
 * callback even when their work throws.
 */
package app.dispatch

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.fragment.app.e_2

import com.hiennv.flutter_callkit_incoming.j_2

import io.flutter.embedding.android.F_2

import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Logger

import adapters.ResultAdapter
import core.EventContext
import core.EventData
import emoji.ExecutorLoadCallback
import emoji.FontRequestLoader
import emoji.MetadataLoadCallback
import emojiconfig.FontConfigs
import scheduling.EventScheduler
import tasks.CompletionSource
import webview.ReplyAdapter
import webview.WebViewClientProxy

/**
 * The operands are stored as Any? and cast only in run(), so a wrong type for the chosen kind
 * shows up as ClassCastException when the task executes; unlike KindTaskRunnable, kind comes last
 * here.
 */
class SwitchTaskRunnable(
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
    @JvmField val extra: Any?,
    @JvmField val kind: Int,
) : Runnable {

    // Kind 2 reports to the adapter: null once scheduled, else the error.
    @JvmField var adapter: ResultAdapter? = null

    constructor(
        scheduler: EventScheduler, context: EventContext, adapter: ResultAdapter, data: EventData
    ) : this(scheduler, context, data, 2) {
        // Scheduler, context and data fill target, payload and extra with kind 2. Instances built
        // with the primary constructor leave adapter null, and kind 2's replies are then skipped
        // by the safe calls.
        this.adapter = adapter
    }

    override fun run() {
        when (kind) {

            0 -> {
                val worker = target as IntentWorker
                val intent = payload as Intent
                val completion = extra as CompletionSource
                try {
                    worker.handleIntent(intent)
                } finally {
                    // The result is set to null in the finally block, so waiters are released even
                    // when handleIntent throws; that exception still propagates out of run().
                    completion.setResult(null)
                }
            }

            1 -> {
                val fontLoader = target as FontRequestLoader
                val callback = payload as MetadataLoadCallback
                val executor = extra as ThreadPoolExecutor
                try {
                    val config = FontConfigs.create(fontLoader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.loader
                    // The executor is assigned under the loader's own lock before load starts.
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = executor
                    }
                    config.loader.load(ExecutorLoadCallback(callback, executor))
                } catch (e: Throwable) {
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }

            2 -> {
                val scheduler = target as EventScheduler
                val transportContext = payload as EventContext
                val eventData = extra as EventData
                val logger: Logger = EventScheduler.LOGGER
                try {
                    // With no backend registered under this name, the event is dropped after a
                    // warning, and the adapter gets the error.
                    val transportFactory = scheduler.backendRegistry.get(transportContext.backendName())
                    if (transportFactory == null) {
                        val format = String.format(
                            "Transport backend '%s' is not registered",
                            transportContext.backendName()
                        )
                        logger.warning(format)
                        adapter?.reply(IllegalArgumentException(format))
                    } else {
                        // prepare runs before the task is built, so an exception from it reaches
                        // the catch below and nothing is passed to runLocked.
                        scheduler.guard.runLocked(
                            EventTaskRunnable(
                                scheduler,
                                transportContext,
                                transportFactory.prepare(eventData),
                                1
                            )
                        )
                        // The null reply, meaning success, is sent only after runLocked returns
                        // without throwing.
                        adapter?.reply(null)
                    }
                } catch (e2: Exception) {
                    // Exceptions are logged and handed to the adapter, not rethrown, so a
                    // scheduling failure never reaches the executor running this task.
                    logger.warning("Error scheduling event " + e2.message)
                    adapter?.reply(e2)
                }
            }

            3 -> {
                val viewGroup = target as ViewGroup
                val view = payload as View
                val effectInfo = extra as e_2
                // The view's transition on the parent ends before c.a.c is called with effectInfo.
                viewGroup.endViewTransition(view)
                effectInfo.c.a.c(effectInfo)
            }

            4 -> {
                val clientProxy = target as WebViewClientProxy
                val webView = payload as WebView
                val request = extra as ClientCertRequest
                val api = clientProxy.api
                val callback = j_2(9)
                val registrar = api.registrar
                // The client-certificate request is sent only while this proxy is still in the
                // instance manager; otherwise F_2.x is called with a missing-instance error.
                if (!registrar.instanceManager.contains(clientProxy)) {
                    F_2.x(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = registrar.messenger
                    val codec = registrar.codec()
                    // Sends a three-element list of proxy, web view and request, with a
                    // ReplyAdapter of mode 6 around j_2(9).
                    MessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        codec,
                        null
                    ).send(listOf(clientProxy, webView, request), ReplyAdapter(callback, 6))
                }
            }

            else -> {
                // This is the fallback for every kind other than 0 to 4. It forwards a
                // WebResourceRequest on the requestLoading channel and uses reply mode 7 instead
                // of kind 4's mode 6.
                val clientProxy = target as WebViewClientProxy
                val webView = payload as WebView
                val request = extra as WebResourceRequest
                val api = clientProxy.api
                val callback = j_2(9)
                val registrar = api.registrar
                if (!registrar.instanceManager.contains(clientProxy)) {
                    F_2.x(
                        "missing-instance-error",
                        "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = registrar.messenger
                    val codec = registrar.codec()
                    MessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        codec,
                        null
                    ).send(listOf(clientProxy, webView, request), ReplyAdapter(callback, 7))
                }
            }
        }
    }
}
