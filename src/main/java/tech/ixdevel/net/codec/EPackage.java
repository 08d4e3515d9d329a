/*
 * Frame kind: with a business header, or a heartbeat without one.
 */
package tech.ixdevel.net.codec;

public enum EPackage {
    BIZ_PACK,           // 业务数据包
    HEARTBEAT_PACK	    // 心跳数据包
}
