/*
 * Base for handlers that take a decoded package and may return one to send back; a timeout only
 * prints by default.
 */
package tech.ixdevel.event;

import tech.ixdevel.net.pdu.LemonBasePackage;

public abstract class BaseEventHandler {

    public abstract LemonBasePackage handleMessage(LemonBasePackage request) throws Exception ;

    /**
     * 超时
     */
    public void onTimeout() {

        System.out.println("response timeout");
    }
}
