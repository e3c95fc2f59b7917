/*
 * Runs one of many unrelated actions chosen by the integer kind, with target and payload stored as
 * untyped values and cast to the types each branch expects. The caller builds the object with a
 * kind and two operands; run() picks the branch and casts the operands. A kind paired with the
 * wrong operand types fails with ClassCastException only when run() executes. Several branches
 * hand a computed value or a caught exception to a CompletionSource or future, so code waiting on
 * it is released even when the work fails. Other branches switch session state, finish a scheduled
 * job, rethrow a policy violation or forward a message over a platform channel.
 */
package app.dispatch

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.StrictMode
import android.util.Log

import androidx.fragment.app.i0_2
import androidx.fragment.app.m0
import androidx.fragment.app.m_2

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import com.hiennv.flutter_callkit_incoming.j_2
import io.agora.agora_rtc_ng.TextureRenderer
import io.flutter.embedding.android.F_2
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

import activity.ActivityComponent
import activity.LifecycleActivity
import adapters.ObserverAdapter
import adapters.ResultAdapter
import apps.AppInstance
import completers.FutureCompleter
import components.DeferredProvider
import components.LazySetProvider
import executors.SequentialExecutor
import fonts.TypefaceCallback
import futures.BaseFuture
import imaging.BitmapRenderer
import inject.InstanceProvider
import sessions.Session
import sessions.SessionManager
import sessions.SessionState
import strictmode.PolicyViolation
import tasks.CompletionSource
import threads.TaskFuture
import threads.ThreadSettings
import webview.JavaScriptChannelProxy
import webview.ReplyAdapter

/**
 * Each kind expects specific runtime types in target and payload, and nothing is checked at
 * construction, so a wrong pairing throws ClassCastException inside run().
 */
