/*
 * A package preset to the system business type and the heartbeat package type, both set through
 * the base setters.
 */
package tech.ixdevel.net.pdu;

import tech.ixdevel.net.codec.EBiz;
import tech.ixdevel.net.codec.EPackage;

public class LemonHeartbeatPackage extends LemonBasePackage {
    public LemonHeartbeatPackage() {
        super();
        this.setBizType(EBiz.BIZ_SYS);
        this.setPackageType(EPackage.HEARTBEAT_PACK);
    }
}
