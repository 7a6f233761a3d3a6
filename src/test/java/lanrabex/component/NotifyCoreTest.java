package lanrabex.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Pair;

import org.junit.After;
import org.junit.Before;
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

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    private NotifyCore core;

    @Before
    public void startCore() {
        CoreTestSupport.resetHolder();
        core = AppComponentHolder.getAppComponent(context).get();
    }

    @After
    public void stopCore() {
        core.taskExecutor.workerQueue.shutdown();
    }

    @Test
    public void postedMessageReachesBusHandlerOnDispatchThread() throws Exception {
        CoreTestSupport.register(MessageType.APP_ON_LOW_MEMORY, received);

        AppComponentHolder.postMessage(context, MessageFactory.create(MessageType.APP_ON_LOW_MEMORY, "payload"));

        Object[] handled = received.poll(5, TimeUnit.SECONDS);
        assertEquals("payload", handled[1]);
        assertSame(core.getDispatcher().getLooper().getThread(), handled[0]);
    }

    @Test
    public void postAndWaitReturnsAfterTheMessageWasHandled() throws Exception {
        AtomicBoolean handled = new AtomicBoolean();
        CoreTestSupport.onDispatchThread(core, () -> AppComponentHolder.component.getBus().register(
                Collections.singletonList(MessageType.APP_ON_LOW_STORAGE), message -> {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                    handled.set(true);
                    return true;
                }));

        core.postAndWait(MessageFactory.create(MessageType.APP_ON_LOW_STORAGE));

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
        core.addApiGroup(new ApiGroup() {
            @Override
            public List<Lazy<Initializable>> getPlugins() {
                return plugins;
            }

            @Override
            public void initialize() {
                steps.add("group");
            }
        });

        assertEquals("plugin on notify_core_worker", steps.poll(5, TimeUnit.SECONDS));
        assertEquals("group", steps.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void uncaughtExceptionOnWorkerBecomesUnhandledExceptionMessage() throws Exception {
        CoreTestSupport.register(MessageType.API_INTERNAL_UNHANDLED_EXCEPTION, received);
        RuntimeException failure = new IllegalStateException("boom");

        core.getDispatcher().post(() -> {
            throw failure;
        });

        Pair<?, ?> reported = (Pair<?, ?>) received.poll(5, TimeUnit.SECONDS)[1];
        assertSame(core.getDispatcher().getLooper().getThread(), reported.first);
        assertSame(failure, reported.second);
    }
}
