/*
 * Passes "error" and the given message to the base response constructor.
 */
package tech.ixdevel.dto;

public class FailResponse extends BaseResponse {

    public FailResponse(String msg) {
        super("error", msg);
    }
}
