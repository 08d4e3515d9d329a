/*
 * Reads and writes the business header that follows the base header on non-heartbeat frames. The
 * layout is a flag byte (retry, zip, crypt and three presence bits), then version, module id and
 * command id as unsigned 16-bit values, then an optional 8-byte request id, an optional 8-byte
 * reserved value and an optional one-byte extend field, each present only when its flag bit is
 * set. decode and encode walk this layout in the same order and record the header size in
 * bizHeaderLength, which LemonHeader subtracts from or adds to the package length.
 */
package tech.ixdevel.net.codec;

import io.netty.buffer.ByteBuf;

// 通用帧头结构体
public class LemonBizHeader {
    private static final int BIZ_MASK_RETRY = 0x80;
    private static final int BIZ_MASK_ZIP = 0x40;
    private static final int BIZ_MASK_CRYPT = 0x20;
    private static final int BIZ_MASK_USE_REQUEST_ID = 0x10;
    private static final int BIZ_MASK_USE_RESERVED = 0x08;
    private static final int BIZ_MASK_USE_EXTEND = 0x04;
    /**
     * Flag byte plus three 16-bit fields: 1 + 2 * 3 = 7 bytes, the amount decode checks before
     * reading.
     */
    private static final int FIXED_HEADER_BYTES = 7;
    private static final int REQUEST_ID_BYTES = 8;
    private static final int RESERVED_ID_BYTES = 8;

    private int version;                // 协议版本号
    private int moduleId;               // 模块号
    private int commandId;          // cmd
    private long requestId;
    private long reserved;              // 预留字段
    private int extendBytes;            // 扩展数据编码，不可大于4字节
    /**
     * Size computed by the last decode or encode; the setters do not update it.
     */
    private long bizHeaderLength;
    private boolean isRetry;
    private boolean isZip;
    private boolean isCrypt;
    private boolean useRequestId;
    private boolean useReserved;
    private boolean useExtend;

    int getVersion() {
        return version;
    }

    void setVersion(int version) {
        this.version = version;
    }

    int getModuleId() {
        return moduleId;
    }

    void setModuleId(int moduleId) {
        this.moduleId = moduleId;
    }

    int getCommandId() {
        return commandId;
    }

    void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    long getRequestId() {
        return requestId;
    }

    /**
     * Also turns the request id on; only decode or copyFrom can turn it off again.
     */
    void setRequestId(long requestId) {
        this.requestId = requestId;
        this.useRequestId = true;
    }

    long getReserved() {
        return reserved;
    }

    void setReserved(long reserved) {
        this.reserved = reserved;
        this.useReserved = true;
    }

    int getExtendBytes() {
        return extendBytes;
    }

    /**
     * Stores the byte count needed for extendLen, not extendLen itself; zero or negative input
     * clears both fields.
     */
    void calcExtendBytes(int extendLen) {
        if (extendLen <= 0) {
            extendBytes = 0;
            useExtend = false;
        } else {
            extendBytes = LemonHeader.calcBytes(extendLen);
            // On only when more than one byte is needed: 100 gives 1 byte and the flag off, 1000
            // gives 2 bytes and the flag on.
            useExtend = (extendBytes - 1 > 0);
        }
    }

    long getBizHeaderLength() {
        return bizHeaderLength;
    }

    boolean isRetry() {
        return isRetry;
    }

    void setRetry(boolean retry) {
        isRetry = retry;
    }

    boolean isZip() {
        return isZip;
    }

    void setZip(boolean zip) {
        isZip = zip;
    }

    boolean isCrypt() {
        return isCrypt;
    }

    void setCrypt(boolean crypt) {
        isCrypt = crypt;
    }

    boolean useRequestId() {
        return useRequestId;
    }

    boolean useReserved() {
        return useReserved;
    }

    boolean useExtend() {
        return useExtend;
    }

    /**
     * Overrides the flag without touching extendBytes.
     */
    public void setUseExtend(boolean useExtend) {
        this.useExtend = useExtend;
    }

    /**
     * Copies every field, including the presence flags and the last computed length; a null source
     * is a no-op.
     */
    void copyFrom(LemonBizHeader src) {
        if (src == null) {
            return;
        }
        this.version = src.getVersion();
        this.moduleId = src.getModuleId();
        this.commandId = src.getCommandId();
        this.requestId = src.getRequestId();
        this.reserved = src.getReserved();
        this.extendBytes = src.getExtendBytes();
        this.bizHeaderLength = src.getBizHeaderLength();
        this.isRetry = src.isRetry();
        this.isZip = src.isZip();
        this.isCrypt = src.isCrypt();
        this.useRequestId = src.useRequestId();
        this.useReserved = src.useReserved();
        this.useExtend = src.useExtend();
    }

