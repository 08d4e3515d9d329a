/*
 * Checks how LemonEventManager keeps handlers. One-shot handlers are keyed by business type, app
 * and request id, and lasting ones by module and command. The tests also cover timing out by age
 * and clearing. The manager is a shared singleton, so each test uses its own request id (1, 2, 3)
 * to stay apart from the others.
 */
package tech.ixdevel.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.pdu.LemonBasePackage;

public class LemonEventManagerTest {

    private final LemonEventManager manager = LemonEventManager.getInstance();

    /**
     * JUnit builds a new test instance per test method, so this counter starts at 0 in each test.
     */
    private final AtomicInteger timeouts = new AtomicInteger();

    private final BaseEventHandler handler = new BaseEventHandler() {
        @Override
        public LemonBasePackage handleMessage(LemonBasePackage request) {
            return null;
        }

        @Override
        public void onTimeout() {
            timeouts.incrementAndGet();
        }
    };

    @Test
    public void requestHandlerIsHandedOutOnce() {
        manager.registHandler(EBiz.BIZ_DATA, "app", 1L, handler);
        assertSame(handler, manager.getHandler(EBiz.BIZ_DATA, "app", 1L));
        assertNull(manager.getHandler(EBiz.BIZ_DATA, "app", 1L));
    }

    @Test
    public void checkTimesOutOnlyOldRequestHandlers() throws Exception {
        manager.registHandler(EBiz.BIZ_SYS, "app", 2L, handler);
        // A handler registered a moment ago must survive check(30).
        manager.check(30);
        assertEquals(0, timeouts.get());

        Thread.sleep(1100);
        // After sleeping 1100 ms, check(0) must call onTimeout exactly once and remove the
        // handler, so a later lookup gives null.
        manager.check(0);
        assertEquals(1, timeouts.get());
        assertNull(manager.getHandler(EBiz.BIZ_SYS, "app", 2L));
    }

    @Test
    public void clearDropsPendingRequestsButKeepsSubscriptions() {
        manager.registHandler(EBiz.BIZ_DATA, "app", 3L, handler);
        manager.registHandler(EBiz.BIZ_DATA, "app", 100, 2, handler);
        manager.clearRequestHandler();
        assertNull(manager.getHandler(EBiz.BIZ_DATA, "app", 3L));
        assertSame(handler, manager.getHandler(EBiz.BIZ_DATA, "app", 100, 2));
        // Clearing is not a timeout, so onTimeout must not run for the dropped handler.
        assertEquals(0, timeouts.get());
    }
}
