package cn.jiguang.connection;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.connect.ServerSession;

/**
 * Runs the connection's steps on ConnectionState's thread, by the message codes that
 * PushConnection, ServerSession and ConnectionState post.
 */
public final class ConnectionHandler extends Handler {
    private final ConnectionState state;

    public ConnectionHandler(ConnectionState state, Looper looper) {
        super(looper);
        this.state = state;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 7304:
                ConnectionState.onLoginSuccess(state, sessionIdOf(msg));
                break;
            case 7306:
                ConnectionState.onLoginFailed(state, sessionIdOf(msg), state.reportCode);
                break;
            case 7303:
                ConnectionState.onHeartbeatResponse(state, sessionIdOf(msg));
                break;
            case 7301:
                ConnectionState.onConnectionClosed(state, sessionIdOf(msg));
                break;
            case 1005:
                ConnectionState.sendHeartbeat(state, false);
                break;
            case 1004:
            case 1006:
                ConnectionState.sendHeartbeat(state, true);
                break;
            case 1022:
                ConnectionState.onHeartbeatTimeout(state);
                break;
            case 1001: // register failed, may be tried again
            case 1003: // registration reset by the login
            case 1011: // scheduled retry
            case 1031: // registered again after a hold
            case 1032: // check after login
                state.connect();
                break;
            default:
                break;
        }
    }

    private static long sessionIdOf(Message msg) {
        return ServerSession.getSessionId(msg.getData());
    }
}
