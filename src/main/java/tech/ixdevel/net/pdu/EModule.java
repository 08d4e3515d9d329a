/*
 * Maps each module to a fixed integer code, which value() returns.
 */
package tech.ixdevel.net.pdu;

public enum EModule {

    SYS_UNKNOWN(0x00), /*!< 未知模块 */
    SYS_CONNECTOR(0x01), /*!< 连接器模块 */

    SYS_MAX(999999999), /*!< 最大 */
    ;

    private int value = 0;
    private EModule(int value) {
        this.value = value;
    }
    public int value() {
        return value;
    }
}
