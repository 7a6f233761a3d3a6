package lanrabex.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import dagger.Lazy;
import lanrabex.dispatch.MessageFactory;
import lanrabex.dispatch.MessageType;
import ru.pelraro.notify.core.api.ApiGroup;

@RunWith(RobolectricTestRunner.class)
public class NotifyCoreTest {

    @Rule
    public final CoreTestSupport core = new CoreTestSupport();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is read as [handling thread, payload].
     */
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();

    @Test
    public void postedMessageReachesBusHandlerOnDispatchThread() throws Exception {
        CoreTestSupport.register(MessageType.APP_ON_LOW_MEMORY, received);

        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.APP_ON_LOW_MEMORY, "payload"));

        // poll gives null after five seconds, so a message that never arrives fails on the next
        // line instead of hanging the test.
        Object[] handled = received.poll(5, TimeUnit.SECONDS);
        assertEquals("payload", handled[1]);
        // The handler must run on the dispatcher's looper thread, not on the posting thread.
        assertSame(core.get().getDispatcher().getLooper().getThread(), handled[0]);
    }

    @Test
    public void postAndWaitReturnsAfterTheMessageWasHandled() throws Exception {
        AtomicBoolean handled = new AtomicBoolean();
        // The bus only takes registrations on the dispatch thread.
        CoreTestSupport.onDispatchThread(() -> AppComponentHolder.component.getBus().register(
                Collections.singletonList(MessageType.APP_ON_LOW_STORAGE), message -> {
                    try {
                        // A slow handler means a postAndWait that returned before handling
                        // finished would still see false here.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    handled.set(true);
                    return true;
                }));

        core.get().postAndWait(MessageFactory.create(MessageType.APP_ON_LOW_STORAGE));

        assertTrue(handled.get());
    }

    @Test
    public void apiGroupPluginsAreInitializedOnDispatchThreadBeforeTheGroup() throws Exception {
        BlockingQueue<String> steps = new LinkedBlockingQueue<>();
        List<Lazy<Initializable>> plugins = new ArrayList<>();
        // A plugin registers on the bus, which only the dispatch thread may do.
        plugins.add(() -> () -> {
            AppComponentHolder.component.getBus().register(
                    Collections.singletonList(MessageType.APP_ON_LOW_MEMORY), message -> true);
            steps.add("plugin on " + Thread.currentThread().getName());
        });
        core.get().addApiGroup(new ApiGroup() {
            @Override
            public List<Lazy<Initializable>> getPlugins() {
                return plugins;
            }

            @Override
            public void initialize() {
                steps.add("group");
            }
        });

        // The thread name shows the plugin ran on the worker, and the plugin step coming first
        // shows the order.
        assertEquals("plugin on notify_core_worker", steps.poll(5, TimeUnit.SECONDS));
        assertEquals("group", steps.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void uncaughtExceptionOnWorkerBecomesUnhandledExceptionMessage() throws Exception {
        CoreTestSupport.register(MessageType.API_INTERNAL_UNHANDLED_EXCEPTION, received);
        RuntimeException failure = new IllegalStateException("boom");

        // The throw escapes a task run by the dispatcher itself.
        core.get().getDispatcher().post(() -> {
            throw failure;
        });

        // The payload is a pair of the failing thread and the thrown exception, not a copy of it.
        Pair<?, ?> reported = (Pair<?, ?>) received.poll(5, TimeUnit.SECONDS)[1];
        assertSame(core.get().getDispatcher().getLooper().getThread(), reported.first);
        assertSame(failure, reported.second);
    }
}
