/*
 * Carries the parts of one HTTP request as a mutable bean: a target URL, body text, a method name
 * and a header map. Every field starts as null. getHeaders hands back the stored map itself.
 */
package tech.ixdevel.dto.sys;

import java.util.HashMap;

public class HttpDeliverRequest {

    private String url;

    private String data;

    private String method;

    /**
     * This field is declared as HashMap rather than Map, so the setter accepts only that concrete
     * type.
     */
    private HashMap<String, String> headers;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }
}
