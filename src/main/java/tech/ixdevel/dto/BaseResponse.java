/*
 * Holds a reply's status string and message text. OkResponse fixes the status to "ok" with no
 * message, and both fields stay changeable through the setters.
 */
package tech.ixdevel.dto;

public class BaseResponse {

    private String status;

    private String msg;

    public BaseResponse(String status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
