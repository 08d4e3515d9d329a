/*
 * Performs blocking HTTP GET requests through HttpURLConnection and returns the whole response
 * body as text. One shared instance is handed out. Each call opens its own connection and
 * disconnects it before returning, so no state is kept between calls.
 */
package tech.ixdevel.net;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpClientService {

    /**
     * The nested class is initialised only on the first getInstance call. The JVM's class
     * initialisation creates the instance exactly once, even when several threads call getInstance
     * at the same time.
     */
    private static class Holder {

        public static final HttpClientService instance = new HttpClientService();
    }

    public static HttpClientService getInstance() {

        return Holder.instance;
    }

    /**
     * 同步GET请求
     * @param url 请求地址
     * @param headers 请求头，可为null
     * @return 响应内容，没有内容时为null
     */
    public String syncGet(String url, Map<String, String> headers) throws IOException {

        // No request method is set, so HttpURLConnection's default GET is sent.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            // 错误状态码时响应内容在错误流中
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null, for example when an error reply has no body. That
            // case yields null, not an empty string.
            if (in == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // The body is decoded as UTF-8 whatever charset the response declares, and the
                // reader also closes the stream.
                return CharStreams.toString(reader);
            }
        } finally {
            connection.disconnect();
        }
    }
}
