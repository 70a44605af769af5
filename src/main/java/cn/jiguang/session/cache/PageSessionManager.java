/*
 * Measures how long each page stays in the foreground and keeps those durations, with session
 * data, in a local cache file and a small preference store. A resume call stamps the start time
 * and a pause call appends a PageTime to the in-memory list, and each hands follow-up work to one
 * background executor. reportSession decides from the gap since the last pause whether a new
 * session begins; if so, it sends the new session record together with the cached pages and
 * empties the cache. saveSessionCache merges the in-memory pages into the cached JSON and writes
 * it back. The page list and cached JSON are shared between caller and executor threads and are
 * mostly touched under lock.
 */
package cn.jiguang.session.cache;

import android.app.Application;
import android.content.Context;

import cn.jiguang.analytics.store.PreferenceStore;
import cn.jiguang.connect.StreamUtils;
import cn.jiguang.device.info.DateFormats;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.device.StringUtils;
import cn.jiguang.logging.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageSessionManager {

    /**
     * Keys and log messages are looked up here by position; the table is filled once by the static
     * block below, before any later static field that reads it.
     */
    static final String[] strings;

    static {
        String[] masked = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] unmasked = new String[masked.length];
        // Each entry is decoded on its own, and the result has the same length as its input.
        for (int index = 0; index < masked.length; index++) {
            unmasked[index] = unmask(masked[index]);
        }
        strings = unmasked;
    }

    // strings are stored XOR-masked with a repeating five-value key
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key depends only on the position modulo 5, so a character at index 7 takes the
            // case 2 key, just like index 2; applying the same XOR twice gives back the input.
            switch (index % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 83;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * Volatile is needed for the double-checked locking in getInstance, so no thread sees a partly
     * built instance.
     */
    private volatile static PageSessionManager instance = null;
    /**
     * A single-thread executor runs tasks one at a time in the order they are submitted, so work
     * queued by a pause cannot overtake the work queued by the resume before it.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    String sign = null;
    /**
     * The list is replaced rather than cleared when reset, and appends happen under lock.
     */
    ArrayList<PageTime> pageTimes = new ArrayList<PageTime>();
    // default 30 sec
    long intervalSeconds = 30;

    /**
     * Both are epoch milliseconds from System.currentTimeMillis; endTime is the time of the latest
     * pause or save.
     */
    long startTime = 0;
    long endTime = 0;

    /**
     * Set by reportSession and read once by the restore step of saveSessionCache.
     */
    boolean shouldReport = false;
    /**
     * Makes the first check compare against the pause time saved in preferences instead of the
     * in-memory endTime.
     */
    boolean firstReport = true;
    boolean needsRestore = true;

    /**
     * Pairs resume with pause: a second resume without a pause is ignored, and so is a pause with
     * no resume.
     */
    private boolean running = false;
    public static boolean started = false;
    public static boolean ended = false;

    private PageSessionManager() {

    }

    public static PageSessionManager getInstance() {
        if (instance == null) {
            synchronized (PageSessionManager.class) {
                if (instance == null) {
                    instance = new PageSessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Saves the start time and a new sign to preferences before the report check, so both are
     * stored even when null is returned because reporting is off or the JSON fails.
     */
    private JSONObject buildReportJson(Context context, long sessionStartTime) {
        JSONObject jsonObject = null;
        PreferenceStore.getInstance().putLong(context, strings[14], startTime);

        StringBuilder signatureBuilder = new StringBuilder();
        String appKey = DeviceIdentifier.getAppKey(context);
        if (!StringUtils.isEmpty(appKey)) {
            signatureBuilder.append(appKey);
        }
        String deviceID = DeviceIdentifier.getDeviceId(context);
        if (!StringUtils.isEmpty(deviceID)) {
            signatureBuilder.append(deviceID);
        }
        // Appending the start time gives each session its own sign: with app key k, device id d
        // and start 1000, the digest is taken over "kd1000".
        signatureBuilder.append(sessionStartTime);
        sign = DeviceIdentifier.digestHex(signatureBuilder.toString());
        PreferenceStore.getInstance().putString(context, strings[7], sign);

        jsonObject = new JSONObject();
        try {
            if (!ClockUtils.canReport()) {
                // not need to report
                Logger.warn(strings[2], strings[15]);
                return null;
            }
            addDateTime(jsonObject);
            jsonObject.put(strings[6], ClockUtils.getReportId());
            jsonObject.put(strings[7], sign);
            jsonObject.put(strings[9], strings[16]);
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }

    // Decides whether the interval since the last pause has expired and, if so, reports the new session together with the cached page times
    void reportSession(Context context) {
        if (!ClockUtils.canReport()) {
            Logger.warn(TAG, strings[5]);
            return;
        }
        // A stored value of -1 means no pause was ever saved, so a session is reported. With a 30
        // s interval, a last pause at 1000 ms and a start at 40000 ms, the elapsed 39000 exceeds
        // 30000 and a report is sent; a start at 20000 ms does not.
        if (firstReport) {
            firstReport = false;
            Logger.info(TAG, strings[4]);
            long lastPauseTime = PreferenceStore.getInstance().getLong(context, strings[8], -1L);
            long elapsed = startTime - lastPauseTime;
            if (lastPauseTime == -1L || elapsed > intervalSeconds * 1000L) {
                shouldReport = true;
            } else {
                shouldReport = false;
            }
        } else if (startTime - endTime > intervalSeconds * 1000L) {
            shouldReport = true;
        } else {
            shouldReport = false;
        }
        if (shouldReport) {
            Logger.info(TAG, strings[1]);
            JSONArray reports = new JSONArray();
            JSONObject sessionJson = buildReportJson(context, startTime);
            if (sessionJson != null) {
                reports.put(sessionJson);
            }
            JSONObject cached;
            // Reading, tagging and clearing the cache happen under one lock, so saveSessionCache
            // cannot add pages between the read and the clear.
            synchronized (lock) {
                cached = loadCachedJson(context);
                if (cached != null && cached.length() > 0) {
                    try {
                        cached.put(strings[9], strings[3]);
                        cached.put(strings[6], ClockUtils.getReportId());
                    } catch (Exception e) {
                    }
                    // Overwriting the file and resetting cachedJson and pageTimes keeps the pages
                    // taken here out of the next cache write.
                    StreamUtils.writeFile(context, strings[0], null);
                    cachedJson = null;
                    pageTimes = new ArrayList<PageTime>();
                }
            }
            // Either record may be absent; the array is passed to sendData even when it holds
            // neither.
            if (cached != null && cached.length() > 0) {
                reports.put(cached);
            }
            StreamUtils.sendData(context, reports);
            return;
        }
        // When no new session starts, the stored sign is reused, so pages saved later stay tied to
        // the earlier session.
        sign = PreferenceStore.getInstance().getString(context, strings[7], null);
    }

    /**
     * Exceptions go to the caller, which leaves the remaining fields of that object unset.
     */
    private static void addDateTime(JSONObject object) throws JSONException {
        String dateTime = DateFormats.formatDefault();
        String[] parts = dateTime.split("");
        String date = parts[0];
        String time = parts[1];

        object.put(strings[24], date);
        object.put(strings[25], time);
    }

    // Stores the pause time and writes the collected page times into the cache
    void saveSessionCache(Context context) {
        // A null context saves nothing at all.
        if (context != null) {
            synchronized (lock) {
                // The pause time stored under strings[8] is what the first reportSession check
                // compares against.
                PreferenceStore.getInstance().putLong(context, strings[8], endTime);
                PreferenceStore.getInstance().putLong(context, strings[17], endTime);
                // Runs at most once per instance, and only if no report just cleared the cache.
                // Cached pages are put before the in-memory ones, so cache [A:5] and memory [B:3]
                // give [A:5, B:3].
                if (needsRestore) {
                    needsRestore = false;
                    if (!shouldReport && loadCachedJson(context) != null) {
                        JSONArray cachedPages = loadCachedJson(context).optJSONArray(strings[18]);
                        if (cachedPages != null) {
                            ArrayList<PageTime> restored = new ArrayList<PageTime>();
                            for (int index = 0; index < cachedPages.length(); index++) {
                                try {
                                    JSONObject pageJson = cachedPages.optJSONObject(index);
                                    if (pageJson != null) {
                                        Iterator<String> keys = pageJson.keys();
                                        // Only the first key is read; each page entry written
                                        // below holds exactly one name-to-duration pair.
                                        if (keys.hasNext()) {
                                            String page = keys.next();
                                            long duration = pageJson.getLong(page);
                                            restored.add(new PageTime(page, duration));
                                        }
                                    }
                                } catch (Exception e) {
                                    // A bad entry is logged and skipped, and the rest are still
                                    // restored.
                                    Logger.errorDetail(TAG, e.getMessage());
                                }
                            }
                            restored.addAll(pageTimes);
                            pageTimes = new ArrayList<PageTime>();
                            pageTimes.addAll(restored);
                        }
                    }
                }
                // The cached object is reused and changed in place, so fields written earlier
                // carry over and the page array is replaced by the full list.
                JSONObject cached = loadCachedJson(context);
                JSONObject sessionJson = cached == null ? new JSONObject() : cached;
                JSONArray pages = new JSONArray();
                for (int index = 0; index < pageTimes.size(); index++) {
                    PageTime pt = pageTimes.get(index);
                    JSONObject pageJson = new JSONObject();
                    try {
                        pageJson.put(pt.pageName, pt.duration);
                        pages.put(pageJson);
                    } catch (JSONException e) {
                    }
                }
                // With no pages, any page array already in the cached object is left as it is.
                if (pages.length() > 0) {
                    try {
                        sessionJson.put(strings[18], pages);
                    } catch (JSONException e) {
                    }
                }
                if (sessionJson.length() > 0) {
                    try {
                        // When no start time is stored, the length runs from lastStartTime and
                        // falls back to 10 if not positive, and that start is stored for later
                        // saves. With a stored start of 100000 ms and an end of 160000 ms, the
                        // length is 60 s.
                        long firstStartTime = PreferenceStore.getInstance().getLong(context, strings[14], 0L);
                        long sessionLen;
                        if (firstStartTime == 0L) {
                            long elapsed = endTime - lastStartTime;
                            sessionLen = elapsed > 0L ? elapsed / 1000L : 10L;
                            PreferenceStore.getInstance().putLong(context, strings[14], lastStartTime);
                        } else {
                            sessionLen = (endTime - firstStartTime) / 1000L;
                        }
                        sessionJson.put(strings[19], sessionLen);
                        sessionJson.put(strings[6], ClockUtils.getReportId());
                        sessionJson.put(strings[7], sign);
                        addDateTime(sessionJson);
                    } catch (Exception e) {
                    }
                    // Setting cachedJson first lets later loadCachedJson calls return this object
                    // without reading the file.
                    cachedJson = sessionJson;
                    if (cachedJson != null) {
                        try {
                            // The byte length of the serialized JSON in the charset at strings[20]
                            // is what trimCache receives.
                            StreamUtils.trimCache(context, cachedJson.toString().getBytes(strings[20]).length);
                        } catch (UnsupportedEncodingException e) {
                        } catch (Exception e) {
                            Logger.errorDetail(TAG, e.getMessage());
                        }
                    }
                    StreamUtils.writeFile(context, strings[0], sessionJson);
                }
                return;
            }
        }
    }

    /**
     * Static initializers run in text order, so the strings table is already filled when this
     * runs.
     */
    private static final String TAG = strings[2];
    private boolean enabled = true;
	private String currentPage = null;


    /**
     * Set only by the activity form of onPause and read by saveSessionCache.
     */
    long lastStartTime = 0;

    /**
     * The page name is the context's class name; checkContext rejects a disabled manager, a null
     * context and an Application context.
     */
    public final void onResume(Context context){
        if(!checkContext(context,strings[29])){
            return;
        }
        // Set before the running check, so even an ignored repeat resume sets it.
        started = true;
        if (running) {
            Logger.debug(TAG, strings[28]);
            return;
        }
        running = true;
        // The start is taken on the caller's thread, so executor delays are not counted in the
        // duration.
        startTime = System.currentTimeMillis();
		currentPage = context.getClass().getName();
        try{
            // If submission fails, running stays true, and later resumes are ignored until a
            // pause.
            executor.execute(new ResumeTask(this,context));
        }catch(Exception e){
            // just ignore
        }
	}

	/**
	 * checkContext is not run here, so neither the enabled flag nor the context type is checked.
	 */
	public final void onResume(Context context,String pageName){
        if (running) {
            Logger.debug(TAG, strings[10]);
            return;
        }
        running = true;
        currentPage = pageName;
        startTime = System.currentTimeMillis();
        try{
            executor.execute(new NamedResumeTask(this,context));
        }catch(Exception e){
            // just ignore
        }
	}

	/**
	 * running is cleared even when the page does not match, so a mismatched pause drops that
	 * visit.
	 */
	public final void onPause(Context context){
        if(!checkContext(context,strings[12])){
            return;
        }
        ended = true;
        if (!running) {
            Logger.debug(TAG, strings[13]);
            return;
        }
        running = false;
		if(currentPage != null && currentPage.equals(context.getClass().getName())){
			endTime = System.currentTimeMillis();
			// Durations are whole seconds, rounded down: 2500 ms gives 2.
			long sessionLen = (endTime - startTime)/1000;
			PageTime pt = new PageTime(currentPage,sessionLen);
			synchronized (lock) {
				pageTimes.add(pt);
			}
            // saveSessionCache falls back to this start when no session start is stored.
            lastStartTime = startTime;
            try {
                executor.execute(new PauseTask(this,context));
            } catch (Exception e) {
                return;
            }
		}else{
			Logger.error(TAG,strings[11]);
		}
	}

	/**
	 * Matches on the given page name, not the context class.
	 */
	public final void onPause(Context context,String pageName){
        if(!running){
            Logger.debug(TAG, strings[27]);
            return;
        }
        running = false;
        if (currentPage != null
                && currentPage.equals(pageName)) {
            endTime = System.currentTimeMillis();
            long sessionLen = (endTime - startTime) / 1000;
            PageTime pt = new PageTime(currentPage, sessionLen);
            synchronized (lock) {
                pageTimes.add(pt);
            }
            try {
                executor.execute(new NamedPauseTask(this, context));
            } catch (Exception e) {
                return;
            }
        } else {
            Logger.debug(TAG, strings[26]);
        }
	}

    /**
     * running stays true, so a later pause for the same page adds a second entry measured from the
     * same startTime.
     */
    public final void saveSession(Context context){
        try {
            if (currentPage != null && running) {
                endTime = System.currentTimeMillis();
                long sessionLen = (endTime - startTime) / 1000;
                PageTime pt = new PageTime(currentPage, sessionLen);
                synchronized (lock) {
                    pageTimes.add(pt);
                }
                executor.execute(new SaveSessionTask(this,context));
            }
        } catch (Exception e) {
        }
    }

    /**
     * The checks run in a fixed order: the enabled flag, a null context, then an Application
     * context.
     */
    private boolean checkContext(Context context,String pageName){
        if(!enabled){
            Logger.error(TAG,strings[22]);
            return false;
        }
        if(context == null){
            Logger.error(TAG,strings[21]);
            return false;
        }
        if(context instanceof Application){
            Logger.debug(TAG,strings[23]+pageName);
            return false;
        }
        return true;
    }

    private WeakReference<JSONObject> cachedRef = null;
    /**
     * Lazily loaded copy of the cache file, shared by caller and executor threads.
     */
    JSONObject cachedJson = null;
    final Object lock = new Object();

    /**
     * The file is read only while cachedJson is null, so a null read result means another read on
     * the next call.
     */
    final JSONObject loadCachedJson(Context context){
        if(cachedJson == null){
            cachedJson = StreamUtils.readFile(context, strings[0]);
        }
        return cachedJson;
    }

}
