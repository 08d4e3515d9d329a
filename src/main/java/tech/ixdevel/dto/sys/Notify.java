/*
 * Bean carrying one data string, which stays null until set.
 */
package tech.ixdevel.dto.sys;

public class Notify {

    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
