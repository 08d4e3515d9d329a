package tech.ixdevel.lb;

/**
 * Node address from the lookup: an IPv4 or IPv6 address and a port. An unset port stays 0.
 */
public class NodeAddress {

    private String ipv4;

    private String ipv6;

    private int port;

    public String getIpv4() {
        return ipv4;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public String getIpv6() {
        return ipv6;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        return "NodeAddress{" +
                "ipv4='" + ipv4 + '\'' +
                ", ipv6='" + ipv6 + '\'' +
                ", port=" + port +
                '}';
    }
}
