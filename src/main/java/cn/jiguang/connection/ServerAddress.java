/*
 * Parses "host:port", splitting at the last colon and trimming both parts. It throws
 * IllegalArgumentException when the host is empty or the port is not a number in 1 to 65535.
 */
package cn.jiguang.connection;

/**
 * An address of the server config: "host:port".
 */
public final class ServerAddress {
    public final String host;
    public final int port;

    public ServerAddress(String entry) {
        // For example, "a.b.c:3000" gives host "a.b.c" and port 3000.
        int colon = entry.lastIndexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("no port in " + entry);
        }
        host = entry.substring(0, colon).trim();
        // A non-numeric port throws NumberFormatException, which is a subclass of
        // IllegalArgumentException.
        port = Integer.parseInt(entry.substring(colon + 1).trim());
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("bad port in " + entry);
        }
    }
}
