package lanrabex.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lanrabex.component.AppComponentHolder;
import lanrabex.component.CoreTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ComponentMessageRouterTest {

    @Rule
    public final CoreTestSupport core = new CoreTestSupport();

    @Test
    public void messagesOfOneAndOfSeveralArgumentsReachTheHandlerOnTheDispatchThread() throws Exception {
        // The bus is this router; the test depends on that cast.
        ComponentMessageRouter router = (ComponentMessageRouter) AppComponentHolder.component.getBus();
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
        // The handler is registered on the dispatch thread, as the bus requires.
        CoreTestSupport.onDispatchThread(() -> router.register(
                Collections.singletonList(MessageType.NOTIFY_STATE_SWITCH),
                message -> received.add(new Object[]{Thread.currentThread(), MessageFactory.getPayload(message, 0),
                        message.obj instanceof Object[] ? MessageFactory.getPayload(message, 1) : null})));

        router.post(MessageFactory.create(MessageType.NOTIFY_STATE_SWITCH, "only"));
        // The two messages are polled back in the order they were posted.
        router.post(MessageFactory.create(MessageType.NOTIFY_STATE_SWITCH, "first", 2));

        Thread dispatchThread = core.get().getDispatcher().getLooper().getThread();
        Object[] one = received.poll(5, TimeUnit.SECONDS);
        assertSame(dispatchThread, one[0]);
        assertEquals("only", one[1]);
        assertNull(one[2]);
        Object[] several = received.poll(5, TimeUnit.SECONDS);
        assertSame(dispatchThread, several[0]);
        assertEquals("first", several[1]);
        // The boxed Integer 2 must come through unchanged, not as a string.
        assertEquals(2, several[2]);
    }
}
