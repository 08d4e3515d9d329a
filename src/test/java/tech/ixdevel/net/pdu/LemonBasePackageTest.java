/*
 * Round-trips LemonBasePackage through encode and decode on plain ByteBufs. The cases are business
 * frames whose length field needs one to four bytes, an empty frame without a request id, a
 * heartbeat, and frames cut short at every byte. Each successful decode must consume exactly one
 * frame. When bytes are missing, decode must report NOT_ENOUGH_LEN and leave the reader index
 * where it was.
 */
package tech.ixdevel.net.pdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.junit.Test;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.codec.EPackage;

public class LemonBasePackageTest {

    /**
     * encode reports success as a boolean, and a false result fails the test here.
     */
    private static ByteBuf encode(LemonBasePackage pack) {
        ByteBuf buffer = Unpooled.buffer();
        assertTrue(pack.encode(buffer));
        return buffer;
    }

    private static LemonBasePackage bizPackage(byte[] body) {
        LemonBasePackage pack = new LemonBasePackage();
        pack.setBizType(EBiz.BIZ_DATA);
        pack.setPackageType(EPackage.BIZ_PACK);
        pack.setModuleId(100);
        pack.setCommandId(7);
        pack.getHeader().setRequestId(42);
        pack.setBody(body);
        return pack;
    }

    @Test
    public void bizFramesRoundTripWithEveryLengthSize() {
        // 包长度字段占1到4字节
        int[] bodyLengths = {5, 300, 70000, 0x1000000};
        // Each length needs one more length byte than the one before. 300 exceeds one byte's 255,
        // 70000 exceeds two bytes' 65535, and 0x1000000 (16777216) exceeds three bytes' 16777215.
        // The low two bits of the first byte should therefore read 0, 1, 2 and 3.
        for (int i = 0; i < bodyLengths.length; i++) {
            byte[] body = new byte[bodyLengths[i]];
            // A non-zero last byte makes a body that is decoded one position off, or zero-filled,
            // fail the array comparison.
            body[body.length - 1] = 9;
            ByteBuf buffer = encode(bizPackage(body));
            assertEquals(i, buffer.getByte(0) & 0x03);

            LemonBasePackage decoded = new LemonBasePackage();
            assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, decoded.decode(buffer));
            // No readable bytes left means decode consumed the whole frame, header and body
            // included.
            assertEquals(0, buffer.readableBytes());
            assertEquals(EBiz.BIZ_DATA, decoded.getBizType());
            assertEquals(100, decoded.getModuleId());
            assertEquals(7, decoded.getCommandId());
            // Setting request id 42 must also make useRequest true on the decoded header.
            assertTrue(decoded.getHeader().useRequest());
            assertEquals(42, decoded.getHeader().getRequestId());
            assertArrayEquals(body, decoded.getBody());
        }
    }

    @Test
    public void emptyFrameWithoutRequestIdDecodes() {
        LemonBasePackage pack = new LemonBasePackage();
        pack.setBizType(EBiz.BIZ_DATA);
        pack.setPackageType(EPackage.BIZ_PACK);
        pack.setModuleId(100);
        pack.setCommandId(7);
        ByteBuf buffer = encode(pack);

        LemonBasePackage decoded = new LemonBasePackage();
        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, decoded.decode(buffer));
        assertEquals(0, buffer.readableBytes());
        assertEquals(7, decoded.getCommandId());
    }

    @Test
    public void heartbeatDecodesAsHeartbeat() {
        ByteBuf buffer = encode(new LemonHeartbeatPackage());
        LemonBasePackage decoded = new LemonBasePackage();
        assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, decoded.decode(buffer));
        assertTrue(decoded.isHeartbeat());
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    public void frameCutShortWaitsForTheRest() {
        ByteBuf frame = encode(bizPackage("hello".getBytes()));
        // 在每个位置截断：基本帧头、通用帧头、请求id、包体
        for (int cut = 1; cut < frame.readableBytes(); cut++) {
            ByteBuf buffer = Unpooled.buffer();
            buffer.writeBytes(frame, 0, cut);
            LemonBasePackage decoded = new LemonBasePackage();
            assertEquals("cut at " + cut, EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN, decoded.decode(buffer));
            // A short buffer must be left untouched at reader index 0, so the same bytes can be
            // decoded again once more of them arrive.
            assertEquals("cut at " + cut, 0, buffer.readerIndex());

            // The rest is appended to the same buffer and decoded into the same package object,
            // and this time the decode must succeed.
            buffer.writeBytes(frame, cut, frame.readableBytes() - cut);
            assertEquals(EDecodeCode.DECODE_RETCODE_SUCCESS, decoded.decode(buffer));
            assertArrayEquals("hello".getBytes(), decoded.getBody());
        }
    }
}
