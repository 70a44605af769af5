package cn.jpush.protocol;

import java.nio.charset.Charset;

import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.device.StringUtils;
import cn.jiguang.storage.ClockUtils;

/**
 * Command 10: a tag/alias request. After the 24-byte header (juid, sid, rid) the body carries
 * U16-length UTF-8 strings: the app key, then the JSON of alias and tags.
 */
public class PushRequest {
    public static final int COMMAND = 10;
    private static final int VERSION = 1;

    public final long rid;
    public final String appKey;
    public final String body;

    public PushRequest(long rid, String appKey, String body) {
        this.rid = rid;
        this.appKey = appKey;
        this.body = body;
    }

    // the plain packet, header included, its length patched in
    public byte[] toPacket() {
        Charset utf8 = Charset.forName("UTF-8");
        OutputDataUtil out = new OutputDataUtil(256);
        // Placeholder for the total length. It is overwritten by the last write, once the size is
        // known.
        out.writeU16(0);
        out.writeU8(VERSION);
        out.writeU8(COMMAND);
        out.writeU64(ClockUtils.getUid());
        out.writeU32(ClockUtils.getSid());
        out.writeU64(rid);
        // Encoded as UTF-8 first, so the length prefix counts bytes, not chars.
        out.writeByteArrayincludeLength(StringUtils.normalize(appKey).getBytes(utf8));
        out.writeByteArrayincludeLength(StringUtils.normalize(body).getBytes(utf8));
        // Writes the byte count so far over the placeholder at offset 0, header included. For
        // example, the 24-byte header plus strings of 2+10 and 2+30 bytes gives 68.
        out.writeU16At(out.current(), 0);
        return out.toByteArray();
    }
}
