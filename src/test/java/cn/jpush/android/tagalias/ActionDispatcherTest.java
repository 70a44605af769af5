package cn.jpush.android.tagalias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.connection.RequestDispatcher;
import cn.jiguang.core.ConfigHolder;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.stub.PushServerStub;
import cn.jpush.android.api.ResultCodes;
import cn.jpush.android.api.TagAliasMessage;
import cn.jpush.android.service.ActionServiceHelper;
import cn.jpush.android.service.CallbackRegistry;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ActionDispatcherTest extends PushTestBase {
    private final ActionDispatcher d = new ActionDispatcher();

    /**
     * The header is a 16-bit 0, an 8-bit 1, the command byte, a 64-bit 0, a 32-bit 0, then the
     * 64-bit rid.
     */
    private static ByteBuffer packet(int command, long rid, byte[] body) {
        OutputDataUtil out = new OutputDataUtil(64);
        out.writeU16(0);
        out.writeU8(1);
        out.writeU8(command);
        out.writeU64(0);
        out.writeU32(0);
        out.writeU64(rid);
        out.writeByteArray(body);
        // The body starts at byte 24: 2 + 1 + 1 + 8 + 4 + 8.
        return ByteBuffer.wrap(out.toByteArray());
    }

    /** What PacketDispatcher hands on: the header read, the buffer left at the body. */
    private long dispatch(int command, long rid, byte[] body) {
        ByteBuffer data = packet(command, rid, body);
        return d.dispatchMessage(app, 0, command, new JResponse.Head(data), data);
    }

    /**
     * A command 3 body: the status byte, the 64-bit message id, then content, extras and an empty
     * string, each prefixed by its length.
     */
    private static byte[] message(int status, long id, String content, String extras) {
        OutputDataUtil out = new OutputDataUtil(64);
        out.writeU8(status);
        out.writeU64(id);
        for (String s : new String[] {content, extras, ""}) out.writeByteArrayincludeLength(s.getBytes());
        return out.toByteArray();
    }

    /**
     * An answer body is a 16-bit code with a zero high byte, so only codes 0 to 255 can be built
     * here.
     */
    private static byte[] code(int code) {
        return new byte[] {0, (byte) code};
    }

    private static int acks(PushServerStub server, long rid) {
        int n = 0;
        // p[3] is the command byte in the header layout of packet(); 27 marks an ack.
        for (byte[] p : server.received) if (p[3] == 27 && PushServerStub.head(p).rid == rid) n++;
        return n;
    }

    @Test
    public void dispatchMessageSettlesAcks() throws Exception {
        PushServerStub server = connect(app);
        try {
            // From here acks are held back, so the ones still pending at onConnected can be
            // counted.
            RequestDispatcher.getInstance().onDisconnected(); // acks wait for the connection from here
            // delivery and the ack sent again on a timeout: PushConnectionTest
            assertEquals(901, dispatch(3, 901, message(0, 6, "hi", "{}")));
            assertEquals(901, dispatch(27, 901, code(0))); // taken
            d.dispatchTimeOutMessage(app, 0, 901, 27); // settled: not sent again
            dispatch(3, 902, message(0, 7, "hi", ""));
            dispatch(27, 902, code(9)); // refused
            d.dispatchTimeOutMessage(app, 0, 902, 27); // dropped: not sent again

            ClockUtils.setStopped(app, true); // only a message of status 20 passes
            int n = broadcasts();
            // While stopped, a status 0 message returns -1, is not broadcast and is never acked.
            assertEquals(-1, dispatch(3, 903, message(0, 8, "hi", "")));
            assertEquals(n, broadcasts());
            assertEquals(904, dispatch(3, 904, message(20, 9, "hi", "")));
            assertEquals(n + 1, broadcasts());

            // Only now do the held acks go out.
            RequestDispatcher.getInstance().onConnected();
            // acks of 901 once, 902 once, 903 never, 904 once; an ack carries the message id and status
            waitFor(() -> Arrays.asList(1, 1, 0, 1).equals(Arrays.asList(acks(server, 901), acks(server, 902),
                    acks(server, 903), acks(server, 904))));
            for (byte[] p : server.received) {
                if (PushServerStub.head(p).rid == 904) {
                    ByteBuffer ack = PushServerStub.body(p);
                    // The ack body holds the 64-bit message id 9, then the status byte 20.
                    assertEquals(9, ack.getLong());
                    assertEquals(20, ack.get());
                }
            }
        } finally {
            disconnect(server);
        }
        // 10 is only logged; a request of 10 without answer reports TIMEOUT to the callback of its rid
        assertEquals(77, dispatch(10, 77, code(0)));
        CallbackRegistry.getInstance().addCallback(78, new TagAliasMessage("a", null, cb, 0));
        d.dispatchTimeOutMessage(app, 0, 78, 10);
        assertEquals(Arrays.asList(ResultCodes.TIMEOUT), codes);
        // Only commands 3, 10 and 27 are handled; 2 is refused.
        assertTrue(d.isSupportedCMD(3) && d.isSupportedCMD(10) && d.isSupportedCMD(27) && !d.isSupportedCMD(2));
    }

    @Test
    public void eventsActionsAndIntents() throws Exception {
        // Event 1 registers the connectivity receiver checked below.
        d.onEvent(app, 0, 1); // system events followed
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
        ActionServiceHelper helper = ActionServiceHelper.getInstance(app);
        // Event 19 replaces the helper, so getInstance hands back a new object.
        d.onEvent(app, 0, 19);
        assertNotSame(helper, ActionServiceHelper.getInstance(app));

        int n = broadcasts();
        d.onActionRun(app, 0, new Bundle(), null); // the tag/alias action: EMPTY_ALIAS_AND_TAGS
        assertEquals(n + 1, broadcasts());
        d.handleMessage(app, 0, new Bundle()); // read and logged only
        assertEquals(n + 1, broadcasts());

        // Intents: every extra key is ""; every action but "" starts with "" (the message branch)
        String[] keys = (String[]) field(ActionDispatcher.class, "strings").get(null);
        d.handleMessage(app, 0, new Intent("any.action")); // no content: logged, ends
        d.handleMessage(app, 0, new Intent("any.action").putExtra(keys[24], "text"));
        assertTrue(logged("extras are no JSON object")); // content, id, extras, app key all "text"
        d.handleMessage(app, 0, new Intent("any.action").putExtra(keys[24], "{}"));
        assertTrue(logged("is for another app key")); // the app key read is "{}" too
        assertEquals(n + 1, broadcasts());

        // action "": the system event branch: SystemEventManager sees the network come back
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // First no network, then Wi-Fi connected, so the second system event sees the network
        // return.
        shadowOf(cm).setActiveNetworkInfo(null);
        d.handleMessage(app, 0, new Intent(""));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        d.handleMessage(app, 0, new Intent(""));
        assertTrue(logged("network back"));

        // PushUtils.canRun says no without an app key: nothing runs
        String appKey = ConfigHolder.appKey;
        // Restored in finally so later tests keep the app key.
        ConfigHolder.appKey = null;
        try {
            ShadowLog.clear();
            d.handleMessage(app, 0, new Intent("any.action").putExtra(keys[24], "{}"));
            // Without an app key, even a status 20 message, which passes while stopped, returns
            // -1.
            assertEquals(-1, dispatch(3, 905, message(20, 10, "hi", "")));
            assertFalse(logged("is for another app key"));
            assertEquals(n + 1, broadcasts());
        } finally {
            ConfigHolder.appKey = appKey;
        }
    }
}