class KindTaskRunnable(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
    @JvmField val payload: Any?,
) : Runnable {

    /**
     * Argument order is swapped here: the latch goes into target and the intent into payload,
     * which matches the casts in kind 12.
     */
    constructor(intent: Intent, latch: CountDownLatch) : this(12, latch, intent)

    override fun run() {
        when (kind) {

            0 -> (target as IntentDispatcher).dispatch(payload as Intent)

            1 -> {
                val task = target as ValueTask
                val completion = payload as CompletionSource
                try {
                    // Any Exception from compute() goes to the completion source instead of
                    // propagating; Errors are not caught and escape run().
                    completion.setResult(task.compute())
                } catch (t: Exception) {
                    completion.setException(t)
                }
            }

            2 -> {
                val session = target as Session
                val state = payload as SessionState
                // The enter action runs before the state becomes active, and the change callback
                // fires only after activeState is updated, so the callback sees the new state; if
                // enterAction throws, neither later step happens.
                state.enterAction.run()
                session.activeState = state
                session.stateChangeCallback.run()
            }

            3 -> {
                val source = target as SessionManager
                val session = payload as Session
                synchronized(source) {
                    // The copy is taken before the session is added, so the loop below
                    // re-dispatches only sessions that were already ready, and the moved session
                    // is dispatched first and only once.
                    val previous = HashSet(source.readySessions)
                    source.pendingSessions.remove(session)
                    source.readySessions.add(session)

                    // Drop the key mapping unless the session's endpoint is still active.
                    val state = session.activeState
                    val connection = state?.connection
                    if (state == null || connection == null || !connection.endpoint.isActive()) {
                        if (session.activeState?.key() != null) {
                            source.sessionsByKey.remove(session.activeState?.key())
                        }
                    }

                    source.dispatch(session)
                    for (readySession in previous) {
                        source.dispatch(readySession)
                    }
                }
            }

            4 -> {
                val service: JobService = target as JobInfoSchedulerService
                val params = payload as JobParameters
                // Passing false tells JobScheduler that the job should not be rescheduled.
                service.jobFinished(params, false)
            }

            5 -> {
                val fragmentName = target as String?
                val violation = payload as PolicyViolation
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + fragmentName, violation)
                // The violation is thrown after logging, so it propagates out of run() on
                // whichever thread executes this runnable.
                throw violation
            }

            6 -> {
                val controller: m0 = target as m_2
                val operation = payload as i0_2
                controller.a(operation)
            }

            7 -> {
                val hostActivity = target as LifecycleActivity
                val component = payload as ActivityComponent
                // Wraps the component and host in an ObserverAdapter of mode 1 and passes it to
                // the host lifecycle's a.
                hostActivity.lifecycle.a(ObserverAdapter(1, component, hostActivity))
            }

            8 -> FlutterCallkitIncomingPlugin.EventCallbackHandler.a(
                target as FlutterCallkitIncomingPlugin.EventCallbackHandler,
                payload as Map<String, Any>
            )

            9 -> {
                val executor = target as SequentialExecutor
                val task = payload as Runnable
                try {
                    // The finally block calls runNext even when the task throws, so the executor
                    // moves on, and the task's exception still leaves run() afterwards.
                    task.run()
                } finally {
                    executor.runNext()
                }
            }

            10 -> TextureRenderer.a(target as TextureRenderer, payload as HashMap<String, Any>)

            11 -> {
                val appName = target as String
                val completion = payload as CompletionSource
                try {
                    val app = AppInstance.getInstance(appName)
                    try {
                        // An IllegalStateException from delete is swallowed, so the completion
                        // still gets a null result; an exception from getInstance skips delete and
                        // fails the completion instead.
                        app.delete()
                    } catch (e: IllegalStateException) {
                        // ignored
                    }
                    completion.setResult(null)
                } catch (e: Exception) {
                    completion.setException(e)
                }
            }

            12 -> {
                val intent = payload as Intent
                val latch = target as CountDownLatch
                FlutterFirebaseMessagingBackgroundService.p.a(intent, latch)
            }

            13 -> {
                val channelProxy = target as JavaScriptChannelProxy
                val message = payload as String
                val api = channelProxy.api
                val callback = j_2(7)
                val registrar = api.registrar
                // The message goes over the channel only while the instance manager still holds
                // this proxy; otherwise F_2.x is called with a missing-instance error and nothing
                // is sent.
                if (!registrar.instanceManager.contains(channelProxy)) {
                    F_2.x(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val messenger = registrar.messenger
                    val codec = registrar.codec()
                    // Sends a two-element list of proxy and message, with a ResultAdapter of mode
                    // 17 around j_2(7) to take the reply.
                    MessageChannel(
                        messenger,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                        null
                    ).send(listOf(channelProxy, message), ResultAdapter(callback, 17))
                }
            }

            14 -> {
                val renderer = target as BitmapRenderer
                val bitmap = payload as Bitmap
                renderer.sink.accept(bitmap)
            }

            15 -> {
                val typefaceLoader = target as TypefaceCallback
                val typeface = payload as Typeface
                typefaceLoader.onTypeface(typeface)
            }

            16 -> {
                // Resolves the deferred provider; allowed only once.
                val provider = target as DeferredProvider
                val inner = payload as InstanceProvider
                // This is a reference check against the EMPTY sentinel, so any delegate already
                // set makes a second call throw before any state changes.
                if (provider.delegate !== DeferredProvider.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                var readyHandler: ReplyAdapter?
                synchronized(provider) {
                    readyHandler = provider.handler
                    provider.handler = null
                    provider.delegate = inner
                }
                readyHandler!!
            }

            17 -> {
                // Values are collected once resolved; until then the providers are kept.
                val lazySet = target as LazySetProvider
                val inner = payload as InstanceProvider
                synchronized(lazySet) {
                    // While values is null, the provider is only queued. Once values exists, get()
                    // is called at once, under the set's lock, and its result is added.
                    if (lazySet.values == null) {
                        lazySet.pending.add(inner)
                    } else {
                        lazySet.values.add(inner.get())
                    }
                }
            }

            18 -> {
                // Applies the configured priority and thread policy before running the task.
                val settings = target as ThreadSettings
                val task = payload as Runnable
                // Priority and policy are applied to the current thread and left in place after
                // the task, so they carry over to later work on that thread. A null policy leaves
                // the thread's current policy unchanged.
                android.os.Process.setThreadPriority(settings.priority)
                val policy = settings.policy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                task.run()
            }

            else -> {
                // This is the fallback for every kind not listed above, negative values included.
                val pool = target as Callable<*>
                val record = payload as FutureCompleter
                try {
                    val result: Any? = pool.call()
                    val future = record.future as TaskFuture
                    // A null result is swapped for the NULL sentinel, because the CAS below
                    // expects null as the not-yet-completed value. If the future already holds a
                    // value, the CAS fails and complete is skipped.
                    val value = if (result == null) BaseFuture.NULL else result
                    if (BaseFuture.ATOMIC.casValue(future, null, value)) {
                        BaseFuture.complete(future)
                    }
                } catch (ex: Exception) {
                    // Exceptions from call() and from the TaskFuture cast both end up in the
                    // record rather than escaping run().
                    record.setException(ex)
                }
            }
        }
    }
}
