package tech.ixdevel.net.pdu;

/**
 * Wire command ids. Each request takes an odd value and its response the next even value, so keep
 * the pairs adjacent.
 */
public enum ECommand {

    CMD_UNKNOWN(0x00), /*!< 未知消息 */
    CMD_REGISTER_REQ(0x01), /*!< 服务注册请求*/
    CMD_REGISTER_RESP(0x02), /*!< 服务注册响应 */
    CMD_BIND_USER_REQ(0x03), /*!< 用户上线 请求*/
    CMD_BIND_USER_RESP(0x04), /*!< 用户上线 响应 */
    CMD_PING_REQ(0x05), /*!< 服务心跳请求*/
    CMD_PING_RESP(0x06), /*!< 服务心跳响应 */
    CMD_HTTP_DELIVER_REQ(0x07), /*!< Http投递Push命令请求 */
    CMD_HTTP_DELIVER_RESP(0x08), /*!< Http投递Push命令响应 */
    CMD_NOTIFY(0x09), /*!< 通知通道创建 */
    CMD_NOTIFY_ACK(0x0A), /*!< 通知确认 */

    ;

    private int value = 0;
    private ECommand(int value) {
        this.value = value;
    }
    public int value() {
        return value;
    }
}