    /**
     * 解析LemonBizHeader结构体
     * @param buffer 二进制数据缓冲区
     * @return 解析结果
     */
    public EDecodeCode decode(ByteBuf buffer) {
        if (buffer == null) {
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        // Starts again from the base size so a reused object does not keep the previous frame's
        // optional bytes.
        this.bizHeaderLength = LemonHeader.MIN_BIZ_HEADER_BYTES;
        // Only the fixed part is checked up front; each optional field checks its own size before
        // it is read.
        if (buffer.readableBytes() < FIXED_HEADER_BYTES) {
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }
        short firstByte = buffer.readUnsignedByte();
        isRetry = (firstByte & BIZ_MASK_RETRY) != 0;
        isZip = (firstByte & BIZ_MASK_ZIP) != 0;
        isCrypt = (firstByte & BIZ_MASK_CRYPT) != 0;
        useRequestId = (firstByte & BIZ_MASK_USE_REQUEST_ID) != 0;
        useReserved = (firstByte & BIZ_MASK_USE_RESERVED) != 0;
        useExtend = (firstByte & BIZ_MASK_USE_EXTEND) != 0;

        // Big-endian unsigned shorts, each 0 to 65535.
        version = buffer.readUnsignedShort();
        moduleId = buffer.readUnsignedShort();
        commandId = buffer.readUnsignedShort();

        if (useRequestId) {
            // The length grows before the availability check, so a NOT_ENOUGH_LEN result leaves a
            // partial count; the next decode restarts it.
            bizHeaderLength += REQUEST_ID_BYTES;
            if (buffer.readableBytes() < REQUEST_ID_BYTES) {
                return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
            }
            requestId = buffer.readLong();
        }
        if (useReserved) {
            bizHeaderLength += RESERVED_ID_BYTES;
            if (buffer.readableBytes() < RESERVED_ID_BYTES) {
                return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
            }
            reserved = buffer.readLong();
        }

        if (useExtend) {
            bizHeaderLength += 1;
            if (buffer.readableBytes() < 1) {
                return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
            }
            // Reads the byte count that calcExtendBytes stored on the sending side.
            extendBytes = buffer.readUnsignedByte();
        }

        return EDecodeCode.DECODE_RETCODE_SUCCESS;
    }

    /**
     * 编码LemonBizHeader
     * @param buffer 二进制缓冲区
     * @return 是否编码成功
     */
    public boolean encode(ByteBuf buffer) {
        if (buffer == null) {
            return false;
        }
        // Restarts the size so repeated encodes do not add optional bytes twice.
        this.bizHeaderLength = LemonHeader.MIN_BIZ_HEADER_BYTES;
        short firstByte = 0;
        firstByte |= (isRetry) ? BIZ_MASK_RETRY : 0;
        firstByte |= (isZip) ? BIZ_MASK_ZIP : 0;
        firstByte |= (isCrypt) ? BIZ_MASK_CRYPT : 0;
        firstByte |= (useRequestId) ? BIZ_MASK_USE_REQUEST_ID : 0;
        firstByte |= (useReserved) ? BIZ_MASK_USE_RESERVED : 0;
        firstByte |= (useExtend) ? BIZ_MASK_USE_EXTEND : 0;
        buffer.writeByte(firstByte);
        // writeShort keeps only the low 16 bits, so values above 65535 are truncated on the wire.
        buffer.writeShort(version);
        buffer.writeShort(moduleId);
        buffer.writeShort(commandId);

        // Optional fields follow in the order decode expects; with request id and extend both set
        // the size is 8 + 8 + 1 = 17.
        if (useRequestId) {
            bizHeaderLength += REQUEST_ID_BYTES;
            buffer.writeLong(requestId);
        }

        if (useReserved) {
            bizHeaderLength += RESERVED_ID_BYTES;
            buffer.writeLong(reserved);
        }
        if (useExtend) {
            bizHeaderLength += 1;
            buffer.writeByte(extendBytes);
        }
        return true;
    }

    @Override
    public String toString() {
        return "LemonBizHeader{" +
                "version=" + version +
                ", moduleId=" + moduleId +
                ", commandId=" + commandId +
                ", requestId=" + requestId +
                ", reserved=" + reserved +
                ", extendBytes=" + extendBytes +
                ", bizHeaderLength=" + bizHeaderLength +
                ", isRetry=" + isRetry +
                ", isZip=" + isZip +
                ", isCrypt=" + isCrypt +
                ", useRequestId=" + useRequestId +
                ", useReserved=" + useReserved +
                ", useExtend=" + useExtend +
                '}';
    }
}
