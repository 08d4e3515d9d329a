/*
 * Handles notification packages by parsing the body as JSON into a Notify and passing its data
 * field to the subclass's handleMsg. It never returns a reply package.
 */
package tech.ixdevel.event;

import com.alibaba.fastjson.JSON;

import tech.ixdevel.dto.sys.Notify;
import tech.ixdevel.net.pdu.LemonBasePackage;

public abstract  class TextNotifyEventHandler  extends BaseEventHandler {


    public abstract void handleMsg(String msg);

    @Override
    public LemonBasePackage handleMessage(LemonBasePackage request){

        // A null request or body is logged and ignored.
        if (request == null) {
            System.out.println("wrong notify message");
            return null;
        }

        if (request.getBody() == null) {
            System.out.println("wrong message.getBody()");
            return null;
        }

        Notify notify = JSON.parseObject(request.getBody(), Notify.class);
        handleMsg(notify.getData());

        return null;
    }


}
