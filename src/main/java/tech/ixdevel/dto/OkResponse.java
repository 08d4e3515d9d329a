/*
 * A BaseResponse whose status is "ok" and whose message is null.
 */
package tech.ixdevel.dto;

public class OkResponse extends BaseResponse {

    public OkResponse() {
        super("ok", null);
    }
}
