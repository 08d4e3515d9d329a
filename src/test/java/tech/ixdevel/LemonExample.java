/*
 * Command-line program that starts the LemonService singleton and prints whatever comes back. All
 * requests are issued from the listener's onRegistry callback: bind a user, ping, an HTTP delivery
 * and one data message. Text notifications are printed, and data pushes for one module and command
 * are answered. After the given number of seconds it stops the service and exits.
 */
package tech.ixdevel;

import java.nio.charset.StandardCharsets;

import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.TextNotifyEventHandler;
import tech.ixdevel.net.pdu.LemonBasePackage;

/**
 * 示例：LemonService的使用方法
 * 参数：查询地址 appId userId 运行秒数
 */
public class LemonExample {

    /**
     * The data message sent and the push subscription below share these ids, module 100 and
     * command 1.
     */
    private static final int MODULE_ID = 100;
    private static final int COMMAND_ID = 1;

    /**
     * 打印响应包的处理器
     */
    private static BaseEventHandler printer(final String name) {
        return new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage message) {
                System.out.println(name + " answer, command " + message.getCommandId() + ": " + new String(message.getBody(), StandardCharsets.UTF_8));
                return null;
            }
        };
    }

    /**
     * Wraps printer so that send completion and failure are printed too, all tagged with name.
     */
    private static BaseMessageSendListener listener(final String name) {
        return new BaseMessageSendListener(printer(name)) {
            @Override
            public void onFail(ELemonErrorCode errorCode) {
                System.out.println(name + " failed: " + errorCode);
            }

            @Override
            public void onSendComplete() {
                System.out.println(name + " sent");
            }
        };
    }

    /**
     * args[0] is the lookup address, args[1] the appId passed to init, args[2] the user id and
     * args[3] the run time in seconds. Fewer than four arguments end in
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        final String url = args[0];
        final String userId = args[2];
        final LemonService service = LemonService.getInstance();
        service.init(args[1], new BaseConnectionListener() {
            @Override
            public void onRegistry() {
                // super.onRegistry() keeps whatever the base listener does before the requests are
                // sent. LemonServiceTest also waits for this callback before sending anything.
                super.onRegistry();
                service.bindUserId(userId, printer("bind user"));
                service.ping(listener("ping"));
                // The delivered request is a GET back to the lookup address, with the user id as
                // its appKey query parameter.
                service.sendHttpMessage(url + "?appKey=" + userId, null, "GET", null, listener("http deliver"));

                LemonBasePackage message = new LemonBasePackage();
                message.setModuleId(MODULE_ID);
                message.setCommandId(COMMAND_ID);
                message.setBody("hello lemon".getBytes(StandardCharsets.UTF_8));
                service.send(message, listener("data message"));
            }
        });
        // Calls follow the order init, then changeUrl, then start, the same order LemonServiceTest
        // uses.
        service.changeUrl(url);
        service.onNotify(new TextNotifyEventHandler() {
            @Override
            public void handleMsg(String msg) {
                System.out.println("text notification: " + msg);
            }
        });
        // Answers each push for module 100, command 1 with "received". A push without a body
        // prints an empty string instead of throwing.
        service.onNotify(MODULE_ID, COMMAND_ID, new BaseEventHandler() {
            @Override
            public LemonBasePackage handleMessage(LemonBasePackage request) {
                System.out.println("data push: " + (request.getBody() == null ? "" : new String(request.getBody(), StandardCharsets.UTF_8)));
                LemonBasePackage reply = new LemonBasePackage();
                // Copying the header keeps the push's ids on the reply.
                // BaseLemonProtocolHandlerTest checks that the command id survives such a copy.
                reply.copyHeaderFrom(request);
                reply.setBody("received".getBytes(StandardCharsets.UTF_8));
                return reply;
            }
        });
        service.start();

        // For example, an argument of 30 sleeps 30000 ms before stopping. System.exit then ends
        // the process regardless of any threads still running.
        Thread.sleep(Long.parseLong(args[3]) * 1000);
        service.stop();
        System.exit(0);
    }
}
