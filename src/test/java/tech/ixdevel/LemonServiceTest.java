/*
 * Runs the LemonService singleton end to end against LemonConnectorStub. That class is a local
 * connector with an HTTP lookup and push server plus a TCP frame server, on two random free ports.
 * Every test shares the one service started in startStandIn and the static semaphores its
 * connection listener releases. Each test therefore assumes the earlier ones ran: test08 replaces
 * the server object and test09 stops the service. Answers turns a BaseMessageSendListener into a
 * queue that a test can wait on.
 */
package tech.ixdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.TextNotifyEventHandler;
import tech.ixdevel.exception.BaseLemonException;
import tech.ixdevel.lb.LbUtil;
import tech.ixdevel.net.pdu.ECommand;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.stub.LemonConnectorStub;

/**
 * LemonService对接连接器替身，按方法名顺序执行：注册、收发、推送、重连、停止
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LemonServiceTest {

    /**
     * Every wait in this class uses this bound, whether on a semaphore, a queue or an answer. A
     * step that never happens therefore fails after 20 seconds instead of blocking the run.
     */
    private static final long WAIT = 20;  // s

    private static int httpPort;
    private static int tcpPort;
    private static String url;
    private static LemonConnectorStub stub;

    /**
     * Each semaphore starts with no permits and gains one per listener callback. tryAcquire both
     * waits for the event and consumes it, so a second registration, as in test08, needs a second
     * release.
     */
    private static final Semaphore registered = new Semaphore(0);
    private static final Semaphore closed = new Semaphore(0);
    private static final Semaphore stopped = new Semaphore(0);

    /**
     * This is the same singleton instance that startStandIn initialises and that every test and
     * stopStandIn use.
     */
    private static final LemonService service = LemonService.getInstance();

    /**
     * 查找高于32767的空闲端口
     */
    private static int freePort() {
        Random random = new Random();
        while (true) {
            // nextInt(20000) gives 0 to 19999, so candidate ports fall in 40000 to 59999.
            int port = 40000 + random.nextInt(20000);
            // Binding succeeds only when the port is free. The try-with-resources closes the
            // socket again at once, so the connector server can bind the port later.
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // 已占用，换一个
            }
        }
    }

    @BeforeClass
    public static void startStandIn() throws Exception {
        httpPort = freePort();
        tcpPort = freePort();
        // The path must match the lookup context that LemonConnectorStub registers.
        url = "http://127.0.0.1:" + httpPort + "/api/connectors/aollocation";
        stub = new LemonConnectorStub(httpPort, tcpPort);
        stub.start();

        service.init("app-test", new BaseConnectionListener() {
            @Override
            public void onRegistry() {
                registered.release();
            }

            @Override
            public void onClosed() {
                closed.release();
            }

            @Override
            public void onStopped() {
                stopped.release();
            }
        });
        service.changeUrl(url);
        // start below must still register within WAIT. The test therefore relies on the empty URL
        // not replacing the valid one set just before.
        service.changeUrl("");
        service.start();
        // start is expected to do the HTTP lookup and the TCP registration on its own. The permit
        // proves that onRegistry fired.
        assertTrue("registered", registered.tryAcquire(WAIT, TimeUnit.SECONDS));
    }

    @AfterClass
    public static void stopStandIn() {
        // When every test has run, test09 has already stopped the service, and stub is the server
        // created in test08.
        service.stop();
        stub.stop();
    }

    /**
     * 收集响应包的监听器
     */
    private static class Answers extends BaseMessageSendListener {
        /**
         * Capacity 4: add throws IllegalStateException once four answers sit unread.
         */
        final BlockingQueue<LemonBasePackage> answers;
        boolean sent = false;
        boolean failed = false;

        Answers() {
            this(new ArrayBlockingQueue<LemonBasePackage>(4));
        }

        /**
         * The queue is built before the super call so the anonymous handler can capture it. A
         * field of this object cannot be used before super() returns.
         */
        private Answers(final BlockingQueue<LemonBasePackage> answers) {
            super(new BaseEventHandler() {
                @Override
                public LemonBasePackage handleMessage(LemonBasePackage request) {
                    answers.add(request);
                    return null;
                }
            });
            this.answers = answers;
        }

        @Override
        public void onFail(ELemonErrorCode errorCode) {
            failed = true;
        }

        @Override
        public void onSendComplete() {
            sent = true;
        }

        /**
         * Waits up to WAIT seconds for the next answer and checks its command id. For example,
         * next(1) after test05's send expects the echoed package with command 1.
         */
        LemonBasePackage next(int commandId) throws InterruptedException {
            LemonBasePackage answer = answers.poll(WAIT, TimeUnit.SECONDS);
            assertNotNull("answer", answer);
            assertEquals(commandId, answer.getCommandId());
            return answer;
        }
    }

    private static String text(LemonBasePackage pack) {
        return new String(pack.getBody(), StandardCharsets.UTF_8);
    }

    private static void post(String path, String body) throws IOException {
        // Posts straight to the connector's HTTP port, which turns /push and /notify bodies into
        // frames sent to every connected client.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code is what actually sends the request and waits for the reply.
        // The connector's handlers always answer 200.
        assertEquals(200, connection.getResponseCode());
    }

    @Test
    public void test01RegisterRejectsEmptyAppIdAndFailedLookup() throws Exception {
        try {
            // init must reject an empty appId with BaseLemonException.
            service.init("", null);
            fail("empty appId accepted");
        } catch (BaseLemonException expected) {
        }
        try {
            // The connector answers an empty appKey with a FailResponse, and getNodeAddress is
            // expected to turn that into BaseLemonException.
            LbUtil.getInstance().getNodeAddress(url, "");
            fail("failed lookup accepted");
        } catch (BaseLemonException expected) {
        }
    }

    @Test
    public void test02BindUser() throws Exception {
        Answers listener = new Answers();
        // bindUserId takes a handler rather than a listener, so only the queue-filling handler is
        // passed. The answer must carry CMD_BIND_USER_RESP and a JSON body whose status is ok.
        service.bindUserId("user-1", listener.getHandler());
        assertEquals("ok", JSON.parseObject(text(listener.next(ECommand.CMD_BIND_USER_RESP.value()))).getString("status"));
    }

    @Test
    public void test03Ping() throws Exception {
        Answers listener = new Answers();
        service.ping(listener);
        // This is checked straight after ping returns, so onSendComplete is expected to have run
        // by then.
        assertTrue(listener.sent);
        JSONObject answer = JSON.parseObject(text(listener.next(ECommand.CMD_PING_RESP.value())));
        // The connector copies the ping request's content field into msg, so this checks the text
        // LemonService itself put in the ping.
        assertEquals("Ping Test!", answer.getString("msg"));
    }

    @Test
    public void test04HttpDelivery() throws Exception {
        Answers listener = new Answers();
        // The connector performs this GET against its own lookup endpoint with appKey=x and
        // returns the reply body as msg.
        service.sendHttpMessage(url + "?appKey=x", null, "GET", null, listener);
        JSONObject answer = JSON.parseObject(text(listener.next(ECommand.CMD_HTTP_DELIVER_RESP.value())));
        assertEquals("ok", answer.getString("status"));
        // msg holds the lookup JSON as a string, so it is parsed a second time. Its port equals
        // tcpPort because that is the value the lookup handler reports.
        assertEquals(tcpPort, JSON.parseObject(answer.getString("msg")).getIntValue("port"));
    }

    @Test
    public void test05DataMessage() throws Exception {
        Answers listener = new Answers();
        LemonBasePackage message = new LemonBasePackage();
        message.setModuleId(100);
        message.setCommandId(1);
        // A data frame that has a request id is echoed back by the connector with the same
        // command, so the answer is command 1 with body "hello".
        message.setBody("hello".getBytes());
        service.send(message, listener);
        assertTrue(listener.sent);
        assertEquals("hello", text(listener.next(1)));
    }

    @Test
    public void test06DataPush() throws Exception {
        final Answers pushes = new Answers();
        service.onNotify(100, 2, new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage request) throws Exception {
                // Records the push in the Answers queue, then returns a reply whose header is
                // copied from the push.
                pushes.getHandler().handleMessage(request);
                LemonBasePackage reply = new LemonBasePackage();
                reply.copyHeaderFrom(request);
                reply.setBody("got it".getBytes());
                return reply;
            }
        });
        // The connector pushes a BIZ_DATA frame to every client, with module 100, command 2 and no
        // request id.
        post("/push?moduleId=100&commandId=2", "pushed data");
        assertEquals("pushed data", text(pushes.next(2)));
        // The reply has no request id, so the connector puts it in unanswered instead of answering
        // it.
        LemonBasePackage reply = stub.unanswered.poll(WAIT, TimeUnit.SECONDS);
        assertNotNull("reply reached the stand-in", reply);
        assertEquals("got it", text(reply));

        try {
            // A subscription with module id 0 must be refused.
            service.onNotify(0, 1, pushes.getHandler());
            fail("zero module id accepted");
        } catch (BaseLemonException expected) {
        }
    }

    @Test
    public void test07TextNotify() throws Exception {
        // Capacity 1: a second notification arriving before the poll would make add throw.
        final BlockingQueue<String> texts = new ArrayBlockingQueue<>(1);
        service.onNotify(new TextNotifyEventHandler() {
            @Override
            public void handleMsg(String msg) {
                texts.add(msg);
            }
        });
        post("/notify", "hello text");
        // The connector wraps the posted text in Notify JSON and sends it as a system CMD_NOTIFY
        // frame. The handler must receive only the text.
        assertEquals("hello text", texts.poll(WAIT, TimeUnit.SECONDS));
    }

    @Test
    public void test08Reconnect() throws Exception {
        // Stopping the server closes every client channel, and the service must report this
        // through onClosed.
        stub.stop();
        assertTrue("closed", closed.tryAcquire(WAIT, TimeUnit.SECONDS));
        // Both ports are reused, so the service can reach the new server at the same lookup URL
        // and TCP address.
        stub = new LemonConnectorStub(httpPort, tcpPort);
        stub.start();
        // A fresh permit is needed because startStandIn consumed the first one. This passes only
        // if the service reconnected and registered again by itself.
        assertTrue("registered again", registered.tryAcquire(WAIT, TimeUnit.SECONDS));
    }

    @Test
    public void test09Stop() throws Exception {
        // stop must lead to the onStopped callback.
        service.stop();
        assertTrue("stopped", stopped.tryAcquire(WAIT, TimeUnit.SECONDS));

        Answers listener = new Answers();
        LemonBasePackage message = new LemonBasePackage();
        message.setModuleId(100);
        message.setCommandId(1);
        service.send(message, listener);
        // After stop, send must neither report completion nor report a failure. Both flags are
        // checked straight after the call.
        assertFalse(listener.sent);
        assertFalse(listener.failed);
    }
}
