package tech.ixdevel.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import tech.ixdevel.dto.BaseResponse;
import tech.ixdevel.dto.FailResponse;
import tech.ixdevel.dto.sys.BindUserResponse;
import tech.ixdevel.dto.sys.HttpDeliverRequest;
import tech.ixdevel.dto.sys.HttpDeliverResponse;
import tech.ixdevel.dto.sys.Notify;
import tech.ixdevel.dto.sys.PingRequest;
import tech.ixdevel.dto.sys.RegistryResponse;
import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.codec.EPackage;
import tech.ixdevel.net.pdu.ECommand;
import tech.ixdevel.net.pdu.EModule;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.net.pdu.LemonHeartbeatPackage;

/**
 * Stand-in for the Lemon connector service, which cannot be reached from here (test code, not in the jar).
 * HTTP: the node lookup GET /api/connectors/aollocation?appKey=KEY, and pushes POST /notify, POST /push?moduleId=M&amp;commandId=C.
 * TCP: decodes the client's frames with the library's codec and answers heartbeat, register, bind user, ping and
 * HTTP delivery; a data frame with a request id is echoed back (the app's backend); a frame without one is only printed.
 */
public class LemonConnectorStub {

    private final int httpPort;

    private final int tcpPort;

    private HttpServer httpServer;

    private EventLoopGroup group;

    private final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

    /**
     * 收到的不带请求id的包（通知处理器返回的包）
     */
    public final BlockingQueue<LemonBasePackage> unanswered = new LinkedBlockingQueue<>();

    public LemonConnectorStub(int httpPort, int tcpPort) {
        this.httpPort = httpPort;
        this.tcpPort = tcpPort;
    }

    public static void main(String[] args) throws Exception {
        LemonConnectorStub stub = new LemonConnectorStub(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        stub.start();
        System.out.println("connector stand-in: lookup http://127.0.0.1:" + args[0] + "/api/connectors/aollocation, tcp port " + args[1]);
        Thread.currentThread().join();
    }

    public void start() throws Exception {
        group = new NioEventLoopGroup(1);
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        clients.add(ch);
                        ch.pipeline().addLast(new FrameHandler());
                    }
                }).bind(tcpPort).sync();

        httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
        httpServer.createContext("/api/connectors/aollocation", exchange -> {
            Map<String, String> query = query(exchange);
            String appKey = query.get("appKey");
            Object answer;
            if (appKey == null || appKey.isEmpty()) {
                answer = new FailResponse("appKey is empty");
            } else {
                JSONObject node = new JSONObject();
                node.put("status", "ok");
                node.put("ipv4", "127.0.0.1");
                node.put("port", tcpPort);
                answer = node;
            }
            reply(exchange, JSON.toJSONString(answer));
        });
        httpServer.createContext("/notify", exchange -> {
            Notify notify = new Notify();
            notify.setData(new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
            reply(exchange, "pushed to " + push(EBiz.BIZ_SYS, EModule.SYS_CONNECTOR.value(), ECommand.CMD_NOTIFY.value(), JSON.toJSONString(notify).getBytes()) + " clients");
        });
        httpServer.createContext("/push", exchange -> {
            Map<String, String> query = query(exchange);
            byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
            reply(exchange, "pushed to " + push(EBiz.BIZ_DATA, Integer.parseInt(query.get("moduleId")), Integer.parseInt(query.get("commandId")), body) + " clients");
        });
        httpServer.start();
    }

    public void stop() {
        httpServer.stop(0);
        clients.close().awaitUninterruptibly();
        group.shutdownGracefully(0, 0, java.util.concurrent.TimeUnit.SECONDS).awaitUninterruptibly();
    }

    /**
     * 向所有已连接客户端推送一个不带请求id的包
     */
    private int push(EBiz biz, int moduleId, int commandId, byte[] body) {
        LemonBasePackage pack = new LemonBasePackage();
        pack.setBizType(biz);
        pack.setPackageType(EPackage.BIZ_PACK);
        pack.setModuleId(moduleId);
        pack.setCommandId(commandId);
        pack.setBody(body);
        ByteBuf buffer = Unpooled.buffer();
        pack.encode(buffer);
        int count = clients.size();
        clients.writeAndFlush(buffer);
        return count;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return query;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * 真正执行HTTP投递请求，返回响应内容
     */
    private static BaseResponse deliver(HttpDeliverRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setRequestMethod(request.getMethod() == null ? "GET" : request.getMethod());
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.getData() != null && !"GET".equals(connection.getRequestMethod())) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.getData().getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            HttpDeliverResponse response = new HttpDeliverResponse();
            response.setMsg(in == null ? "" : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            connection.disconnect();
            return response;
        } catch (IOException e) {
            return new FailResponse(e.toString());
        }
    }

    private class FrameHandler extends ByteToMessageDecoder {

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            while (in.readableBytes() > 1) {
                LemonBasePackage request = new LemonBasePackage();
                EDecodeCode code = request.decode(in);
                if (code == EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN) {
                    return;
                }
                if (code != EDecodeCode.DECODE_RETCODE_SUCCESS) {
                    ctx.close();
                    return;
                }
                String body = request.getBody() == null ? "" : new String(request.getBody(), StandardCharsets.UTF_8);
                System.out.println("stand-in received: " + request.getHeader() + " body: " + body);
                answer(ctx.channel(), request, body);
            }
        }

        private void answer(Channel channel, LemonBasePackage request, String body) {
            if (request.isHeartbeat()) {
                write(channel, new LemonHeartbeatPackage());
                return;
            }
            if (!request.getHeader().useRequest()) {
                unanswered.add(request);
                return;
            }
            LemonBasePackage response = new LemonBasePackage();
            response.copyHeaderFrom(request);
            if (request.getBizType() == EBiz.BIZ_DATA) {
                response.setBody(request.getBody());
                write(channel, response);
                return;
            }

            Object answer;
            if (request.getCommandId() == ECommand.CMD_REGISTER_REQ.value()) {
                response.setCommandId(RegistryResponse.COMMAND_ID);
                answer = new RegistryResponse();
            } else if (request.getCommandId() == ECommand.CMD_BIND_USER_REQ.value()) {
                response.setCommandId(BindUserResponse.COMMAND_ID);
                answer = new BindUserResponse();
            } else if (request.getCommandId() == ECommand.CMD_PING_REQ.value()) {
                response.setCommandId(ECommand.CMD_PING_RESP.value());
                answer = new BaseResponse("ok", JSON.parseObject(body, PingRequest.class).getContent());
            } else if (request.getCommandId() == ECommand.CMD_HTTP_DELIVER_REQ.value()) {
                response.setCommandId(HttpDeliverResponse.COMMAND_ID);
                answer = deliver(JSON.parseObject(body, HttpDeliverRequest.class));
            } else {
                response.setCommandId(request.getCommandId());
                answer = new FailResponse("unknown command " + request.getCommandId());
            }
            response.setBody(JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
            write(channel, response);
        }

        private void write(Channel channel, LemonBasePackage pack) {
            ByteBuf buffer = channel.alloc().buffer();
            pack.encode(buffer);
            channel.writeAndFlush(buffer);
        }
    }
}
