/*
 * Failure codes passed to BaseMessageSendListener.onFail.
 */
package tech.ixdevel;

public enum ELemonErrorCode {
    E_LEMON_ERROR_SEND_MESSAGE_FAILED,
    E_LEMON_ERROR_MESSAGE_TIMEOUT,
}
