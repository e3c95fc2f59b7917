/*
 * Robolectric tests that run KindTaskRunnable once per kind and check where its arguments end up:
 * dispatchers, completions, sessions, services, renderers, providers and futures. Each test builds
 * the targets, runs the task directly on the test thread and asserts on what the targets recorded.
 */
package app.dispatch

import activity.*
import android.app.job.JobParameters
import android.content.Intent
import android.graphics.*
import android.os.*
import androidx.fragment.app.*
import apps.AppInstance
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.hiennv.flutter_callkit_incoming.*
import completers.FutureCompleter
import components.*
import executors.SequentialExecutor
import fonts.TypefaceCallback
import futures.BaseFuture
import imaging.BitmapRenderer
import inject.InstanceProvider
import io.agora.agora_rtc_ng.TextureRenderer
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.*
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sessions.*
import strictmode.PolicyViolation
import tasks.CompletionSource
import threads.*
import webview.ReplyAdapter

@RunWith(RobolectricTestRunner::class)
class KindTaskRunnableTest {

    @Test
    fun intentIsDispatched() {
        val intent = Intent("go")
        var dispatched: Intent? = null
        // Kind 0 must hand over the very intent, not a copy.
        KindTaskRunnable(0, IntentDispatcher { dispatched = it }, intent).run()
        assertSame(intent, dispatched)
    }

