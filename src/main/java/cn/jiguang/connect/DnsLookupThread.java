package cn.jiguang.connect;

import java.net.InetAddress;

import cn.jiguang.logging.Logger;

/**
 * Resolves a host name on its own thread, so that the caller can bound the wait (join).
 */
public final class DnsLookupThread extends Thread {
    private final String host;
    /**
     * volatile so a thread that joined or polls sees the result.
     */
    private volatile InetAddress address;

    public DnsLookupThread(String host) {
        this.host = host;
        // Daemon, so a hung lookup does not keep the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            address = InetAddress.getByName(host);
        } catch (Exception e) {
            Logger.debug("DnsLookupThread", "cannot resolve " + host + ": " + e);
        }
    }

    // null until resolved
    public InetAddress getAddress() {
        return address;
    }
}
