/*
 * Caches report records as a JSON object in an app-private file, splits them into size-limited
 * batches and posts each batch through HttpReporter. Callers pass records to sendAsync or
 * sendObject, which queue a SendTask on a single-thread executor; sendCached merges new records
 * into the cached array, only writes it to disk when offline, and otherwise sends batch by batch,
 * saving or dropping the unsent rest according to each response code. cachedObject mirrors the
 * cache file in memory, and every file write goes through writeFile under one lock. fillPayload
 * adds the uid, app key and optional fields to each request body, and the address helpers build or
 * fall back to a report URL.
 */
package cn.jiguang.connect;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.api.SdkType;
import cn.jiguang.core.ConfigHolder;
import cn.jiguang.logging.Logger;
import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.device.StringUtils;
import cn.jiguang.storage.ClockUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报数据的缓存、分批与发送
 */
public class StreamUtils {
    /**
     * Table of 65 strings filled once in the static block; log texts, file names and the JSON key
     * for the record array are all read from it by index.
     */
    static final String[] strings;
    /**
     * In-memory copy of the cache file; null means not loaded yet or cleared, and sendCached
     * reloads it from the file in that case.
     */
    public static JSONObject cachedObject;
    private static String address;
    private static ExecutorService executor;
    static final String TAG;
    /**
     * Monitor held by writeFile so two writers never write to a file at the same time.
     */
    private static Object lock;
    private static final String fileTag;
    private static String endSuffix;
    private static String suffixKey;

