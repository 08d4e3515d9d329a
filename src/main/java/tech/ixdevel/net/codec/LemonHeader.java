/*
 * Combines a base header and an optional business header into the full frame header and drives
 * their decoding and encoding over a Netty ByteBuf. decode reads the base header, stops there for
 * heartbeats, otherwise reads the business header and derives the body length as package length
 * minus business header length, rewinding the buffer when data runs short so the caller can retry
 * once more bytes arrive. encode writes the business header into a scratch buffer first so its
 * size is known, sets the package length, then writes the base header followed by those scratch
 * bytes. Setters create each part lazily; getters return defaults while a part is absent.
 */
package tech.ixdevel.net.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

/**
 * 消息包头
 */
public class LemonHeader {

    /**
     * 基本帧头
     */
    private LemonBaseHeader baseHeader;
    /**
     * 通用帧头
     */
    private LemonBizHeader bizHeader;

    /**
     * 消息包体的长度
     */
    private long bodyLength = 0;

    /**
     * 基本帧头、通用帧头至少占用字节数
     */
    public static final int MIN_PACKAGE_BYTES = 2;
    /**
     * Base size that decode and encode grow with each optional business field; also the starting
     * capacity of the scratch buffer in encode.
     */
    public static final int MIN_BIZ_HEADER_BYTES = 8;

    /**
     * Smallest byte count that holds value: 255 gives 1, 256 gives 2, 0x10000 gives 3; negatives
     * and anything above 0xFFFFFF give 4.
     */
    public static byte calcBytes(long value) {
        if (0 <= value && value <= BYTE_1) {
            return 1;
        } else if (BYTE_1 < value && value <= BYTE_2) {
            return 2;
        } else if (BYTE_2 < value && value <= BYTE_3) {
            return 3;
        } else {
            return 4;
        }
    }

    private static final long BYTE_1 = 0xFF;
    private static final long BYTE_2 = 0xFFFF;
    private static final long BYTE_3 = 0xFFFFFF;

    public long getBodyLength() {
        return bodyLength;
    }

    /**
     * Must be set before encode, since it goes into the package length; decode overwrites it for
     * business frames.
     */
    public void setBodyLength(int length) {
        this.bodyLength = length;
    }

    public boolean isHeartbeat() {
        if (baseHeader == null) {
            return false;
        }
        return baseHeader.isHeartbeat();
    }

    /**
     * Heartbeat frames carry BIZ_SYS and a zero length, and encode then writes only the base
     * header.
     */
    public void setHeartbeat() {
        if (baseHeader == null) {
            baseHeader = new LemonBaseHeader();
        }
        baseHeader.setBizType(EBiz.BIZ_SYS);
        baseHeader.setPackageType(EPackage.HEARTBEAT_PACK);
        baseHeader.setPackageLength(0);
    }

    public EBiz getBizType() {
        if (baseHeader == null) {
            return EBiz.BIZ_ILLEGAL;
        }
        return baseHeader.getBizType();
    }

    public void setBizType(EBiz biz) {
        if (baseHeader == null) {
            baseHeader = new LemonBaseHeader();
        }
        baseHeader.setBizType(biz);
    }

    public EPackage getPackageType() {
        if (baseHeader == null) {
            return EPackage.BIZ_PACK;
        }
        return baseHeader.getPackageType();
    }

    public void setPackageType(EPackage packageType) {
        if (baseHeader == null) {
            baseHeader = new LemonBaseHeader();
        }
        baseHeader.setPackageType(packageType);
    }

    public int getModuleId() {
        if (bizHeader == null) {
            return 0;
        }
        return bizHeader.getModuleId();
    }

    public void setModuleId(int moduleId) {
        if (bizHeader == null) {
            bizHeader = new LemonBizHeader();
        }
        bizHeader.setModuleId(moduleId);
    }

    public int getCommandId() {
        if (bizHeader == null) {
            return 0;
        }
        return bizHeader.getCommandId();
    }

    public void setCommandId(int commandId) {
        if (bizHeader == null) {
            bizHeader = new LemonBizHeader();
        }
        bizHeader.setCommandId(commandId);
    }

    public boolean useRequest() {
        if (bizHeader == null) {
            return false;
        }
        return bizHeader.useRequestId();
    }

