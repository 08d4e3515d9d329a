/*
 * Mutable bean with a single userId string, which stays null until set.
 */
package tech.ixdevel.dto.sys;

public class BindUserRequest {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
