/*
 * Reads and writes the leading header of a frame: one flag byte followed by a length field one to
 * four bytes wide. The flag byte packs the heartbeat bit (0x80), the business type (bits 0x70) and
 * the length-field width minus one (bits 0x03). decode fills the fields from a Netty buffer, and
 * encode writes them back in the same order, using LemonHeader.calcBytes to pick the narrowest
 * width that holds the length. LemonHeader owns an instance and sets the package length before
 * encoding it.
 */
package tech.ixdevel.net.codec;

import io.netty.buffer.ByteBuf;

// 基本帧头信息结构体
public class LemonBaseHeader {
    /* package 包的基本帧头（首字节，按高位到低位编号）：
     * 0位（1bit）：包类型）0表示带业务包头，1表示不带业务包头
     * 1-3位（3bit）：业务类型）大于3表示非法包
     * 6-7位（2bit）：包长度字段占用的字节数减1
     */
    private static int kBitMaskPackageType = 0x80;
    private static int kBitMaskBizType = 0x70;
    private static int kBitMaskPackageBytes = 0x03;

    private EPackage packageType;
    private EBiz bizType;

    /**
     * 是否为心跳数据包
     */
    private boolean isHeartbeat;

    /**
     * 包长度
     */
    private long packageLength;


    EPackage getPackageType() {
        return packageType;
    }

    EBiz getBizType() {
        return bizType;
    }

    boolean isHeartbeat() {
        return isHeartbeat;
    }

    long getPackageLength() {
        return packageLength;
    }

    /**
     * Takes an int, so a length set here is at most Integer.MAX_VALUE even though decode can
     * produce larger values.
     */
    void setPackageLength(int packageLength) {
        this.packageLength = packageLength;
    }

    /**
     * Sets isHeartbeat only for HEARTBEAT_PACK; other types leave the flag as it was.
     */
    void setPackageType(EPackage packageType) {
        this.packageType = packageType;
        if (this.packageType == EPackage.HEARTBEAT_PACK) {
            this.isHeartbeat = true;
        }
    }

    void setBizType(EBiz biz) {
        this.bizType = biz;
    }

    /**
     * Copies every field; a null source is a no-op.
     */
    void copyFrom(LemonBaseHeader src) {
        if (src == null) {
            return;
        }
        this.packageType = src.getPackageType();
        this.bizType = src.getBizType();
        this.isHeartbeat = src.isHeartbeat();
        this.packageLength = src.getPackageLength();
    }

    /**
     * 解析LemonBaseHeader结构体
     * @param buffer 二进制数据缓冲区
     * @return 解析结果
     */
    public EDecodeCode decode(ByteBuf buffer) {
        if (buffer == null) {
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        // Needs MIN_PACKAGE_BYTES (the flag byte plus a one-byte length) before reading anything.
        if (buffer.readableBytes() < LemonHeader.MIN_PACKAGE_BYTES) {
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }

        // Consumes the flag byte; for example 0xA5 has the heartbeat bit set, business type 2 and
        // low bits 01 for a two-byte length. LemonHeader rewinds the reader index if a later check
        // reports NOT_ENOUGH_LEN.
        short firstByte = buffer.readUnsignedByte();
        this.packageType = (firstByte & kBitMaskPackageType) == 0 ? EPackage.BIZ_PACK : EPackage.HEARTBEAT_PACK;
        if (this.packageType == EPackage.HEARTBEAT_PACK) {
            this.isHeartbeat = true;
        }

        // Shifting the 0x70 bits down gives 0 to 7; anything above 3 maps to BIZ_ILLEGAL, e.g.
        // 0xA5 & 0x70 = 0x20, shifted gives 2, BIZ_SYS.
        this.bizType = EBiz.valueOf((firstByte & kBitMaskBizType) >> 4);

        // Low two bits hold the width minus one, so 0 to 3 means a length of 1 to 4 bytes.
        int packageBytes = (firstByte & kBitMaskPackageBytes);
        if (buffer.readableBytes() < packageBytes + 1) {
            return EDecodeCode.DECODE_RETCODE_NOT_ENOUGH_LEN;
        }
        packageLength = 0;
        switch (packageBytes) {
            case 0:
                packageLength = buffer.readUnsignedByte();
                break;
            case 1:
                packageLength = buffer.readUnsignedShort();
                break;
            // High byte is shifted up 16 and OR'd with the next 16 bits: bytes 0x01 then 0x2345
            // give 0x012345.
            case 2:
                // 3字节长度
                packageLength = buffer.readUnsignedByte();
                packageLength <<= 16;
                packageLength |= buffer.readUnsignedShort();
                break;
            case 3:
                // readUnsignedInt returns a long, so four-byte lengths up to 2^32 - 1 stay
                // non-negative.
                packageLength = buffer.readUnsignedInt();
                break;
        }
        return EDecodeCode.DECODE_RETCODE_SUCCESS;
    }

    /**
     * 编码LemonBaseHeader
     * @param buffer 二进制缓冲区
     * @return 是否编码成功
     */
    public boolean encode(ByteBuf buffer) {
        short firstbyte = 0;
        // The heartbeat bit is written only when isHeartbeat and packageType both say heartbeat.
        firstbyte |= (!isHeartbeat || packageType != EPackage.HEARTBEAT_PACK) ? 0 : kBitMaskPackageType;
        firstbyte |= (bizType.value() << 4) & kBitMaskBizType;

        // Width minus one from calcBytes: a length of 300 needs 2 bytes, so packageBytes is 1 and
        // writeShort(300) follows.
        byte packageBytes = (byte)(LemonHeader.calcBytes(packageLength) - 1);
        firstbyte |= packageBytes & kBitMaskPackageBytes;
        buffer.writeByte(firstbyte);

        switch (packageBytes) {
            case 0:
                buffer.writeByte((int)packageLength);
                break;
            case 1:
                buffer.writeShort((int)packageLength);
                break;
            case 2:
                // Big-endian three-byte split, the mirror of decode case 2.
                buffer.writeByte((int)(packageLength >> 16));
                buffer.writeShort((int)(packageLength & 0x0000FFFF));
                break;
            case 3:
                buffer.writeInt((int)packageLength);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public String toString() {
        return "bizType: " + bizType + ", packageType: " + packageType + ", isHeartbeat: " + isHeartbeat + ", packageLen: " + packageLength;
    }
}
