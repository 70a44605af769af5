package cn.jiguang.core.dns;

/**
 * A push address of the host cache.
 */
public final class HostEntry {
    private final String host;
    private final int port;

    public HostEntry(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
