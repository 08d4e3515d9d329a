/*
 * Drives BaseLemonProtocolHandler through Netty's EmbeddedChannel. Encoded frames are written
 * inbound, and the tests check which callbacks or registered handlers see them, what is written
 * outbound, and whether ByteBufs are released. JUnit creates a fresh instance per test, so the
 * channel, the heartbeat count and the received list start empty every time. LemonEventManager,
 * however, is the shared singleton where the handler looks up handlers.
 */
package tech.ixdevel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.AbstractByteBufAllocator;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tech.ixdevel.event.BaseEventHandler;
import tech.ixdevel.event.LemonEventManager;
import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.codec.EPackage;
import tech.ixdevel.net.pdu.LemonBasePackage;
import tech.ixdevel.net.pdu.LemonHeartbeatPackage;

public class BaseLemonProtocolHandlerTest {

    private int heartbeats = 0;

    private final List<LemonBasePackage> received = new ArrayList<>();

    /**
     * The handlers below are registered under "app", the same app name given to the protocol
     * handler here.
     */
    private final EmbeddedChannel channel = new EmbeddedChannel(new BaseLemonProtocolHandler("app", new BaseContextListener() {
        @Override
        public void onHeartbeat() {
            heartbeats++;
        }
    }));

    private final BaseEventHandler recorder = new BaseEventHandler() {
        @Override
        public LemonBasePackage handleMessage(LemonBasePackage request) {
            received.add(request);
            LemonBasePackage reply = new LemonBasePackage();
            reply.copyHeaderFrom(request);
            reply.setBody("reply".getBytes());
            return reply;
        }
    };

    /**
     * Encodes into an unpooled buffer with a reference count of 1, which writeInbound hands over
     * to the channel.
     */
    private static ByteBuf frame(LemonBasePackage pack) {
        ByteBuf buffer = Unpooled.buffer();
        pack.encode(buffer);
        return buffer;
    }

    private static LemonBasePackage bizPackage(int moduleId, int commandId) {
        LemonBasePackage pack = new LemonBasePackage();
        pack.setBizType(EBiz.BIZ_DATA);
        pack.setPackageType(EPackage.BIZ_PACK);
        pack.setModuleId(moduleId);
        pack.setCommandId(commandId);
        pack.setBody("body".getBytes());
        return pack;
    }

    @Test
    public void heartbeatSplitAcrossReadsReachesListener() {
        ByteBuf heartbeat = frame(new LemonHeartbeatPackage());
        // readRetainedSlice(1) passes on only the first byte and raises the shared reference
        // count. When the handler releases that slice, the rest of heartbeat stays valid for the
        // second write.
        channel.writeInbound(heartbeat.readRetainedSlice(1));
        // A single byte is not a whole frame, so no heartbeat has been reported yet.
        assertEquals(0, heartbeats);
        // heartbeat's reader index now sits after its first byte, so this write delivers exactly
        // the remaining bytes.
        channel.writeInbound(heartbeat);
        assertEquals(1, heartbeats);
    }

    @Test
    public void responseReachesHandlerOfItsRequestId() {
        // Registered under a request id, so recorder receives the package carrying id 77.
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, "app", 77L, recorder);
        LemonBasePackage response = bizPackage(100, 5);
        response.getHeader().setRequestId(77L);
        channel.writeInbound(frame(response));

        assertEquals(1, received.size());
        assertEquals(77L, received.get(0).getHeader().getRequestId());
    }

    @Test
    public void pushReachesSubscriberAndItsReplyIsWrittenBack() {
        LemonEventManager.getInstance().registHandler(EBiz.BIZ_DATA, "app", 100, 6, recorder);
        // Both frames arrive in one call. Only (100, 6) has a subscriber; the (100, 99) frame must
        // produce no reply and must not close the channel.
        channel.writeInbound(frame(bizPackage(100, 6)), frame(bizPackage(100, 99)));

        assertEquals(1, received.size());
        assertArrayEquals("body".getBytes(), received.get(0).getBody());

        LemonBasePackage reply = new LemonBasePackage();
        // The single outbound buffer is recorder's reply. Decoding it shows that the copied header
        // kept command 6.
        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, reply.decode((ByteBuf) channel.readOutbound()));
        assertEquals(6, reply.getCommandId());
        assertArrayEquals("reply".getBytes(), reply.getBody());
        assertNull(channel.readOutbound());
        assertTrue(channel.isOpen());
    }

    @Test
    public void readBytesAreReleasedDroppedAndFreedOnClose() {
        final List<ByteBuf> allocated = new ArrayList<>();
        channel.config().setAllocator(new AbstractByteBufAllocator() {
            @Override
            protected ByteBuf newHeapBuffer(int initialCapacity, int maxCapacity) {
                ByteBuf buffer = Unpooled.buffer(initialCapacity, maxCapacity);
                allocated.add(buffer);
                return buffer;
            }

            @Override
            protected ByteBuf newDirectBuffer(int initialCapacity, int maxCapacity) {
                // Direct buffer requests are served as heap buffers, so they get recorded as well.
                return newHeapBuffer(initialCapacity, maxCapacity);
            }

            @Override
            public boolean isDirectBufferPooled() {
                return false;
            }
        });
        ByteBuf read = frame(bizPackage(100, 8));
        channel.writeInbound(read);
        // The inbound buffer must be fully released once its frame has been decoded.
        assertEquals(0, read.refCnt());

        // The test treats the first buffer allocated through the channel as the handler's
        // accumulation buffer. After the complete frame is consumed, that buffer must be empty.
        ByteBuf accumulated = allocated.get(0);
        assertEquals(0, accumulated.writerIndex());
        channel.close();
        // Closing the channel must free that buffer too.
        assertEquals(0, accumulated.refCnt());
    }
}