    static {
        String[] decoded = new String[65];
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] = decode("");
        }
        strings = decoded;
        TAG = StreamUtils.class.getSimpleName();
        StreamUtils.address = "";
        StreamUtils.suffixKey = decode("");
        StreamUtils.endSuffix = decode("");
        fileTag = strings[52] + suffixKey;
        // A single thread runs queued send tasks one at a time, in submission order.
        StreamUtils.executor = Executors.newSingleThreadExecutor();
        StreamUtils.cachedObject = null;
        StreamUtils.lock = new Object();
    }

    // XOR each char with a fixed 5-value key
    private static String decode(String encoded) {
        // The key cycles with i % 5, so positions 0 and 5 use the same key; XOR is its own
        // inverse, and interning makes equal results share one instance.
        char[] cs = encoded.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int k = i % 5;
            cs[i] = (char) (cs[i] ^ (k == 0 ? 46 : k == 1 ? 62 : k == 2 ? 94 : k == 3 ? 82 : 57));
        }
        return new String(cs).intern();
    }

    /**
     * Returns the uid followed by hash(uid + hash(password)), for example "123" plus the hash of
     * "123" joined to the password hash; null when no uid is stored (0) or the hash is empty.
     */
    public static String buildDeviceKey() {
        long uid = ClockUtils.getUid();
        if (uid == 0) {
            Logger.debug(TAG, strings[50]);
            return null;
        }
        String deviceKey = DeviceIdentifier.hash(uid + DeviceIdentifier.hash(ClockUtils
                .getPassword()));
        if (StringUtils.isEmpty(deviceKey)) {
            return null;
        }
        return uid + "" + deviceKey;
    }
    /**
     * Builds the URL from strings[51], strings[52] and endSuffix only when strings[52] resolves by
     * DNS; if the lookup throws, it returns the stored address instead. The lookup may block on
     * the network.
     */
    public static String resolveAddress(int reqCode) {
        try {
            InetAddress.getByName(strings[52]);
        } catch (Exception e) {
            Logger.debug(TAG, strings[64], e);
            return getAddress();
        }
        String sw = strings[51];
        sw += strings[52];
        sw += endSuffix;
        return sw;
    }
    /**
     * Adds the strings[0] prefix and the endSuffix suffix only when they are missing, so neither
     * is doubled, then stores the result. Empty input returns "" and leaves the stored address
     * unchanged.
     */
    public static String setAddress(String ip) {
        if (StringUtils.isEmpty(ip)) {
            Logger.warn(TAG, strings[2]);
            return "";
        }
        if (!ip.startsWith(strings[0])) ip = strings[0]
                + ip;
        if (!ip.endsWith(endSuffix)) ip = ip + endSuffix;
        address = ip;
        Logger.verbose(TAG, strings[1] + address);
        return address;
    }
    /**
     * Like buildDeviceKey, but the gzip-hex form of body is appended inside the outer hash, so the
     * token changes whenever the body changes; null for an empty body or a zero uid.
     */
    public static String buildSignedToken(String body, int flag) {
        if (StringUtils.isEmpty(body)) {
            Logger.debug(TAG, strings[61]);
            return null;
        }
        String encodedEvent = gzipHex(body);
        long uid = ClockUtils.getUid();
        if (uid == 0) {
            Logger.debug(TAG, strings[60]);
            return null;
        }
        String deviceKey = DeviceIdentifier.hash(uid + DeviceIdentifier
                .hash(ClockUtils.getPassword()) + encodedEvent);
        if (StringUtils
                .isEmpty(deviceKey))
            return null;
        return uid + "" + deviceKey;
    }
    /**
     * Walks reports from the last entry to the first, so each batch holds records newest first.
     * Null entries are skipped, and a record whose bytes cannot be measured is logged and skipped.
     */
    private static ArrayList<JSONArray> splitBatches(JSONArray reports, int
            maxBatchSize) {
        JSONArray batch = new JSONArray();
        ArrayList<JSONArray> batches = new ArrayList<JSONArray>();
        if (reports != null && reports.length() > 0) {
            int bytelength;
            JSONObject j;
            int usedSize = 0;
            int countSize = 0;
            for (int i = reports.length() - 1; i >= 0; --i) {
                j = reports.optJSONObject(i);
                if (j == null) continue;
                try {
                    bytelength = j.toString().getBytes(strings[25]).length;
                    usedSize += bytelength;
                    // Running total over all batches: once it passes 204800 bytes, the current
                    // record closes the last batch and older records are left out of the result.
                    if (usedSize > 204800) {
                        batch.put(j);
                        batches.add(batch);
                        return batches;
                    }
                    countSize += bytelength;
                    // Per-batch limit of 40960 bytes. With records of 30000, 20000 and 10000 bytes
                    // at indexes 0 to 2, index 2 and then 1 fill one batch (30000), and index 0
                    // pushes it to 60000, giving [[r2, r1], [r0]]. A first record over the limit
                    // adds an empty batch, which sendCached skips.
                    if (countSize > 40960) {
                        batches.add(batch);
                        batch = new JSONArray();
                        batch.put(j);
                        countSize = bytelength;
                        continue;
                    }
                    batch.put(j);
                }
                catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
            if (batch.length() > 0) {
                batches.add(batch);
            }
        }
        return batches;
    }
    /**
     * Returns the parsed JSON in the named app-private file, or null on a null context, a missing
     * or unreadable file, empty content or invalid JSON. The name from fileNameFor is used only in
     * log text.
     */
    public static JSONObject readFile(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            Logger.debug(TAG, strings[28]);
            return null;
        }
        String file = fileNameFor(filename);
        JSONObject jsonObject = null;
        FileInputStream fis = null;
        if (context == null)
        {
            Logger.debug(TAG, strings[18] + file);
        }
        else
        {
            byte[] buffer;
            try
            {
                fis = context.openFileInput(filename);
            }
            catch (FileNotFoundException ex)
            {
                Logger.debug(TAG, strings[20] + file + strings[22] + ex.getMessage());
                return null;
            }
            catch (IOException exc)
            {
                Logger.debug(TAG, strings[19] + file + strings[27] + exc.getMessage());
                return null;
            }

            try
            {
                // Reads the file with one read call into a buffer sized from available().
                buffer = new byte[fis.available() + 1];
                fis.read(buffer);
            }
            catch (FileNotFoundException ex)
            {
                Logger.debug(TAG, strings[20] +
                        file + strings[22] + ex.getMessage());
                return null;
            }
            catch (IOException exc)
            {
                Logger.debug(TAG, strings[19] + file + strings[27] + exc.getMessage());
                return null;
            }
            finally
            {
                // The stream is closed here, before parsing, on both the success and error paths.
                closeQuietly(fis);
            }

            try
            {
                String jsonString = new String(buffer, strings[25]);
                if (StringUtils.isEmpty(jsonString))
                {
                    Logger.debug(TAG, file + strings[23]);
                    return null;
                }
                jsonObject = new JSONObject(jsonString);
            }
            catch (UnsupportedEncodingException exce)
            {
                Logger.debug(TAG, strings[24] + file + strings[27] + exce.getMessage());
                return null;
            }
            catch (JSONException e)
            {
                Logger.debug(TAG, strings[21] + file + strings[26] + e.getMessage());
                return null;
            }
        }
        return jsonObject;
    }
    /**
     * Empties the strings[59] file and the cache, both in memory and on disk.
     */
    public static void clearCache(Context context) {
        Logger.debug(TAG, strings[58]);
        writeFile(context, strings[59], null);
        deleteCache(context);
        writeFile(context, strings[3], null);
    }
    /**
     * Keeps the cache plus appendSize bytes at or below 204800 by dropping the oldest entries from
     * the front of the array; if appendSize alone reaches that limit, the whole cache is cleared.
     */
    public static void trimCache(Context context, int appendSize) {
        JSONObject cache = cachedObject;
        if (cache == null)
            return;
        byte[] cacheData = null;
        if (appendSize >= 204800) {
            deleteCache(context);
            return;
        }
        try {
            cacheData = cache.toString()
                    .getBytes(strings[13]);
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            // empty catch block
        }
        // If the encoding fails, cacheData stays null and the cache counts as 0 bytes.
        int cacheSize = (cacheData == null ? 0 : cacheData.length) + appendSize;
        int sizeOffset = cacheSize - 204800;
        if (sizeOffset <= 0) {
            return;
        }
        JSONArray cacheArr = cache.optJSONArray(strings[9]);
        if (cacheArr == null || cacheArr.length() <= 0) {
            return;
        }
        try {
            int trimSize = 0;
            JSONObject obj = null;
            JSONArray newCache = new JSONArray();
            for (int i = 0; i < cacheArr.length(); ++i) {
                obj = cacheArr.getJSONObject(i);
                if (obj == null) continue;
                // An entry is kept only if the bytes counted before it already cover the excess.
                // With an excess of 5800 and entries of 3000, 3000 and 4000 bytes, the first two
                // are dropped (6000) and the third is kept.
                if (trimSize >= sizeOffset) {
                    newCache.put(obj);
                }
                trimSize += obj.toString().getBytes(strings[13]).length;
            }
            if (newCache.length() > 0) {
                cache.put(strings[9], newCache);
            } else {
                // When every entry is dropped, the cache becomes null and writeFile empties the
                // file. A non-object entry throws JSONException, and the trim is abandoned with
                // nothing changed.
                cache = null;
            }
            cachedObject = cache;
            writeFile(context, strings[3], cache);
        }
        catch (JSONException e) {
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            // empty catch block
        }
    }
    /**
     * Sends in the background through the cache path, with no SDK type.
     */
    public static void sendData(Context ctx, JSONArray dataList) {
        sendAsync(ctx, dataList, "");
    }
    /**
     * Sends at once on the caller's thread and never touches the cache file. The callback gets 0
     * only for HTTP 200 and -1 for any other code, invalid input or a payload that cannot be
     * built.
     */
    public static void sendData(Context context, JSONArray jsonArray, SendCallback iCallBack) {
        Logger.verbose(TAG, strings[15]);
        JSONObject jsonObject = new JSONObject();
        if (context == null || jsonArray == null || jsonArray.length() <= 0)
        {
            Logger.warn(TAG, strings[12] + context + strings[17] + jsonArray);
            if (iCallBack != null) {
                iCallBack.onResult(-1);
            }
            return;
        }
        try
        {
            Logger.debug(TAG, strings[14] + jsonArray.toString()
                    .getBytes(strings[13]).length);
        } catch (UnsupportedEncodingException ex) {}
        try
        {
            jsonObject.put(strings[9], jsonArray);
        } catch (JSONException ex) {
            Logger.debug(TAG, strings[16] + ex);
            if (iCallBack != null) iCallBack.onResult(-1);
            return;
        }
        try
        {
            if (!fillPayload(jsonObject, context))
            {
                if (iCallBack != null) iCallBack.onResult(-1);
                return;
            }
        } catch (Exception ex) {
            Logger.debug(TAG, strings[10] + ex);
            if (iCallBack != null) iCallBack.onResult(-1);
            return;
        }
        try {
            Logger.detail(TAG, strings[11] + jsonObject.toString(1));
        } catch (JSONException jSONException) {
            Logger.detail(TAG, strings[11] + jsonObject.toString());
        }
        int responseCode = HttpReporter.report(context,
                jsonObject, true);
        if (iCallBack != null) {
            iCallBack.onResult(responseCode == 200 ? 0 : -1);
        }
    }
    /**
     * Returns without any callback for a null context or an empty array; otherwise queues the work
     * on the single-thread executor.
     */
    public static void sendAsync(Context context, JSONArray jsonArray, String sdkType) {
        if (context == null) {
            Logger.debug(TAG, strings[63]);
            return;
        }
        if (jsonArray == null || jsonArray.length() <= 0) {
            Logger.debug(TAG, strings[62]);
            return;
        }
        executor.execute(new SendTask(context, jsonArray, sdkType));
    }
    /**
     * Wraps one record in an array so it takes the same cached, batched path.
     */
    public static void sendObject(Context context, JSONObject object) {
        JSONArray arr = new JSONArray();
        arr.put(object);
        sendAsync(context, arr, "");
    }
    public static void sendObject(Context context, JSONObject object, String sdkType) {
        JSONArray arr = new JSONArray();
        arr.put(object);
        sendAsync(context, arr, sdkType);
    }
    /**
     * Flattens the unsent batches into one array in batch order, stores it in data under the
     * record key, and saves data as the new cache. If the list is empty, the cache is cleared
     * first, and data is still written with an empty array.
     */
    private static void persistRemaining(Context context, JSONObject data,
                                         ArrayList<JSONArray> array) {
        JSONArray dataArr = new JSONArray();
        if (array.size() > 0) {
            for (int i = 0; i < array.size(); ++i) {
                JSONArray jSONArray = array.get(i);
                for (int j = 0; j < jSONArray.length(); ++j) {
                    if (jSONArray.optJSONObject(j) == null)
                        continue;
                    dataArr.put(jSONArray.optJSONObject(j));
                }
            }
        } else {
            deleteCache(context);
        }
        try {
            data.put(strings[9], dataArr);
        }
        catch (JSONException t) {}
        cachedObject = data;
        writeFile(context, strings[3], data);
    }
    /**
     * Drops a handled batch from the pending list and saves the rest. If it was the only batch
     * left, the whole cache is cleared instead; the null check for arr comes after that case.
     */
    static void removeBatch(Context context, JSONObject root, JSONArray arr,
                            ArrayList<JSONArray> array) {
        if (array.size() == 1) {
            deleteCache(context);
            return;
        }
        if (arr == null) {
            return;
        }
        if (array.size() > 1) {
            array.remove(arr);
            JSONArray main = new JSONArray();
            for (int i = 0; i < array.size(); ++i) {
                arr = array.get(i);
                for (int j = 0; j < arr.length(); ++j) {
                    if (arr.optJSONObject(j) == null)
                        continue;
                    main.put(arr.optJSONObject(j));
                }
            }
            try {
                root.put(strings[9], main);
            }
            catch (JSONException jSONException) {}
            cachedObject = root;
            writeFile(context, strings[3], root);
        }
    }
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        }
        catch (IOException iOException) {}
    }
    /**
     * Overwrites the named private file with data as JSON, or with an empty string when data is
     * null, which is how callers empty a file. Returns false on an empty name, a null context or
     * any write error.
     */
    public static boolean writeFile(Context c, String filename, JSONObject data) {
        String contentStr;
        if (StringUtils.isEmpty(filename)) {
            Logger.debug(TAG, strings[8]);
            return false;
        }
        String file = fileNameFor(filename);
        if (c == null) {
            Logger.debug(TAG, strings[32] + file);
            return false;
        }
        synchronized (lock) {
            if (data != null) {
                contentStr = data.toString();
                // Logs the content in indented form only for the cache file.
                if (filename.equals(strings[3])) {
                    try {
                        Logger.verbose(TAG, strings[36] + data.toString(1));
                    }
                    catch (Exception e) {
                        Logger.debug(TAG, strings[34], e);
                    }
                }
            } else {
                contentStr = "";
            }
            FileOutputStream fos = null;
            try {
                fos = c.openFileOutput(filename, 0);
                fos.write(contentStr.getBytes(strings[25]));
            }
            catch (FileNotFoundException e) {
                Logger.debug(TAG, strings[20] + file + strings[29] +
                        e.getMessage());
                return false;
            }
            catch (UnsupportedEncodingException e) {
                Logger.debug(TAG, strings[24] + file + strings[31] + e.getMessage()
                        );
                return false;
            }
            catch (IOException e) {
                Logger.debug(TAG, strings[35] + file + strings[31] + e.getMessage
                        ());
                return false;
            }
            catch (NullPointerException e) {
                Logger.debug(TAG, strings[30] + file + strings[33] + e.getMessage
                        ());
                return false;
            }
            finally {
                closeQuietly(fos);
            }
        }
        return true;
    }
    /**
     * Adds the request fields to requestObj in place. It returns false, so nothing is sent, when
     * the uid is 0 or the app key is empty; the advertising id and channel are added only when
     * present and are otherwise just logged. When sendCached reuses one object for several
     * batches, each call overwrites these keys.
     */
    private static boolean fillPayload(JSONObject requestObj,
                                       Context context) throws JSONException {
        requestObj.put(strings[49], "");
        long uid = ClockUtils.getUid();
        if (uid == 0) {
            Logger.error(TAG, strings[48]);
            return false;
        }
        requestObj.put(strings[45], uid);
        String appKey = DeviceIdentifier.getAppKey(context);
        if (StringUtils.isEmpty(appKey)) {
            Logger.error(TAG, strings[39]);
            return false;
        }
        requestObj.put(strings[40], appKey);
        // PrefsStore adds its own fields to the same object.
        PrefsStore.getInstance().appendInfo(requestObj);
        requestObj.put(strings[44], strings[42]);
        String advertisingId = ClockUtils.getAdvertisingId();
        if (!StringUtils.isEmpty(advertisingId)) {
            requestObj.put(strings[47], advertisingId);
        } else {
            Logger.notice(TAG, strings[43]);
        }
        if (!StringUtils.isEmpty(ConfigHolder.channel)) {
            requestObj.put(strings[46], ConfigHolder.channel);
        } else {
            Logger.notice(TAG, strings[41]);
        }
        return true;
    }
    /**
     * Loads the report address on first use. If the stored source is empty, setAddress assigns
     * nothing and the load is tried again on the next call.
     */
    private static String getAddress() {
        if (StringUtils.isEmpty(address)) {
            setAddress(ClockUtils.getReportAddress());
        }
        return address;
    }
    /**
     * Clears the in-memory cache and empties the file. Only if that write fails does it try
     * deleting the file outright.
     */
    private static void deleteCache(Context context) {
        cachedObject = null;
        if (!writeFile(context, strings[3], null)) {
            try {
                if (context.deleteFile(strings[3])) {
                    Logger.error(TAG, strings[4] + fileNameFor(strings[3]));
                }
            }
            catch (IllegalArgumentException iae) {
                Logger.error(TAG, strings[5] + iae.getMessage());
            }
            catch (Exception e) {
                Logger.error(TAG, strings[5] + e.getMessage());
            }
        }
    }
    /**
     * Main send path, run for each queued task. It appends the new records to the cached array,
     * saves the result when offline, and otherwise sends it in batches.
     */
    static void sendCached(Context context, JSONArray jsonArray, String sdkType) {
        String cacheName = strings[3];
        // The file is read only when nothing is held in memory, so in-memory changes are never
        // overwritten by older disk content.
        if (cachedObject == null) {
            cachedObject = readFile(context, cacheName);
        }
        JSONObject cache = cachedObject;
        if (cache == null) {
            cache = new JSONObject();
        }
        JSONArray cacheArr = cache.optJSONArray(strings[9]);
        if (cacheArr == null) {
            cacheArr = new JSONArray();
        }
        try {
            // When the cache already has an array, cacheArr is that same array, so the append
            // changes the cache object in place.
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    cacheArr.put(jsonArray.get(i));
                }
            }
            // without network the data is only cached
            if (!DeviceIdentifier.isNetworkConnected(context)) {
                cache.put(strings[9], cacheArr);
                writeFile(context, strings[3], cache);
                return;
            }
        } catch (JSONException e) {}
        if (cacheArr.length() > 0) {
            ArrayList<JSONArray> batches = splitBatches(cacheArr, 40960);
            // Removals go to this copy, so the loop over batches keeps a stable index.
            ArrayList<JSONArray> remaining = new ArrayList<JSONArray>();
            remaining.addAll(batches);
            try {
                Logger.debug(TAG, strings[14] + cacheArr.toString()
                        .getBytes(strings[13]).length);
            } catch (UnsupportedEncodingException ex) {}
            Logger.debug(TAG, strings[56] + batches.size() + strings[53]);
            // Set after a 401 response; the next iteration then returns, so no further batch is
            // sent.
            boolean stopped = false;
            for (int i = 0; i < batches.size(); ++i) {
                JSONArray batch = batches.get(i);
                if (stopped) {
                    return;
                }
                if (batch.length() <= 0) {
                    remaining.remove(batch);
                    continue;
                }
                try {
                    // The cache object itself becomes the request body: its record array is
                    // replaced by the current batch before the payload fields are added.
                    cache.put(strings[9], batch);
                } catch (JSONException ex) {
                    Logger.debug(TAG, strings[16] + ex);
                    removeBatch(context, cache, batch, remaining);
                    continue;
                }
                try {
                    if (!fillPayload(cache, context)) {
                        persistRemaining(context, cache, remaining);
                        return;
                    }
                } catch (Exception ex) {
                    Logger.debug(TAG, strings[10] + ex);
                    persistRemaining(context, cache, remaining);
                    return;
                }
                if (cache != null) {
                    try {
                        Logger.detail(TAG, strings[11] + cache.toString(1));
                    } catch (JSONException jSONException) {
                        Logger.detail(TAG, strings[11] + cache.toString());
                    }
                }
                // Responses of -1, 404, 429 and 500 keep every unsent batch, including this one,
                // and the loop moves on. Responses of 200 and -2 to -5 drop this batch, and any
                // other code changes nothing on disk.
                int responseCode = HttpReporter.report(context, cache, true);
                // The outcome is logged only for one specific SdkType value.
                if (!TextUtils.isEmpty(sdkType) && sdkType.equals(SdkType.JANALYTICS.name())) {
                    Logger.info(TAG, sdkType + strings[55]
                            + (responseCode == 200 ? strings[57] : strings[54]));
                }
                if (responseCode == -1) {
                    persistRemaining(context, cache, remaining);
                    continue;
                }
                if (responseCode == 401) {
                    deleteCache(context);
                    stopped = true;
                    continue;
                }
                if (responseCode == 404 || responseCode == 429 || responseCode == 500) {
                    persistRemaining(context, cache, remaining);
                    continue;
                }
                if (responseCode == 200 || responseCode == -2 || responseCode == -3
                        || responseCode == -4 || responseCode == -5) {
                    // Example with three batches: 200 on the first saves [b2, b3]; 500 on the
                    // second saves [b2, b3] again; 200 on the third removes it, leaving b2 in the
                    // file. If the last remaining batch gets 200, the cache is cleared.
                    removeBatch(context, cache, batch, remaining);
                }
            }
        }
    }
    /**
     * Replaces the cache in memory and on disk with object; null empties both.
     */
    static void saveObject(Context context, JSONObject object) {
        cachedObject = object;
        writeFile(context, strings[3], object);
    }
    /**
     * Loads the stored address first if needed. Returns false when either value is empty;
     * otherwise it compares the strings exactly.
     */
    public static boolean isSameAddress(String ip) {
        address = getAddress();
        if (StringUtils.isEmpty(ip) || StringUtils.isEmpty(address)) {
            return false;
        }
        return ip.equals(address);
    }
    /**
     * Appends endPoint to the resolved host. When the DNS lookup fails, it returns the stored
     * address without endPoint.
     */
    public static String buildUrl(String endPoint) {
        try {
            InetAddress.getByName(strings[52]);
        }
        catch (Exception exception) {
            return getAddress();
        }
        return strings[51] + strings[52] + endPoint;
    }
    public static String base64Encode(String input) {
        String string = null;
        try {

            // The flag value 10 is Base64.URL_SAFE (8) with Base64.NO_WRAP (2). Bytes use the
            // platform default charset, and null input is caught, returning null.
            string = Base64.encodeToString(input.getBytes(), 10);

        } catch (Exception e) {
            Logger.error(strings[37], strings[38]);
        }
        return string;
    }
    private static String gzipHex(String obj) {
        try {
            byte[] objByte = obj
                    .getBytes(strings[25]);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(out);
            gzip.write(objByte);
            // The gzip stream must be closed before toByteArray so that the compressed tail and
            // trailer are flushed into out.
            gzip.close();
            byte[] bys = out.toByteArray();
            out.close();
            return DeviceIdentifier.toHex(bys);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Maps a file name to the label used in log messages: the cache file gets strings[6], and any
     * other name gets strings[7].
     */
    private static String fileNameFor(String string) {
        if (StringUtils.isEmpty(string)) {
            Logger.debug(TAG, strings[8]);
            return null;
        }
        if (string.equals(strings[3])) {
            return strings[6];
        }
        return strings[7];
    }
}
