/*
 * Holds one protocol packet as a LemonHeader plus an optional raw body. Setters create the header
 * lazily, so a new package can be filled field by field before encode, while getters on a
 * header-less package return defaults. decode rebuilds the header from a ByteBuf and then reads
 * exactly the body length it declares; encode writes the header and then the body bytes.
 */
package tech.ixdevel.net.pdu;

import io.netty.buffer.ByteBuf;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EDecodeCode;
import tech.ixdevel.net.codec.EPackage;
import tech.ixdevel.net.codec.LemonHeader;

public class LemonBasePackage {

    public LemonHeader getHeader() {
        return header;
    }

    private LemonHeader header = null;
    private byte []     body = null;

    public LemonBasePackage() {
    }

    /**
     * Returns false until a header exists; after that the header decides.
     */
    public boolean isHeartbeat() {
        if (header == null)
            return false;
        return header.isHeartbeat();
    }

    public EBiz getBizType() {
        if (header == null)
            return EBiz.BIZ_ILLEGAL;
        return header.getBizType();
    }

    public void setBizType(EBiz biz) {
        if (header == null) {
            header = new LemonHeader();
        }
        header.setBizType(biz);
    }

    /**
     * Without a header, the package type reported is HEARTBEAT_PACK.
     */
    public EPackage getPackageType() {
        if (header == null)
            return EPackage.HEARTBEAT_PACK;
        return header.getPackageType();
    }


    public void setPackageType(EPackage packageType) {
        if (header == null) {
            header = new LemonHeader();
        }
        header.setPackageType(packageType);
    }

    public int getModuleId() {
        if (header == null)
            return 0;
        return header.getModuleId();
    }

    public void setModuleId(int moduleId) {
        if (header == null) {
            header = new LemonHeader();
        }
        header.setModuleId(moduleId);
    }

    public int getCommandId() {
        if (header == null)
            return 0;
        return header.getCommandId();
    }

    public void setCommandId(int commandId) {
        if (header == null) {
            header = new LemonHeader();
        }
        header.setCommandId(commandId);
    }

    public int getBodyLength() {
        if (body != null)
            return body.length;
        return 0;
    }

    public byte[] getBody() {
        return body;
    }

    /**
     * Keeps the header's body length in step with the array: null stores length 0, so encode then
     * writes only the header.
     */
    public void setBody(byte[] body) {
        int bodyLength = 0;
        if (body == null) {
            this.body = null;
        } else {
            this.body = body;
            bodyLength = this.body.length;
        }
        if (header == null) {
            header = new LemonHeader();
        }
        header.setBodyLength(bodyLength);
    }

    /**
     * Copies into this package's own header, creating it first; the source's body is not copied,
     * and a null source leaves this package unchanged.
     */
    public void copyHeaderFrom(LemonBasePackage pack) {
        if (pack == null) {
            return;
        }
        if (header == null) {
            header = new LemonHeader();
        }
        header.copyFrom(pack.header);
    }

    public EDecodeCode decode(ByteBuf buffer) {
        if (buffer == null) {
            return EDecodeCode.DECODE_RETCODE_ILLEGAL;
        }
        // A new header is built on every call, so even a failed decode drops the previous header.
        header = new LemonHeader();
        EDecodeCode code = header.decode(buffer);

        if (code == EDecodeCode.DECODE_RETCODE_SUCCESS) {
            long length = header.getBodyLength();
            // Checks the declared length before the int cast, e.g. length 10 with only 6 readable
            // bytes is rejected as illegal.
            if (length < 0 || length > buffer.readableBytes()) {
                return EDecodeCode.DECODE_RETCODE_ILLEGAL;
            }
            int bodyLength = (int)length;
            // An empty body returns early and leaves any earlier body array in place.
            if (bodyLength == 0) {
                return code;
            }
            body = new byte[bodyLength];
            buffer.readBytes(body, 0, bodyLength);
        }
        return code;
    }

    public boolean encode(ByteBuf buffer) {
        if (buffer == null) {
            return false;
        }
        // A package that never had a field set has no header and cannot be encoded.
        if (header == null) {
            return false;
        }
        if (!header.encode(buffer)) {
            return false;
        }

        if (body != null) {
            buffer.writeBytes(body);
        }
        return true;
    }


    @Override
    public String toString() {
        String str = "";
        if (header != null) {
            str = "{header: " + header.toString() + "}";
        }
        if (body != null) {
            str += "{ body: " + body + "}";
        }
        return str;
    }
}