    public long getRequestId() {
        if (bizHeader == null) {
            return 0;
        }
        return bizHeader.getRequestId();
    }

    public void setRequestId(long requestId) {
        if (bizHeader == null) {
            bizHeader = new LemonBizHeader();
        }
        bizHeader.setRequestId(requestId);
    }

    /**
     * Copies each part the source has, creating it here if needed; bodyLength and any part the
     * source lacks stay unchanged.
     */
    public void copyFrom(LemonHeader header) {
        if (header == null) {
            return;
        }
        if (header.baseHeader != null) {
            if (baseHeader == null) {
                baseHeader = new LemonBaseHeader();
            }
            baseHeader.copyFrom(header.baseHeader);
        }
        if (header.bizHeader != null) {
            if (bizHeader == null) {
                bizHeader = new LemonBizHeader();
            }
            bizHeader.copyFrom(header.bizHeader);
        }
    }

    /**
     * 解析Message结构体的包头
     * @param buffer 二进制数据缓冲区
     * @return 解析结果
     */
    public EDecodeCode decode(ByteBuf buffer) {
        if (buffer == null) {
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }

        if (buffer.readableBytes() < MIN_PACKAGE_BYTES) {
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }

        // Marks the frame start so every NOT_ENOUGH_LEN path can rewind to it.
        buffer.markReaderIndex();
        if (baseHeader == null) {
            baseHeader = new LemonBaseHeader();
        }
        EDecodeCode code = baseHeader.decode(buffer);
        // An incomplete base header rewinds to the mark; any other failure returns with the reader
        // index where it stopped.
        if (code == EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN) {
            buffer.resetReaderIndex();
            return code;
        } else if (code != EDecodeCode.DECODE_RETCODE_SUCCESS) {
            return code;
        }

        // 解析心跳包
        if (baseHeader.isHeartbeat()) {
            return EDecodeCode.DECODE_RETCODE_SUCCESS;
        }

        if (bizHeader == null) {
            bizHeader = new LemonBizHeader();
        }
        code = bizHeader.decode(buffer);
        if (code == EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN) {
            buffer.resetReaderIndex();
            return code;
        } else if (code != EDecodeCode.DECODE_RETCODE_SUCCESS) {
            return code;
        }

        // Package length counts the business header and body: a length of 30 with a 16-byte
        // business header (request id set) leaves 14 body bytes.
        bodyLength = (baseHeader.getPackageLength() - bizHeader.getBizHeaderLength());
        if (bodyLength < 0) {
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        // The body is only checked, not consumed; on success the reader index sits at its first
        // byte.
        if (bodyLength > buffer.readableBytes()) {
            buffer.resetReaderIndex();
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }

        return EDecodeCode.DECODE_RETCODE_SUCCESS;
    }

    /**
     * 编码消息包
     * @param byteBuf 二进制缓冲区
     * @return 是否编码成功
     */
    public boolean encode(ByteBuf byteBuf) {
        if (byteBuf == null) {
            return false;
        }
        if (baseHeader == null) {
            return false;
        }

        if (baseHeader.isHeartbeat()) {
            return baseHeader.encode(byteBuf);
        }

        // Scratch buffer for the business header, whose size is known only after it is encoded.
        ByteBuf tempBuffer = ByteBufAllocator.DEFAULT.buffer(MIN_BIZ_HEADER_BYTES);
        if (bizHeader == null) {
            // Released on every exit path so the allocated buffer is not leaked.
            tempBuffer.release();
            return false;
        }
        if (!bizHeader.encode(tempBuffer)) {
            tempBuffer.release();
            return false;
        }

        // 设置包长度
        baseHeader.setPackageLength((int)(bizHeader.getBizHeaderLength() + bodyLength));
        if (!baseHeader.encode(byteBuf)) {
            tempBuffer.release();
            return false;
        }

        // Copies the scratch bytes right after the base header; the body itself is not written
        // here.
        byteBuf.writeBytes(tempBuffer);
        tempBuffer.release();
        return true;
    }

    @Override
    public String toString() {
        return "LemonHeader{" +
                "baseHeader=" + baseHeader +
                ", bizHeader=" + bizHeader +
                ", bodyLength=" + bodyLength +
                '}';
    }

}
