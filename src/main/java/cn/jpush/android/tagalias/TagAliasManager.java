/*
 * Sets a push alias and tag set in two stages. setTagAlias runs first and checks whether push is
 * stopped or not ready. If so, it reports the code straight to the callback; otherwise it takes a
 * new rid, registers the callback under it and hands the alias, tags and rid to ServiceInterface.
 * handleTagAliasAction later reads the same fields from a Bundle and passes them through a rate
 * limit, validation, tag joining and a byte-size limit. It then sends a JSON PushRequest, and each
 * check that fails sends a broadcast carrying the result code and rid instead. The static string
 * table and the process-wide recentCalls queue are shared by every method.
 */
package cn.jpush.android.tagalias;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.android.PushUtils;
import cn.jpush.android.api.ResultCodes;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.android.api.TagAliasMessage;
import cn.jpush.android.service.CallbackRegistry;
import cn.jpush.android.service.ServiceInterface;
import cn.jiguang.logging.Logger;
import cn.jiguang.device.DeviceIdentifier;
import cn.jpush.android.util.TagAliasValidator;
import cn.jpush.protocol.PushRequest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class TagAliasManager {
	
	/**
	 * Timestamps of requests that allowRequest accepted, oldest at the head; only allowRequest
	 * adds or removes entries, and the queue is shared by every caller in the process.
	 */
	private static ConcurrentLinkedQueue<Long> recentCalls = new ConcurrentLinkedQueue<Long>();
	
	public static void setTagAlias(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		
		if(context == null){
			throw new IllegalArgumentException(strings[3]);
		}
		
		// The network check only logs, and only in debug mode; it never stops the request.
		if (JCoreInterface.getDebugMode()) {
			if (!DeviceIdentifier.isNetworkConnected(context)) {
				Logger.debug(strings[2], strings[5]);
			}
		}
		
		TagAliasMessage tagAliasMessage = new TagAliasMessage(alias, tags, callback, System.currentTimeMillis());
		int resultCode = ResultCodes.EMPTY_ALIAS_AND_TAGS;
		boolean sendRequest = false;
		long rid = 0;
		// A stopped push service takes priority over readiness, so the callback gets PUSH_STOPPED
		// even if the context is also not ready.
		if(ServiceInterface.isPushStopped(context)){
			resultCode = ResultCodes.PUSH_STOPPED;
		}else{
			if(!(context instanceof Application)){
				// The application context is used from here on, so registry init and the service
				// call do not hold the caller's shorter-lived context.
				context = context.getApplicationContext();
			}
			if(PushUtils.isReady(context)){
				sendRequest = true;
				rid = JCoreInterface.getNextRid();
				// The callback is registered under the new rid before the request is handed off;
				// with no callback nothing is registered.
				if(tagAliasMessage.callback != null){
					CallbackRegistry.getInstance().addCallback(rid, tagAliasMessage);
				}
			}else{
				resultCode = ResultCodes.NOT_READY;
			}
		}
		if(sendRequest){
			Logger.info(strings[2], strings[4] + rid);
			
			CallbackRegistry.getInstance().init(context);
			
			// A null tag set stays null instead of becoming an empty list, so "no tags" and "empty
			// tags" stay distinct downstream.
			ArrayList<String> tagList = tags != null ? new ArrayList<String>(tags) : null;
			ServiceInterface.setAliasAndTags(context, alias, tagList, rid);
		}else{
			// On the stopped or not-ready path the callback runs synchronously on the caller's
			// thread; the initial EMPTY_ALIAS_AND_TAGS value is always overwritten before this
			// point.
			notifyCallback(resultCode, tagAliasMessage);
		}		
	}

	private static void notifyCallback(int resultCode, final TagAliasMessage message) {
		if(message != null && message.callback != null){
			message.callback.gotResult(resultCode, message.alias, message.tags);
		}
	}

	public static void handleTagAliasAction(Context context,
			Bundle data, RequestSender sender) {
		
		String alias = data.getString(TagAliasManager.strings[19]);
		ArrayList<String> tagList = data.getStringArrayList(TagAliasManager.strings[11]);
		// A missing rid reads as 0, and that 0 is still put on any failure broadcast or request.
		long rid = data.getLong(TagAliasManager.strings[21], 0);
		
		Set<String> tags = null;
		if(tagList != null){
			tags = new HashSet<String>(tagList);
		}
		
		// Checks run in a fixed order: rate limit, alias, tags, emptiness, then size. A rejected
		// call adds no timestamp, so it does not push the window forward.
		if (!allowRequest(System.currentTimeMillis())) {
			Logger.error(TagAliasManager.strings[2], TagAliasManager.strings[20]);
			sendResultBroadcast(context, ResultCodes.TOO_FREQUENT, rid);
			return;
		}
		
		if (alias != null) {
			int aliasResult = TagAliasValidator.validateAlias(alias);
			// Any nonzero validator result is broadcast unchanged as the result code.
			if (aliasResult != 0) {
				Logger.debug(TagAliasManager.strings[2], TagAliasManager.strings[16] + alias + TagAliasManager.strings[23]);
				sendResultBroadcast(context, aliasResult, rid);
				return;
			}
		}
		if (tags != null) {
			int tagsResult = TagAliasValidator.validateTags(tags);
			if (tagsResult != 0) {
				Logger.debug(TagAliasManager.strings[2], TagAliasManager.strings[17]);
				sendResultBroadcast(context, tagsResult, rid);
				return;
			}
		}
		
		// joinTags gives "" for an empty set but null when every tag is invalid. So with a null
		// alias, an empty set passes this check while an all-invalid set is reported as
		// EMPTY_ALIAS_AND_TAGS.
		String tagstr = joinTags(tags);
		if (alias == null && tagstr == null) {
			Logger.notice(TagAliasManager.strings[2], TagAliasManager.strings[22]);
			sendResultBroadcast(context, ResultCodes.EMPTY_ALIAS_AND_TAGS, rid);
			return;
		}
		
		if (tagstr != null) {
			tagstr = tagstr.replaceAll("", "");
			int tagBytes = 0;
			if (!TextUtils.isEmpty(tagstr)) {
				// Size is counted in bytes of the platform default charset, so multi-byte
				// characters count more than once.
				tagBytes = tagstr.getBytes().length;
			}
			Logger.verbose(TagAliasManager.strings[2], TagAliasManager.strings[13] + tagBytes);
			boolean under = false;
			// The limit is inclusive: 7000 bytes passes, 7001 gives TAGS_TOO_LONG.
			if (tagBytes <= 7000) {
				under = true;
			}
			if (!under) {
				sendResultBroadcast(context, ResultCodes.TAGS_TOO_LONG, rid);
				Logger.warn(TagAliasManager.strings[2], TagAliasManager.strings[18]);
				return;
			}
		}
		
		Logger.debug(TagAliasManager.strings[2], TagAliasManager.strings[12] + alias + TagAliasManager.strings[14] + tagstr);
		
		JSONObject requestJson = new JSONObject();
		try {
			
			// Only the fields that are present go into the JSON body, and the tags go in as the
			// single joined string.
			if(alias != null){
				requestJson.put(TagAliasManager.strings[19], alias);
			}
			if(tagstr != null){
				requestJson.put(TagAliasManager.strings[11], tagstr);
			}
			
			String bodyJson = requestJson.toString();
			
			PushRequest request = new PushRequest(rid, JCoreInterface.getAppKey(), bodyJson);
			
			// A null sender is found only after every check has passed, and it is only logged; no
			// result broadcast is sent.
			if(sender == null){
				Logger.severe(TagAliasManager.strings[2], TagAliasManager.strings[15]);
				return;
			}
			sender.send(request, 20000);
		} catch (JSONException e) {
			Logger.error(TagAliasManager.strings[2], TagAliasManager.strings[10] + e.getMessage());
		}
	}
	
	
	/**
	 * Reports a failure as a broadcast carrying the category, action, result code and rid. Any
	 * Throwable is caught and logged, so a failed broadcast never reaches handleTagAliasAction's
	 * caller.
	 */
	private static void sendResultBroadcast(Context context, final int resultCode, final long rid){
		try {
			Intent broadcast = new Intent();
			broadcast.addCategory(PushUtils.category);
			broadcast.setAction(TagAliasManager.strings[6]);
			broadcast.putExtra(TagAliasManager.strings[9], resultCode);
			broadcast.putExtra(TagAliasManager.strings[7], rid);
			context.sendBroadcast(broadcast);
		} catch (Throwable e) {
			Logger.warn(TagAliasManager.strings[2], TagAliasManager.strings[8] + e.getMessage());
		}
	}
	
	// Allows at most 10 requests within 10 seconds.
	private static boolean allowRequest(final long now) {
		// Example: ten timestamps with the head at 0. A call at 10001 gives 10001 - 0 > 10000, so
		// the head is dropped and 10001 is added. A call at 5000 instead returns false.
		if(recentCalls.size() >= 10){
			if (now - recentCalls.element() > 10000) {
				// Polls from the head until fewer than ten remain, so the new timestamp brings the
				// queue back to at most ten.
				while (recentCalls.size() >= 10) {
					recentCalls.poll();
				}
			}else{
				return false;
			}
		}
		recentCalls.offer(now);
		return true;
	}
	
	/**
	 * Returns the same set when it is empty. Otherwise it returns a new LinkedHashSet that keeps
	 * iteration order, skips empty or invalid tags with a log line, and stops after 1000 valid
	 * tags.
	 */
	public static Set<String> filterTags(Set<String> tags) {
		if (tags == null) {
			return null;
		}
		if (tags.isEmpty()) {
			return tags;
		}
		Set<String> ret = new LinkedHashSet<String>();
		int count = 0;
		for (String tag : tags) {
			if (!TextUtils.isEmpty(tag) && TagAliasValidator.isValidTag(tag)) {
				ret.add(tag);
				count++;
				if (count >= 1000) {
					Logger.warn(TagAliasManager.strings[2], TagAliasManager.strings[0]);
					return ret;
				}
			} else {
				Logger.notice(TagAliasManager.strings[2], TagAliasManager.strings[1] + tag);
			}
		}
		return ret;
	}

	/**
	 * Uses the same filter and 1000-tag cap as filterTags. It gives null for a null set or when no
	 * tag is valid, and "" for an empty set.
	 */
	public static String joinTags(Set<String> tags) {
		if (tags == null) {
			return null;
		}
		if (tags.isEmpty()) {
			return "";
		}
		String ret = null;
		int count = 0;
		for (String tag : tags) {
			if (!TextUtils.isEmpty(tag) && TagAliasValidator.isValidTag(tag)) {
				if (ret != null) {
					// Appends this tag to the text built so far; the first valid tag becomes the
					// text on its own.
					tag = ret + "" + tag;
				}
				ret = tag;
				count++;
				if (count >= 1000) {
					return ret;
				}
			} else {
				Logger.notice(TagAliasManager.strings[2], TagAliasManager.strings[24] + tag);
			}
		}
		return ret;
	}

	// the hidden key at index of the string table (Bundle keys of handleTagAliasAction, broadcast keys)
	public static String key(int index) {
		// Has no bounds check, so an index outside 0 to 24 throws ArrayIndexOutOfBoundsException.
		return strings[index];
	}

	/**
	 * Twenty-five entries, filled once by the static initializer and read-only afterwards. Entry 2
	 * is the log tag throughout, and entries 19 and 11 serve both as Bundle keys and JSON keys.
	 */
	private static final String[] strings;
	// Decodes the obfuscated string table.
	static {
		String[] value = new String[25];
		String valueLength = "";
		byte flag = -1;
		byte index = 0;
		decode:
		do {
			char[] chars = valueLength.toCharArray();
			int length = chars.length;
			int pos = 0;
			// Each pass of the outer loop either XORs one character or checks for the end,
			// alternating until pos reaches length. The character's position mod 5 picks one of
			// five constants.
			boolean xorNext = length <= 1;
			while (true) {
				if (xorNext) {
					int keyIndex = pos;
					while (pos < length) {
						char k = chars[pos];
						int keySlot = keyIndex % 5;
						chars[pos] = (char) (k ^ (keySlot != 0 ? keySlot != 1 ? keySlot != 2 ? keySlot != 3 ? 119 : 113 : 31 : 71 : 47));
						keyIndex++;
						if (length != 0) {
							break;
						}
						pos = length;
					}
					pos = keyIndex;
					xorNext = false;
					continue;
				}
				if (length <= pos) {
					break;
				}
				xorNext = true;
			}
			valueLength = new String(chars).intern();
			// Acts as a state machine: flag starts at -1, so the default case fills slot 0. Cases
			// 0 to 22 then fill slots 1 to 23 in turn, and case 23 fills slot 24 and leaves the
			// loop.
			switch (flag) {
				case 0:
					value[index] = valueLength;
					valueLength = "";
					flag = 1;
					index = 2;
					break;
				case 1:
					value[index] = valueLength;
					valueLength = "";
					flag = 2;
					index = 3;
					break;
				case 2:
					value[index] = valueLength;
					valueLength = "";
					flag = 3;
					index = 4;
					break;
				case 3:
					value[index] = valueLength;
					valueLength = "";
					flag = 4;
					index = 5;
					break;
				case 4:
					value[index] = valueLength;
					valueLength = "";
					flag = 5;
					index = 6;
					break;
				case 5:
					value[index] = valueLength;
					valueLength = "";
					flag = 6;
					index = 7;
					break;
				case 6:
					value[index] = valueLength;
					valueLength = "";
					flag = 7;
					index = 8;
					break;
				case 7:
					value[index] = valueLength;
					valueLength = "";
					flag = 8;
					index = 9;
					break;
				case 8:
					value[index] = valueLength;
					valueLength = "";
					flag = 9;
					index = 10;
					break;
				case 9:
					value[index] = valueLength;
					valueLength = "";
					flag = 10;
					index = 11;
					break;
				case 10:
					value[index] = valueLength;
					valueLength = "";
					flag = 11;
					index = 12;
					break;
				case 11:
					value[index] = valueLength;
					valueLength = "";
					flag = 12;
					index = 13;
					break;
				case 12:
					value[index] = valueLength;
					valueLength = "";
					flag = 13;
					index = 14;
					break;
				case 13:
					value[index] = valueLength;
					valueLength = "";
					flag = 14;
					index = 15;
					break;
				case 14:
					value[index] = valueLength;
					valueLength = "";
					flag = 15;
					index = 16;
					break;
				case 15:
					value[index] = valueLength;
					valueLength = "";
					flag = 16;
					index = 17;
					break;
				case 16:
					value[index] = valueLength;
					valueLength = "";
					flag = 17;
					index = 18;
					break;
				case 17:
					value[index] = valueLength;
					valueLength = "";
					flag = 18;
					index = 19;
					break;
				case 18:
					value[index] = valueLength;
					valueLength = "";
					flag = 19;
					index = 20;
					break;
				case 19:
					value[index] = valueLength;
					valueLength = "";
					flag = 20;
					index = 21;
					break;
				case 20:
					value[index] = valueLength;
					valueLength = "";
					flag = 21;
					index = 22;
					break;
				case 21:
					value[index] = valueLength;
					valueLength = "";
					flag = 22;
					index = 23;
					break;
				case 22:
					value[index] = valueLength;
					valueLength = "";
					flag = 23;
					index = 24;
					break;
				case 23:
					value[index] = valueLength;
					break decode;
				default:
					value[index] = valueLength;
					valueLength = "";
					flag = 0;
					index = 1;
					break;
			}
		} while(true);
		strings = value;
	}
}
