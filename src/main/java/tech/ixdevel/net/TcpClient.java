/*
 * Opens one TCP connection with Netty and installs a BaseLemonProtocolHandler whose listener
 * captures the channel context, so send can write encoded packages to it. connect blocks the
 * calling thread until the channel closes, then shuts down its event loop group and runs onClose,
 * so packages must be sent from another thread while connected. ctx is set by the active callback
 * and cleared by onClose, which closes the channel and reports a null-cause exception to the
 * caller's listener once per context. The NodeAddress overload chooses IPv4 over IPv6, then
 * delegates to the host-and-port overload.
 */
package tech.ixdevel.net;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import tech.ixdevel.exception.BaseLemonException;
import tech.ixdevel.lb.NodeAddress;
import tech.ixdevel.net.pdu.LemonBasePackage;

public class TcpClient {

    /**
     * Set by the active callback on a Netty thread and read by send and onClose; null means not
     * connected.
     */
    private ChannelHandlerContext ctx = null;

    private NodeAddress nodeAddress = null;

    private BaseContextListener contextListener = null;


    public void connect(NodeAddress nodeAddress, final String appId, final BaseContextListener contextListener) throws Exception{

        this.nodeAddress = nodeAddress;

        if (nodeAddress == null) {
            throw new BaseLemonException("node address service is null");
        }

        String ip;

        // IPv4 is used when non-empty, and IPv6 only as a fallback; having neither is an error.
        if (null != nodeAddress.getIpv4() && !nodeAddress.getIpv4().isEmpty()) {

            ip = nodeAddress.getIpv4();

        } else if (null != nodeAddress.getIpv6() && !nodeAddress.getIpv6().isEmpty()) {

            ip = nodeAddress.getIpv6();
        } else {
            throw new BaseLemonException("node address ip is not correct. address: " + nodeAddress.toString());
        }

        connect(ip, nodeAddress.getPort(), appId, contextListener);
    }


    public void connect(String host, int port, final String appId, final BaseContextListener contextListener) throws BaseLemonException{

        if (host == null || host.isEmpty()) {
            throw new BaseLemonException("wrong host");
        }

        // Without an app id, LemonEventManager cannot build data-business handler keys.
        if (appId == null || appId.isEmpty()) {
            throw new BaseLemonException("wrong appId");
        }

        this.contextListener = contextListener;

        // A new event loop group is made per call and shut down in the finally block once the
        // connection ends.
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.group(group);
            bootstrap.channel(NioSocketChannel.class);
            bootstrap.option(ChannelOption.SO_KEEPALIVE,true);

            bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // This listener wraps the caller's: it records the context for send and
                    // forwards each event to the caller's listener when one was given.
                    ch.pipeline().addLast(new BaseLemonProtocolHandler(appId, new BaseContextListener(){
                        @Override
                        public void onActive(ChannelHandlerContext context) {
                            super.onActive(context);

                            TcpClient.this.ctx = context;

                            if (contextListener != null) {
                                contextListener.onActive(ctx);
                            }
                        }

                        @Override
                        public void onException(Throwable cause) {
                            super.onException(cause);

                            // When still connected, onClose runs first, so the caller's listener
                            // gets onException(null) before the real cause.
                            onClose();

                            if (contextListener != null) {
                                contextListener.onException(cause);
                            }

                        }

                        // super is not called, so the default heartbeat line is not printed.
                        @Override
                        public void onHeartbeat() {
                            if (contextListener != null) {
                                contextListener.onHeartbeat();
                            }
                        }
                    }));
                }
            });

            ChannelFuture future = bootstrap.connect(host, port);
            // A failed connect is only printed here; no exception reaches the caller through this
            // listener.
            future.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {

                    if (!future.isSuccess()) {
                        future.cause().printStackTrace();
                    }
                }
            });

            // Blocks until the channel closes, which is why connect does not return while
            // connected.
            future.channel().closeFuture().sync();

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            group.shutdownGracefully();

            // Notifies the caller with a null cause, unless an earlier close already cleared ctx.
            onClose();
        }


    }

    public void disconnect() {

        onClose();
    }


    /**
     * Returns false when not connected, when the message is null or when encoding fails. true only
     * means the write was handed to Netty.
     */
    public boolean send(LemonBasePackage message) {
        if (ctx == null) {
            return false;
        }
        if (message == null) {
            return false;
        }

        ByteBuf buffer = ctx.alloc().buffer();
        boolean result = message.encode(buffer);
        if (!result) {

            return false;
        }

        ctx.writeAndFlush(buffer);

        System.out.println("send message: " + message);


        return true;
    }


    /**
     * Shared by disconnect, the exception callback and the end of connect; clearing ctx makes
     * later calls return early.
     */
    private void onClose() {
        if (ctx == null) {
            return;
        }

        ctx.close();
        ctx = null;  // 只通知一次关闭

        if (contextListener != null) {

            contextListener.onException(null);
        }
    }



}
