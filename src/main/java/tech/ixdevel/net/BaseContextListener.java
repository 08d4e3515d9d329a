/*
 * Connection callbacks with default console logging, for subclasses to override. onException also
 * reports a normal close when given null.
 */
package tech.ixdevel.net;

import io.netty.channel.ChannelHandlerContext;

public abstract class BaseContextListener {

    public void onActive(ChannelHandlerContext context) {
        System.out.println("context is activitied. id: " + context.channel().id());
    }

    public void onException(Throwable cause) {
        // a null cause is passed when the connection is closed normally
        if (cause == null) {
            return;
        }

        System.out.println("cause: " + cause.getLocalizedMessage());
        cause.printStackTrace();

    }

    public void onHeartbeat() {

        System.out.println("received heartbeat!");

    }

}
