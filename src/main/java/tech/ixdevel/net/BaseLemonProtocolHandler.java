/*
 * Netty inbound handler that collects received bytes, decodes as many LemonBasePackage frames as
 * it can, and dispatches each frame through LemonEventManager. Heartbeats go to the listener.
 * Packages flagged as using a request id are matched to one-shot handlers, and the rest by module
 * and command. A non-null reply from a handler is encoded and written back on the same channel,
 * while connection start and errors go to the optional BaseContextListener.
 */
package tech.ixdevel.net;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.LemonEventManager;
import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.pdu.LemonBasePackage;

@ChannelHandler.Sharable
public class BaseLemonProtocolHandler extends ChannelInboundHandlerAdapter {

    private BaseContextListener listner;

    private String appId;

    /**
     * Collects bytes across reads, so a frame split over several reads is decoded once complete.
     * It is released when the channel goes inactive.
     */
    private ByteBuf buffer;

    public BaseLemonProtocolHandler(String appId, BaseContextListener baseContextListener) {
        this.appId = appId;
        this.listner = baseContextListener;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {

        if (listner != null) {
            listner.onActive(ctx);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

       ByteBuf recvBuffer = (ByteBuf)msg;

        if (buffer == null) {
            buffer = ctx.alloc().buffer(recvBuffer.readableBytes());
        }
        buffer.writeBytes(recvBuffer);
        // The incoming buffer is released once its bytes are copied, because this handler consumes
        // the message and does not pass it on.
        recvBuffer.release();

        // A decode is tried only while at least two bytes are readable. A not-enough-length result
        // leaves the loop to wait for more data.
        while (buffer.readableBytes() > 1) {

            LemonBasePackage request = new LemonBasePackage();
            EDecodeCode code = request.decode(buffer);
            if (code == EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN) {
                break;
            }

            // Other decode failures are skipped and the loop tries again.
            if (code != EDecodeCode.DECODE_RETCODE_SUCCESS) {
                continue;
            }

            if (request.isHeartbeat()) {
                if (listner != null) {
                    listner.onHeartbeat();
                }

                continue;
            }

            EBiz bizType  = request.getBizType();
            if (bizType == EBiz.BIZ_ILLEGAL) {
                continue;
            }

            BaseEventHandler handler = null;

            // Request-id handlers are removed on lookup, so a reply is dispatched to its handler
            // once.
            if (request.getHeader().useRequest()) {
                long requestId = request.getHeader().getRequestId();
                handler =  LemonEventManager.getInstance().getHandler(bizType, appId, requestId);

            } else {
                int moduleId = request.getModuleId();
                int commandId = request.getCommandId();
                handler =  LemonEventManager.getInstance().getHandler(bizType, appId, moduleId, commandId);
            }


            if (handler == null) {
                continue;
            }


            LemonBasePackage response = handler.handleMessage(request);

            if (response == null) {
                continue;
            }

            ByteBuf sendBuf = ctx.alloc().buffer(64);
            boolean result = response.encode(sendBuf);
            if (!result) {
                continue;
            }

            ctx.writeAndFlush(sendBuf);
        }
        // Drops consumed bytes so the collecting buffer does not keep growing as frames are read.
        buffer.discardSomeReadBytes();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (buffer != null) {
            buffer.release();
            buffer = null;
        }
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {

        // The channel is closed before the listener is told, so listener code runs with the
        // connection already closing.
        ctx.close();

        if (listner != null) {
            listner.onException(cause);
        }
    }
}
