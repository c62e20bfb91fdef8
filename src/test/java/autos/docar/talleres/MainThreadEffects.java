/*
 * The compose rule's dispatcher for the screens' effects, keeping them on the main thread as a
 * device does. The rule's own (UnconfinedTestDispatcher) lets a coroutine go on on whichever thread
 * resumes it: after a request, OkHttp's. The rule then announces that coroutine's state writes from
 * there, while the main thread may be composing; a composition that began before the write and had
 * not yet read the state never hears of it (the customer dialog kept its progress bar). Here a
 * resumption on another thread is posted to the main thread; on the main thread a coroutine goes
 * on at once, as under the rule's own, those resumed meanwhile queued behind it. It is Java because
 * Kotlin can't extend TestDispatcher, whose constructor is internal, and abstract because javac
 * can't see that TestDispatcher implements the one hidden member (timeoutMessage) that it lacks.
 */
package autos.docar.talleres;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayDeque;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.test.TestCoroutineScheduler;
import kotlinx.coroutines.test.TestDispatcher;

public abstract class MainThreadEffects extends TestDispatcher {
    private final TestCoroutineScheduler scheduler = new TestCoroutineScheduler();
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean running;

    @Override
    public TestCoroutineScheduler getScheduler() {
        return scheduler;
    }

    /** Always: the rule asks once, when a coroutine first suspends, whether to pass by here at all. */
    @Override
    public boolean isDispatchNeeded(CoroutineContext context) {
        return true;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(block);
            return;
        }
        queue.add(block);
        if (running) return;
        running = true;
        try {
            for (Runnable next = queue.poll(); next != null; next = queue.poll()) next.run();
        } finally {
            running = false;
        }
    }
}