    @Test
    fun valueTaskResultOrExceptionGoesToCompletion() {
        val done = CompletionSource()
        // Kind 1 puts the computed value into the completion, or the thrown exception as its
        // cause; the timeout on get keeps a broken task from hanging the test.
        KindTaskRunnable(1, ValueTask { 7 }, done).run()
        assertEquals(7, done.get(1, SECONDS))
        val failed = CompletionSource()
        KindTaskRunnable(1, ValueTask { throw IOException() }, failed).run()
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get(1, SECONDS) }.cause is IOException)
    }

    @Test
    fun sessionStateIsEnteredMadeActiveAndAnnounced() {
        val steps = mutableListOf<Any?>()
        val session = Session { steps += "announced" }
        // The enter action records activeState, so a null entry shows the action runs before the
        // state is set, and "announced" after it shows the callback runs last.
        val state = SessionState({ steps += session.activeState }, null, null)
        KindTaskRunnable(2, session, state).run()
        assertEquals(listOf(null, "announced"), steps)
        assertSame(state, session.activeState)
    }

    @Test
    fun readySessionIsDispatchedBeforeEarlierOnesAndInactiveOneLosesItsKey() {
        val dispatched = mutableListOf<Session>()
        val manager = SessionManager { dispatched += it }
        // Builds a pending session under key whose endpoint answers active.
        fun session(key: String, active: Boolean) = Session {}.also {
            it.activeState = SessionState({}, SessionConnection { active }, key)
            manager.pendingSessions += it
            manager.sessionsByKey[key] = it
        }
        val earlier = Session {}
        manager.readySessions += earlier
        val inactive = session("inactive", false)
        val active = session("active", true)
        // The inactive session runs first; its endpoint answers false, so it must lose its key in
        // sessionsByKey.
        KindTaskRunnable(3, manager, inactive).run()
        KindTaskRunnable(3, manager, active).run()
        // take(3) checks only the first three dispatches: inactive, then the already ready
        // earlier, then active.
        assertEquals(listOf(inactive, earlier, active), dispatched.take(3))
        assertEquals(setOf("active"), manager.sessionsByKey.keys)
        assertEquals(setOf(earlier, inactive, active), manager.readySessions)
        assertTrue(manager.pendingSessions.isEmpty())
    }

    @Test
    fun jobIsFinishedWithoutReschedule() {
        // The shadow records jobFinished, so the asserts below show kind 4 finished the job
        // without asking for a reschedule.
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // Parameters read from an empty Parcel; the test reads nothing from them.
        KindTaskRunnable(4, service, JobParameters.CREATOR.createFromParcel(Parcel.obtain())).run()
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun policyViolationIsLoggedAndThrown() {
        val violation = PolicyViolation("bad")
        // Kind 5 must rethrow the same violation object after logging it.
        assertSame(violation, assertThrows(PolicyViolation::class.java) { KindTaskRunnable(5, "Home", violation).run() })
        // single() also fails if the violation was logged more than once; the message must end
        // with the name given as target.
        val log = ShadowLog.getLogsForTag("FragmentStrictMode").single()
        assertSame(violation, log.throwable)
        assertTrue(log.msg.endsWith("Home"))
    }

    @Test
    fun fragmentOperationGoesToController() {
        val controller = m_2()
        // The operation is built on the same controller it is sent to, whose list must then hold
        // exactly it.
        val operation = i0_2(controller)
        KindTaskRunnable(6, controller, operation).run()
        assertEquals(listOf(operation), controller.operations)
    }

    @Test
    fun componentHearsActivityLifecycle() {
        // Created before the component is added, so its create event is already past.
        val activity = Robolectric.buildActivity(LifecycleActivity::class.java).create()
        val events = mutableListOf<Any>()
        KindTaskRunnable(7, activity.get(), ActivityComponent { host, event -> events += host to event }).run()
        activity.destroy()
        // Only destroy is heard, paired with the activity itself.
        assertEquals(listOf(activity.get() to "destroy"), events)
    }

    @Test
    fun callEventGoesToHandler() {
        val handler = FlutterCallkitIncomingPlugin.EventCallbackHandler()
        // Kind 8 must hand the map over once, unchanged.
        KindTaskRunnable(8, handler, mapOf("event" to "ring")).run()
        assertEquals(listOf(mapOf("event" to "ring")), handler.events)
    }

    @Test
    fun sequentialExecutorRunsTasksInOrderPastAFailure() {
        val handedOn = ArrayDeque<Runnable>()
        // The wrapped executor only queues tasks, so the test decides when each runs.
        val executor = SequentialExecutor(handedOn::add)
        val ran = mutableListOf<Int>()
        executor.execute { ran += 1 }
        executor.execute { throw IllegalStateException() }
        executor.execute { ran += 3 }
        // Only the first task is handed on before any has run, so the executor waits for the
        // active one.
        assertEquals(1, handedOn.size)
        // runCatching swallows the second task's exception so the loop goes on; the third task
        // must still be handed on and run.
        while (handedOn.isNotEmpty()) runCatching { handedOn.poll().run() }
        assertEquals(listOf(1, 3), ran)
    }

    @Test
    fun textureDataGoesToRenderer() {
        val renderer = TextureRenderer()
        val data = hashMapOf<String, Any>("textureId" to 1)
        // Kind 10 must pass the same map to the renderer.
        KindTaskRunnable(10, renderer, data).run()
        assertEquals(listOf(data), renderer.sent)
    }

    @Test
    fun namedAppIsDeletedAndUnknownNameFails() {
        // Registers the name so the first delete finds it.
        AppInstance.initialize("app")
        val deleted = CompletionSource()
        KindTaskRunnable(11, "app", deleted).run()
        // A successful delete completes with a null result.
        assertNull(deleted.get(1, SECONDS))
        val unknown = CompletionSource()
        // The same name again: it is gone, so the lookup fails and the completion holds an
        // IllegalStateException.
        KindTaskRunnable(11, "app", unknown).run()
        assertTrue(assertThrows(ExecutionException::class.java) { unknown.get(1, SECONDS) }.cause is IllegalStateException)
    }

    @Test
    fun messageIntentGoesToBackgroundIsolateWithItsLatch() {
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // This form takes no kind; it must count the latch down and add the intent to the isolate
        // kept in the companion, which all tests share, hence last().
        KindTaskRunnable(intent, latch).run()
        assertEquals(0, latch.count)
        assertSame(intent, FlutterFirebaseMessagingBackgroundService.p.intents.last())
    }

    @Test
    fun bitmapGoesToSink() {
        // A 1x1 bitmap is enough, since only identity is checked.
        val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        var rendered: Bitmap? = null
        KindTaskRunnable(14, BitmapRenderer { rendered = it }, bitmap).run()
        assertSame(bitmap, rendered)
    }

    @Test
    fun typefaceGoesToCallback() {
        var loaded: Typeface? = null
        KindTaskRunnable(15, TypefaceCallback { loaded = it }, Typeface.DEFAULT).run()
        assertSame(Typeface.DEFAULT, loaded)
    }

    @Test
    fun deferredProviderIsResolvedOnlyOnce() {
        val provider = DeferredProvider(ReplyAdapter(j_2(0), 0))
        // Kind 16 must make this provider the delegate and clear handler; a second resolve throws
        // and leaves the first delegate in place.
        KindTaskRunnable(16, provider, InstanceProvider { "first" }).run()
        assertNull(provider.handler)
        assertThrows(IllegalStateException::class.java) {
            KindTaskRunnable(16, provider, InstanceProvider { "second" }).run()
        }
        assertEquals("first", provider.get())
    }

    @Test
    fun lazySetQueuesProviderUntilResolved() {
        val provider = InstanceProvider { "value" }
        val unresolved = LazySetProvider(null)
        // values null means unresolved, so kind 17 queues the provider; with a set present, the
        // provider's value is added at once.
        KindTaskRunnable(17, unresolved, provider).run()
        assertEquals(listOf(provider), unresolved.pending)
        val resolved = LazySetProvider(mutableSetOf())
        KindTaskRunnable(17, resolved, provider).run()
        assertEquals(setOf("value"), resolved.values)
    }

    @Test
    fun taskRunsWithPriorityAndPolicyOfItsSettings() {
        // Applying a policy built this way lets its toString be compared after the task runs.
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().penaltyLog().build()
        val seen = mutableListOf<Any>()
        // A fresh thread keeps the priority and policy changes off the test thread.
        val thread = Thread {
            KindTaskRunnable(18, ThreadSettings(Process.THREAD_PRIORITY_BACKGROUND, policy), Runnable {
                seen += Process.getThreadPriority(Process.myTid())
                seen += StrictMode.getThreadPolicy().toString()
            }).run()
        }
        thread.start()
        thread.join()
        // Both were read inside the task, so they show the settings were in force while it ran.
        assertEquals(listOf(Process.THREAD_PRIORITY_BACKGROUND, policy.toString()), seen)
    }

    @Test
    fun callableCompletesFutureOnce() {
        // Runs kind 19 against the future and checks it holds a value afterwards in every case.
        fun complete(call: Callable<Any?>, future: TaskFuture = TaskFuture()) =
            future.also {
                KindTaskRunnable(19, call, FutureCompleter(it)).run()
                assertNotNull(it.value)
            }
        assertEquals("value", complete({ "value" }).get())
        // A null result is stored as NULL so the future counts as done, and get turns it back into
        // null.
        val empty = complete({ null })
        assertSame(BaseFuture.NULL, empty.value)
        assertNull(empty.get())
        // A future already holding a value keeps it, because the compare-and-set from null fails.
        val held = TaskFuture().apply { value = "held" }
        assertEquals("held", complete({ "value" }, held).get())
        // A thrown exception becomes a Failure, and get rethrows it wrapped in ExecutionException.
        val failed = complete({ throw IOException() })
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get() }.cause is IOException)
    }
}
