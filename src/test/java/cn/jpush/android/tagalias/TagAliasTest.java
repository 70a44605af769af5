package cn.jpush.android.tagalias;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.stub.PushServerStub;
import cn.jpush.android.api.ResultCodes;
import cn.jpush.android.util.TagAliasValidator;

import java.nio.ByteBuffer;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagAliasTest extends PushTestBase {

    @Test
    public void setTagAliasOverTheConnection() throws Exception {
        PushServerStub server = connect(app);
        try {
            TagAliasManager.setTagAlias(app, "alias1", new HashSet<String>(Arrays.asList("t1", "t2")), cb);
            // Runs the queued main-looper work so the callback has fired before codes is read.
            shadowOf(Looper.getMainLooper()).idle();
            // alias, tags and rid share the hidden key "": the action's Bundle keeps the rid only and ends at
            // EMPTY_ALIAS_AND_TAGS; its broadcast keeps the rid only too, so the callback of that rid gets -1
            assertEquals(Arrays.asList(-1), codes);
            // No command 10 arrives within 300 ms: the refused action sent nothing.
            assertNull(server.await(10, 300));

            // a Bundle carrying the alias alone (its rid reads as 0): the request reaches the stand-in
            Bundle alias = new Bundle();
            alias.putString(TagAliasManager.key(19), "alias1");
            TagAliasManager.handleTagAliasAction(app, alias, RequestSender.getInstance(app));
            byte[] request = server.await(10, 5000);
            // The rid read as 0 goes out unchanged in the header.
            assertEquals(0, PushServerStub.head(request).rid);
            ByteBuffer body = PushServerStub.body(request);
            assertEquals(ConfigHolder.appKey, PushServerStub.readString(body));
            assertEquals("{\"\":\"alias1\"}", PushServerStub.readString(body));
            // its answer (10, rid 0) is dispatched to ActionDispatcher, which logs it
            waitFor(() -> logged("HeartbeatResponse[cmd=10") && logged("rid=0, code=0]"));
        } finally {
            disconnect(server);
        }
    }

    @Test
    public void setTagAliasStoppedNotReadyNullContext() {
        // Stopped gives PUSH_STOPPED; running but unregistered gives NOT_READY. Both go to the
        // callback.
        ClockUtils.setStopped(app, true);
        TagAliasManager.setTagAlias(app, "a", null, cb);
        ClockUtils.setStopped(app, false);
        ClockUtils.resetRegistration();
        TagAliasManager.setTagAlias(app, "a", null, cb);
        assertEquals(Arrays.asList(ResultCodes.PUSH_STOPPED, ResultCodes.NOT_READY), codes);
        try {
            // A null context throws instead of reporting through the callback.
            TagAliasManager.setTagAlias(null, "a", null, cb);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    /** Broadcasts of results (those for the app's category) sent by one action. */
    private int results(Bundle action, RequestSender sender) {
        int before = broadcasts();
        TagAliasManager.handleTagAliasAction(app, action, sender);
        int results = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents().subList(before, broadcasts())) {
            // Only broadcasts in the app's package category count as results.
            if (sent.hasCategory(app.getPackageName())) results++;
        }
        return results;
    }

    /** Whether a tag/alias request (command 10) reached the stand-in within waitMs; forgets what came. */
    private static boolean sent(PushServerStub server, long waitMs) throws Exception {
        boolean got = server.await(10, waitMs) != null;
        // Cleared so the next check sees only later requests.
        server.received.clear();
        return got;
    }

    private static Bundle alias(String alias) {
        Bundle b = new Bundle();
        b.putString(TagAliasManager.key(19), alias);
        return b;
    }

    private static Bundle tags(String... tags) {
        Bundle b = new Bundle();
        b.putStringArrayList(TagAliasManager.key(11), new ArrayList<String>(Arrays.asList(tags)));
        return b;
    }

    private static Bundle tags(int count) {
        String[] tags = new String[count];
        // %040d pads i to 40 digits, so n tags take 40 * n bytes: 175 tags make 7000 and 176 make
        // 7040.
        for (int i = 0; i < count; i++) tags[i] = String.format("%040d", i); // 40 bytes each
        return tags(tags);
    }

    @Test
    public void handleTagAliasActionRules() throws Exception {
        // the validator's codes; in the broadcast the rid overwrites them (the key "" is shared)
        assertEquals(ResultCodes.INVALID_ALIAS, TagAliasValidator.validateAlias("bad alias"));
        assertEquals(ResultCodes.INVALID_TAG, TagAliasValidator.validateTags(new HashSet<String>(Arrays.asList("b c"))));
        PushServerStub server = connect(app);
        try {
            RequestSender sender = RequestSender.getInstance(app);
            server.received.clear();
            // each refused action broadcasts one result and sends nothing
            assertEquals(1, results(alias("bad alias"), sender));
            assertEquals(1, results(tags("b c"), sender));
            assertEquals(1, results(tags(176), sender)); // 7040 bytes: TAGS_TOO_LONG
            assertEquals(1, results(new Bundle(), sender)); // EMPTY_ALIAS_AND_TAGS
            // key(9) carries the rid, and the empty Bundle's rid reads as 0.
            assertEquals(0L, lastBroadcast().getExtras().get(TagAliasManager.key(9)));
            assertFalse(sent(server, 300));
            // 7000 bytes pass where 7040 do not, so the limit lies between the two.
            assertEquals(0, results(tags(175), sender)); // 7000 bytes: sent
            assertTrue(sent(server, 5000));

            // Clears the recent-call window filled by the requests above before counting anew.
            reset(app);
            // A null sender: each call counts as recent, but nothing is broadcast or sent.
            for (int i = 0; i < 10; i++) assertEquals(0, results(alias("good"), null));
            // The 11th call within 10 s is refused with one result, and nothing is sent.
            assertEquals(1, results(alias("good"), sender)); // TOO_FREQUENT: 11th within 10 s
            assertFalse(sent(server, 300));
        } finally {
            disconnect(server);
        }
    }

    @Test
    public void filterAndJoinTagsKeepValidOnesUpTo1000() {
        // 'b c' is dropped for its space, '' as empty and the 41-digit tag as over 40; the order
        // of the rest is kept.
        Set<String> tags = new LinkedHashSet<String>(Arrays.asList("a", "b c", "", "d", String.format("%041d", 0)));
        assertEquals(new LinkedHashSet<String>(Arrays.asList("a", "d")), TagAliasManager.filterTags(tags));
        assertEquals("ad", TagAliasManager.joinTags(tags)); // joined with the hidden separator ""
        Set<String> many = new LinkedHashSet<String>();
        StringBuilder first1000 = new StringBuilder();
        for (int i = 0; i < 1500; i++) {
            many.add("t" + i);
            if (i < 1000) first1000.append("t").append(i);
        }
        // Of 1500 valid tags, only the first 1000 in iteration order are kept and joined.
        assertEquals(1000, TagAliasManager.filterTags(many).size());
        assertEquals(first1000.toString(), TagAliasManager.joinTags(many));
    }
}
