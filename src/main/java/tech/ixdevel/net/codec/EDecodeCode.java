/*
 * Outcome of a decode: success, malformed input, or incomplete data.
 */
package tech.ixdevel.net.codec;

public enum EDecodeCode {
    DECODE_RETCODE_SUCCESS,
    DECODE_RETCODE_ILLEGAL,

    // 需要继续接收数据再次解析
    DECODE_RETCODE_NOT_ENOUGH_LEN
}
