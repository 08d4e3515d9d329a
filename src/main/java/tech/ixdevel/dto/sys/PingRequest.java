/*
 * Bean carrying one content string, which stays null until set.
 */
package tech.ixdevel.dto.sys;

public class PingRequest {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
