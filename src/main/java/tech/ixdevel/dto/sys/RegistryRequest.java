/*
 * Bean carrying a single appKey string, which stays null until set.
 */
package tech.ixdevel.dto.sys;

public class RegistryRequest {

    private String appKey;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }
}
