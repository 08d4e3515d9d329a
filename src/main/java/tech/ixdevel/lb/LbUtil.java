/*
 * Singleton that asks an HTTP endpoint which node an app should connect to, and turns the JSON
 * reply into a NodeAddress.
 */
package tech.ixdevel.lb;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import tech.ixdevel.exception.BaseLemonException;
import tech.ixdevel.net.HttpClientService;

public class LbUtil {

    private static class Holder {

        public static final LbUtil instance = new LbUtil();
    }

    public static LbUtil getInstance() {

        return Holder.instance;
    }


    public NodeAddress getNodeAddress(String url, String appId) throws Exception {

        // The app id is sent as the appKey query parameter. A null or empty reply gives null
        // rather than an exception.
        String response = HttpClientService.getInstance().syncGet(String.format("%s?appKey=%s", url, appId), null);
        if (response == null || response.isEmpty()) {

            return null;
        }

        JSONObject content = JSON.parseObject(response);

        if (null == content) {

            throw new BaseLemonException("http response code is not success.");
        }

        // Any status other than "ok", including a missing one, raises an exception. Otherwise
        // ipv4, ipv6 and port are copied from the reply as they are.
        if (!"ok".equals(content.getString("status"))) {

            throw new BaseLemonException("http response code is not success. status: " + content.getString("status"));
        }

        NodeAddress address = new NodeAddress();
        address.setIpv4(content.getString("ipv4"));
        address.setIpv6(content.getString("ipv6"));
        address.setPort(content.getInteger("port"));

        return address;
    }




}
