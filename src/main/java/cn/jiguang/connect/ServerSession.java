/*
 * Connects a device session to a push server, then registers the device and logs it in over that
 * session. fetchServerConfig sends a UDP request to each listed host on port 19000 and turns the
 * first valid reply into a ServerConfig. It reuses a cached reply while the network name is
 * unchanged and the cache has not expired. connectWithConfig tries the config's primary and backup
 * addresses through initPush, then falls back to connectToServer (host cache, a resolved host on
 * fixed ports, then the default host). Once connected, register and login exchange encrypted
 * binary packets and persist what the server returns through ClockUtils.
 */
package cn.jiguang.connect;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cn.jiguang.api.JResponse;
import cn.jiguang.api.SdkType;
import cn.jiguang.api.utils.OutputDataUtil;
import cn.jiguang.api.utils.ProtocolUtil;
import cn.jiguang.core.ConfigHolder;
import cn.jiguang.connection.ConnectionMode;
import cn.jiguang.connection.ConnectionState;
import cn.jiguang.connection.PushConnection;
import cn.jiguang.connection.ServerConfig;
import cn.jiguang.core.dns.HostCache;
import cn.jiguang.core.dns.HostEntry;
import cn.jiguang.core.protocol.packet.LogResponse;
import cn.jiguang.core.protocol.packet.LoginResponse;
import cn.jiguang.core.protocol.packet.codec.PacketCipher;
import cn.jiguang.core.protocol.packet.codec.ResponseParser;
import cn.jiguang.device.info.DeviceInfo;
import cn.jiguang.device.info.StatsCache;
import cn.jiguang.core.stats.sequence.SequenceGenerator;
import cn.jiguang.storage.ClockUtils;
import cn.jiguang.device.ContextHelper;
import cn.jiguang.device.DeviceIdentifier;
import cn.jiguang.device.ErrorCodes;
import cn.jiguang.device.StringUtils;
import cn.jiguang.logging.Logger;
import cn.jiguang.service.Protocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no state beyond the two static tables;
 * fetchServerConfig and connectWithConfig synchronize on the class, so each of them runs one call
 * at a time.
 */
public final class ServerSession {

    /**
     * Upper bound in seconds that resolveHost waits on its lookup thread; it is multiplied by 1000
     * for Thread.join.
     */
    private static final int RESOLVE_TIMEOUT_SECONDS = 3;

    /**
     * Size of the reply buffer used by register and login and of the fixed-layout config request;
     * the request's last field starts at offset 102, so that field must fit inside it.
     */
    private static final int BUFFER_SIZE = 128;

	/**
	 * Table of log text and keys indexed by position; index 3 is the tag passed to every Logger
	 * call here, and index 87 is the Bundle key that carries the session id.
	 */
	private static final String[] strings;

	// host name -> resolve directly with InetAddress.getByName instead of the timed lookup
	private static final LinkedHashMap<String, Boolean> hosts;

	static {
		// Eighty-eight entries are filled, so every index up to 87 used by the methods below stays
		// in range.
		String[] decoded = new String[88];
		for (int i = 0; i < decoded.length; i++) {
			decoded[i] = decode("");
		}
		strings = decoded;

		// Insertion order matters: fetchServerConfig walks these hosts in this order and stops at
		// the first usable reply, so the last entry is reached only after the three before it
		// fail.
		hosts = new LinkedHashMap<>();
		hosts.put(decode(""), Boolean.FALSE);
		hosts.put(decode(""), Boolean.FALSE);
		hosts.put(decode(""), Boolean.FALSE);
		hosts.put(decode(""), Boolean.TRUE);
	}

	// XOR-decodes an obfuscated string constant
	private static String decode(String encoded) {
		// Each character is XORed with one of five keys picked by its position modulo 5, so the
		// key cycles every five characters; the result is interned so repeated values share one
		// instance.
		char[] charArray = encoded.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 101;
				break;
			case 1:
				key = 117;
				break;
			case 2:
				key = 9;
				break;
			case 3:
				key = 12;
				break;
			default:
				key = 28;
				break;
			}
			charArray[i] = (char) (charArray[i] ^ key);
		}
		return new String(charArray).intern();
	}

	/**
	 * Tries address sources in turn until initPush returns 0: entries from HostCache first,
	 * otherwise strings[8] probed on four fixed ports, and finally the stored default host and
	 * port. It returns 0 and saves the working address on success; otherwise it returns the last
	 * error, or -1 when no usable address exists.
	 */
	private static int connectToServer(PushConnection messager, long sessionId) {
		String address = null;
		int port = 0;
		// Starting at -1 means that if the lookup throws before any attempt is made, the
		// default-host fallback below still runs.
		int errorCode = -1;

		try {
			List<HostEntry> hosts = HostCache.lookup(strings[0]);

			// A non-empty cache list is walked in order; an entry is skipped when its host is
			// empty, does not resolve within the timeout, or yields an empty address or port 0.
			if (hosts.size() > 0) {
				for (HostEntry host : hosts) {
					if (!TextUtils.isEmpty(host.getHost().toString())) {
						InetAddress ia = null;
						try {
							// An exception during resolution is handled like a failed lookup, so
							// one bad entry does not end the loop.
							ia = resolveHost(host.getHost().toString());
						} catch (Exception e) {
							ia = null;
						}
						if (null != ia) {
							address = ia.getHostAddress();
							port = host.getPort();
							Logger.trace(strings[3],
									new StringBuilder(strings[7]).append(address)
											.append(strings[1]).append(port)
											.toString());
							if (StringUtils.isEmpty(address) || port == 0) {
								continue;
							}
							errorCode = initPush(messager, sessionId, address,
									port);
							// A non-zero result moves on to the next cached entry; the loop ends
							// on the first success or when entries run out, leaving errorCode as
							// the last failure.
							if (errorCode != 0) {
								continue;
							}
							break;
						}
					}
				}
			} else {
				
				// With an empty cache the fallback host is resolved once; if it does not resolve,
				// the method returns -1 at once and skips the default-host fallback below.
				InetAddress ia = resolveHost(strings[8]);
				if (ia != null) {
					address = ia.getHostAddress();
				} else {
					return -1;
				}

				if (TextUtils.isEmpty(address)) {
					return -1;
				}
				// Each port is tried on the same resolved address; for example, if 3000 and 7000
				// fail and 7002 succeeds, the loop stops at index 2 with errorCode 0.
				int[] ports = { 3000, 7000, 7002, 7003 };
				for (int idx = 0; idx < 4; idx++) {
					port = ports[idx];
					Logger.trace(strings[3],
							new StringBuilder(strings[2]).append(address)
									.append(strings[1]).append(port).toString());
					errorCode = initPush(messager, sessionId, address, port);
					if (errorCode == 0) {
						break;
					}
				}
			}
		} catch (Exception e1) {
			// Exceptions from the lookup or the connection attempts are absorbed here, leaving
			// errorCode as it was so the default-host attempt can still run.
			Logger.debug(strings[3], strings[9]);
		}
		// As a last resort the stored default address is used; with an empty host or port 0 the
		// method gives up with -1.
		if (errorCode != 0) {
			address = ClockUtils.getDefaultHost();
			port = ClockUtils.getDefaultPort();
			Logger.trace(strings[3], new StringBuilder(strings[4]).append(address)
					.append(strings[1]).append(port).toString());
			if (StringUtils.isEmpty(address) || port == 0) {
				Logger.trace(strings[3], strings[6]);
				return -1;
			}
			errorCode = initPush(messager, sessionId, address, port);
		}

		// Only a successful connect is saved, and connectWithConfig tries this saved address first
		// when it gets no config.
		if (errorCode == 0) {
			ClockUtils.saveLastAddress(address, port);
			Logger.notice(strings[3], new StringBuilder(strings[5]).append(address)
					.append(strings[1]).append(port).toString());
		}

		return errorCode;
	}

	
	
	/**
	 * Wraps the native connect and returns Protocol.NO_SESSION without trying when the connection
	 * is already stopped. A failure is logged at verbose level if the connection was stopped in
	 * the meantime, and at trace level otherwise. The native result is returned unchanged.
	 */
	private static int initPush(PushConnection messager, long sessionId, String host,
			int port) {
		int result;
		if (messager.isStopped()) {
			Logger.warn(strings[3], strings[56]);
			return Protocol.NO_SESSION;
		}
		result = Protocol.InitPush(sessionId, host,
				port);
		if (result != 0) {
			if (messager.isStopped()) {
				Logger.verbose(strings[3], new StringBuilder(strings[55]).append(
						result).toString());
			} else {
				Logger.trace(strings[3], new StringBuilder(strings[55]).append(
						result).toString());
			}
		}
		return result;
	}

	/**
	 * Returns the cached config when the network name is unchanged and the cache has not expired.
	 * Otherwise it queries each host over UDP and returns the first reply that parses into a valid
	 * ServerConfig, caching its raw text. It returns null when every host fails or an exception
	 * escapes the per-host handling.
	 */
	public static synchronized ServerConfig fetchServerConfig(Context context)
	{
		if ((!ClockUtils.isNetworkChanged(ContextHelper.getNetworkName(context))) && (!ClockUtils.isConfigExpired()))
		{
			Logger.info(strings[3], strings[54]);
			// The cached text is parsed again; if it no longer yields a valid config, the result
			// is null and no network query is made.
			return parseServerConfig(ClockUtils.getCachedConfig());
		}
		String address = "";
		DatagramSocket ds = null;
		try
		{
			ds = new DatagramSocket();
			// The request is built once and reused for every host, so all hosts receive the same
			// timestamp.
			byte[] outbuf = buildConfigRequest(context, ConfigHolder.appKey, ClockUtils.getLocalTime());
			for (Map.Entry<String, Boolean> pair : hosts.entrySet())
			{
				address = pair.getKey();
				
				Logger.trace(strings[3], new StringBuilder(strings[50]).append(address).append(strings[51]).toString());
				
				InetAddress ia;
				Boolean ipDirect = pair.getValue();
				// A TRUE flag skips the timed lookup thread; InetAddress.getByName throws on
				// failure, and since this call sits outside the per-host try, the outer handler
				// ends the whole fetch with null.
				if ((ipDirect != null) && (ipDirect.booleanValue()))
				{
					ia = InetAddress.getByName(address);
				}
				else
				{
					ia = resolveHost(address);
				}
				
				// A null result from the timed lookup, whether from a timeout or a failure, only
				// skips this host.
				if (null == ia)
				{
					Logger.trace(strings[3], new StringBuilder(strings[53]).append(address).toString(), new Exception(new StringBuilder(strings[49]).append(address).toString()));
					continue;
				}

				DatagramPacket outPacket = new DatagramPacket(outbuf, outbuf.length, ia, 19000);

				try
				{
					// Each receive waits up to 6 seconds; a timeout raises SocketTimeoutException,
					// which is an IOException, so the loop moves on to the next host.
					ds.setSoTimeout(6000);
					ds.send(outPacket);
					byte[] inbuf = new byte[1024];
					DatagramPacket inPacket = new DatagramPacket(inbuf, inbuf.length);
					Logger.trace(strings[3], strings[45]);
					ds.receive(inPacket);
					// The reply is cut to the received length because the 1024-byte buffer may be
					// only partly filled; it is then decoded with the platform default charset.
					byte[] data = new byte[inPacket.getLength()];
					System.arraycopy(inPacket.getData(), 0, data, 0, data.length);
					String response = new String(data);
					Logger.info(strings[3], new StringBuilder(strings[52]).append(response).toString());
					ServerConfig sc = parseServerConfig(response);

					if (sc != null)
					{
						Logger.notice(strings[3], new StringBuilder(strings[46]).append(address).toString());
						// Recording the fetch time and storing the raw reply is what lets the
						// early-return branch above reuse this result later.
						ClockUtils.markConfigFetched();
						ClockUtils.setCachedConfig(response);
						return sc;
					}
					// A reply that does not parse falls through to the next host instead of
					// failing the whole fetch.
					Logger.alert(strings[3], new StringBuilder(strings[47]).append(address).toString());
				}
				catch (IOException e)
				{
					Logger.trace(strings[3], new StringBuilder(strings[47]).append(address).toString(), e);
				}
			}
		}
		catch (AssertionError e)
		{
			// AssertionError is an Error, not an Exception, so it needs its own handler to keep it
			// from escaping the method.
			Logger.trace(strings[3], new StringBuilder(strings[53]).append(address).toString(), e);
			return null;
		}
		catch (Exception e)
		{
			Logger.trace(strings[3], new StringBuilder(strings[53]).append(address).toString(), e);
			
			return null;
		}
		finally
		{
			// The socket is closed on every exit path, including the early return with a config.
			if (ds != null)
			{
				try
				{
					ds.close();
				}
				catch (AssertionError e)
				{
					Logger.error(strings[3], new StringBuilder(strings[48]).append(e.toString()).toString());
				}
			}
		}
		
		// Reached when all hosts were tried without getting a valid reply.
		return null;
	}
	
	/**
	 * Fills a new ServerConfig with the primary and backup addresses from the same text and keeps
	 * it only if isInvalid() is false; both a parse exception and an invalid result give null.
	 */
	private static ServerConfig parseServerConfig(String response)
	{
		ServerConfig sc;
		try
		{
			sc = new ServerConfig();
			sc.parseAddress(response);
			sc.parseBackupAddresses(response);
			if (!sc.isInvalid()) {
				return sc;
			}
		}
		catch (Exception e)
		{
			Logger.trace(strings[3], strings[62], e);
		}
		return null;
	}
	
	/**
	 * Optionally logs the code and its message, then acts on known codes. For 1005, 1006 and 1009
	 * it shows a notification and clears stored state through resetState; for 1008 and 10001 it
	 * only shows a notification; 1007 and any other code are only logged.
	 */
	public static void handleErrorCode(Context context, int error, boolean logError)
	{
		if (logError)
		{
			Logger.severe(strings[3], new StringBuilder(strings[21]).append(error).toString());
			String userMsg = ErrorCodes.getMessage(error);
			if (!TextUtils.isEmpty(userMsg)) {
				Logger.alert(strings[3], new StringBuilder(strings[10]).append(userMsg).toString());
			}
		}
		if (1006 == error)
		{
			DeviceIdentifier.showNotification(context, new StringBuilder(strings[12]).append(ConfigHolder.packageName).append(strings[14]).toString(), -1);

			resetState();
		}
		else if (1007 == error)
		{
			Logger.info(strings[3], strings[18]);
		}
		else if (1005 == error)
		{
			DeviceIdentifier.showNotification(context, new StringBuilder(strings[12]).append(ConfigHolder.packageName).append(strings[13]).append(ConfigHolder.appKey).append(strings[20]).toString(), -1);

			resetState();
		}
		else if (1009 == error)
		{
			DeviceIdentifier.showNotification(context, new StringBuilder(strings[11]).append(ConfigHolder.appKey).append(strings[16]).toString(), -1);

			resetState();
		}
		else if (1008 == error)
		{
			DeviceIdentifier.showNotification(context, new StringBuilder(strings[11]).append(ConfigHolder.appKey).append(strings[17]).toString(), -1);
		}
		else if (10001 == error)
		{
			DeviceIdentifier.showNotification(context, strings[19], -1);
		}
		else
		{
			Logger.info(strings[3], new StringBuilder(strings[15]).append(error).toString());
		}
	}

	/**
	 * Saves and broadcasts the mode only when it differs from the saved one, so repeated calls
	 * with the same mode send nothing; the bundle's boolean tells whether the mode's name equals
	 * strings[59].
	 */
	public static void setConnectionMode(Context context, ConnectionMode mode)
	{
		Logger.trace(strings[3], strings[60]);
		if (mode == ClockUtils.getConnectionMode(context))
		{
			Logger.verbose(strings[3], new StringBuilder(strings[57]).append(mode).toString());
		}
		else
		{
			ClockUtils.setConnectionMode(context, mode);
			Bundle bundle = new Bundle();
			bundle.putBoolean(strings[58], mode.name().equals(strings[59]));
			DeviceIdentifier.sendBroadcastWithBundle(context, strings[61], bundle);
		}
	}

	/**
	 * Stores the session id under key strings[87] and dispatches the message to its target
	 * Handler; getSessionId reads the same key. Message.setData replaces any data bundle already
	 * on the message.
	 */
	public static void sendWithSessionId(Message message, long sessionId)
	{
		Bundle bundle = new Bundle();
		bundle.putLong(strings[87], sessionId);
		message.setData(bundle);
		message.sendToTarget();
	}
	
	public static long getSessionId(Bundle bundle)
	{
		// Bundle.getLong returns 0 when the key is absent.
		return bundle.getLong(strings[87]);
	}

	public static boolean isHeld()
	{
		return ClockUtils.isHeld();
	}
	
	/**
	 * Sends a registration packet over an already connected session and waits for a login reply.
	 * On reply code 0 it stores the new uid, password, secret and registration id, broadcasts the
	 * secret and returns true. A send, receive, parse or command failure returns false, and a
	 * non-zero code is passed to handleErrorCode.
	 */
	public static boolean register(Context context, long sessionId)
	{
		byte[] returnMsg = new byte[BUFFER_SIZE];
		String deviceId = DeviceInfo.getInstance().getDeviceIdentifier();
		String macAddress = DeviceInfo.getInstance().getMacAddress();
		String sdkNames = DeviceInfo.getInstance().getSdkNames();
		String extraDeviceInfo = DeviceInfo.getInstance().getDeviceInfo();
		// The flag is read before nextFlag is called, so this packet carries the current value and
		// the advance only affects later packets.
		short flag = SessionInfo.getInstance().getFlag();
		Logger.debug(strings[3], new StringBuilder(strings[65]).append(deviceId).append(strings[76]).append(macAddress).append(strings[66]).append(sdkNames).append(strings[72]).append(extraDeviceInfo).append(strings[77]).append(flag).toString());
		
		long juid = ClockUtils.getUid();
		// The random sequence number is both stored in SequenceGenerator and written into this
		// packet's header.
		int seq = Math.abs(new Random().nextInt());
		SequenceGenerator.setSequence(seq);

		OutputDataUtil sendBuffer = new OutputDataUtil(20480);
		// A 16-bit length placeholder comes first; it is filled in once the whole body has been
		// written.
		sendBuffer.writeU16(0);
		sendBuffer.writeU8(13);
		sendBuffer.writeU8(0);
		sendBuffer.writeU64(juid);
		sendBuffer.writeU32(seq);
		sendBuffer.writeU64(0L);
		sendBuffer.writeByteArrayincludeLength(deviceId.getBytes());
		sendBuffer.writeByteArrayincludeLength(macAddress.getBytes());
		sendBuffer.writeByteArrayincludeLength(sdkNames.getBytes());
		sendBuffer.writeU8(0);
		sendBuffer.writeByteArrayincludeLength(extraDeviceInfo.getBytes());
		SessionInfo.getInstance().nextFlag();
		sendBuffer.writeU8(flag);
		// The placeholder at offset 0 is overwritten with the final write position, so the
		// packet's first two bytes hold its total size before encryption.
		sendBuffer.writeU16At(sendBuffer.current(), 0);
		// register passes 0 as the cipher's second argument and login passes 1; a null result
		// stops the method before anything is sent.
		byte[] sendData = PacketCipher.encrypt(sendBuffer.toByteArray(), 0);
		if (sendData == null)
		{
			return false;
		}
		int nativeRet = Protocol.SendData(sessionId, sendData, 0);
		if (nativeRet == Protocol.NO_SESSION)
		{
			return false;
		}
		int receiveCode = Protocol.RecvPush(sessionId, returnMsg, 30);
		// A zero or negative receive result means no reply arrived, and registration fails.
		if (receiveCode <= 0)
		{
			Logger.severe(strings[3], new StringBuilder(strings[75]).append(receiveCode).toString());
			return false;
		}
		JResponse response = ResponseParser.parse(returnMsg);
		if (response == null)
		{
			Logger.error(strings[3], strings[69]);
			return false;
		}
		Logger.debug(strings[3], response.toString());
		// The cast below depends on replies with command 0 being parsed as LoginResponse.
		if (response.getCommand() != 0)
		{
			Logger.error(strings[3], strings[73]);
			return false;
		}

		LoginResponse loginResponse = (LoginResponse) response;
		int code = loginResponse.code;
		// The code is saved and published before it is checked, so failure codes are recorded as
		// well.
		ClockUtils.saveLoginCode(context, code);
		ConnectionState.getInstance().setLoginCode(code);
		
		if (code == 0)
		{
			long newjuid = loginResponse.getJuid();
			String password = loginResponse.getPassword();
			String secret = loginResponse.getSecret();
			String regID = loginResponse.getRegistrationId();
			Logger.notice(strings[3], new StringBuilder(strings[67]).append(newjuid).append(strings[78]).append(secret).append(strings[64]).append(regID).toString());
			Logger.verbose(strings[3], new StringBuilder(strings[74]).append(password).toString());
			
			// An empty secret or a zero uid is only logged; the values are still saved and the
			// method returns true.
			if ((StringUtils.isEmpty(secret)) || (0L == newjuid))
			{
				Logger.severe(strings[3], strings[71]);
			}
			
			DeviceIdentifier.saveRegistrationId(context, regID);
			
			ClockUtils.saveLogin(newjuid, password, secret, regID, ConfigHolder.appKey);
			ConfigHolder.uid = newjuid;
			ConfigHolder.password = password;
			DeviceIdentifier.sendBroadcastWithExtra(context, strings[68], strings[70], secret);
			
			return true;
		}
		
		handleErrorCode(context, code, true);
		return false;
	}

	/**
	 * Opens the native connection for sessionId. Without a config it tries the last saved address
	 * and then connectToServer. With a config it tries the primary host, then each backup host
	 * paired by index with getBackupPorts, then connectToServer, and returns true on the first
	 * success.
	 */
	public static synchronized boolean connectWithConfig(PushConnection messager, long sessionId, ServerConfig sc)
	{
		int errCode;
		if (sc == null)
		{
			String address = ClockUtils.getLastHost();
			int port = ClockUtils.getLastPort();
			// A null saved host goes straight to the full search; a saved host that fails to
			// connect also falls through to it.
			if (address != null)
			{
				Logger.trace(strings[3], new StringBuilder(strings[79]).append(address).append(strings[1]).append(port).toString());
				errCode = initPush(messager, sessionId, address, port);
				if (errCode == 0)
				{
					return true;
				}
			}
			errCode = connectToServer(messager, sessionId);
			if (errCode == 0)
			{
				return true;
			}
			return false;
		}

		String address = sc.getHost();
		int port = sc.getPort();
		
		Logger.trace(strings[3], new StringBuilder(strings[84]).append(address).append(strings[1]).append(port).toString());
		// A missing host or port 0 counts as failure with -1, so the backups are still tried.
		if ((address == null) || (port == 0))
		{
			errCode = -1;
			Logger.alert(strings[3], strings[80]);
		}
		else
		{
			errCode = initPush(messager, sessionId, address, port);
		}

		if (errCode != 0)
		{
			List<String> hosts = sc.getBackupHosts();
			Iterator<String> it = hosts.iterator();
			int i = 0;
			while (it.hasNext())
			{
				address = it.next();
				// Backup ports are read by the same index as backup hosts; for example, the third
				// host (i = 2) uses getBackupPorts().get(2), so a shorter port list throws
				// IndexOutOfBoundsException.
				port = sc.getBackupPorts().get(i).intValue();
				Logger.trace(strings[3], new StringBuilder(strings[83]).append(address).append(strings[1]).append(port).append(strings[82]).append(i).toString());
				
				errCode = initPush(messager, sessionId, address, port);
				if (errCode == 0)
				{
					break;
				}
				i++;
			}
		}

		// On success the address and port that actually worked, primary or backup, are saved for
		// the next call without a config.
		if (errCode == 0)
		{
			ClockUtils.saveLastAddress(address, port);
			Logger.notice(strings[3], new StringBuilder(strings[5]).append(address).append(strings[1]).append(port).toString());
			return true;
		}
		// errCode is non-zero when this line is reached, so connectToServer runs as the final
		// fallback.
		errCode = errCode != 0 ? connectToServer(messager, sessionId) : errCode;
		if (errCode == 0)
		{
			return true;
		}
		Logger.alert(strings[3], strings[81]);
		
		return false;
	}
	
	/**
	 * Fills a fixed 128-byte request at set offsets: two zero bytes at 0, the prefixed OS string
	 * at 2, the operator number at 34, the time at 38, the app key at 42, strings[86] at 92 and
	 * zero at 102.
	 */
	private static byte[] buildConfigRequest(Context context, String appKey, long localTime)
	{
		String osInfo = DeviceIdentifier.getOsInfo(context);
		TelephonyManager tm = (TelephonyManager)context.getSystemService(strings[85]);
		String networkOperator = "";
		try
		{
			// If the operator cannot be read, it stays empty and the parse below leaves deviceNo
			// at 0.
			networkOperator = tm.getNetworkOperator();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		osInfo = SessionInfo.getInstance().getPrefix() + osInfo;
		int deviceNo = 0;
		try
		{
			// The operator string, the MCC plus MNC digits, is parsed as an int; an empty or
			// non-numeric value keeps 0.
			deviceNo = Integer.valueOf(networkOperator).intValue();
		}
		catch (Exception e) {}
		byte[] resultBuf = new byte[BUFFER_SIZE];
		System.arraycopy(new byte[2], 0, resultBuf, 0, 2);
		ProtocolUtil.fillStringData(resultBuf, osInfo, 2);
		ProtocolUtil.fillIntData(resultBuf, deviceNo, 34);
		// Keeps the low 31 bits of the time so it fits a non-negative int; for example,
		// 0x100000005 becomes 5, and the round trip through a string returns that same int.
		ProtocolUtil.fillIntData(resultBuf, Integer.parseInt("" + (int) (localTime & 0x7fffffffL)), 38);
		// Keys longer than 50 characters are cut to their first 49; a key of exactly 50 characters
		// is kept whole.
		ProtocolUtil.fillStringData(resultBuf, (appKey.length() > 50) ? appKey.substring(0, 49) : appKey, 42);
		ProtocolUtil.fillStringData(resultBuf, strings[86], 92);
		ProtocolUtil.fillIntData(resultBuf, 0, 102);
		
		return resultBuf;
	}

	/**
	 * Sends an encrypted login packet with the stored registration id, app key and SDK versions,
	 * and passes the reply buffer to the native LogPush. On code 0 it stores the sid and heartbeat
	 * interval and broadcasts them. It returns the server code, the native error, or -1 for a
	 * missing packet, an unusable reply or code 10000.
	 */
	public static int login(Context context, long sessionId)
	{
		byte[] returnMsg = new byte[BUFFER_SIZE];
		long localTime = ClockUtils.getLocalTime();
		String registrationID = StringUtils.normalize(ClockUtils.getRegistrationId());
		String appKey = ClockUtils.getAppKey();
		String jcore = "";
		PrefsStore.init();
		// Each SDK's stored version string is parsed into an int; a missing entry leaves the
		// version at 0 in the packet.
		jcore = PrefsStore.getString(SdkType.JCORE.name(), "");
		
		int jcoreVer = 0;
		if (!TextUtils.isEmpty(jcore))
		{
			jcoreVer = DeviceIdentifier.parseVersion(jcore);
		}
		String jpush = "";
		PrefsStore.init();
		jpush = PrefsStore.getString(SdkType.JPUSH.name(), "");
		int jpushVer = 0;
		if (!TextUtils.isEmpty(jpush))
		{
			jpushVer = DeviceIdentifier.parseVersion(jpush);
		}
		String jstatis = "";

		PrefsStore.init();
		jstatis = PrefsStore.getString(SdkType.JANALYTICS.name(), "");
		
		int jstatisVer = 0;
		if (!TextUtils.isEmpty(jstatis))
		{
			jstatisVer = DeviceIdentifier.parseVersion(jstatis);
		}
		String share = "";
		
		PrefsStore.init();
		share = PrefsStore.getString(SdkType.JSHARE.name(), "");
		
		int shareVer = 0;
		if (!TextUtils.isEmpty(share))
		{
			shareVer = DeviceIdentifier.parseVersion(share);
		}
		
		byte chargingState = DeviceInfo.getInstance().loadState(context);
		
		Logger.notice(strings[3], new StringBuilder(strings[25]).append(localTime).append(strings[43]).append(appKey).append(strings[34]).append(jcoreVer).append(strings[23]).append(jpushVer).append(strings[35]).append(jstatisVer).append(strings[37]).append(shareVer).append(strings[26]).append(chargingState).toString());
		
		long startTime = System.currentTimeMillis();
		// login sends the value returned by nextFlag, while register sends the value read by
		// getFlag before it advances.
		short flag = SessionInfo.getInstance().nextFlag();
		Logger.debug(strings[3], new StringBuilder(strings[24]).append(localTime).append(strings[40]).append(flag).toString());
		
		long juid = ClockUtils.getUid();

		OutputDataUtil sendBuffer = new OutputDataUtil(20480);
		sendBuffer.writeU16(0);
		sendBuffer.writeU8(17);
		sendBuffer.writeU8(1);
		sendBuffer.writeU64(juid);
		sendBuffer.writeU32(0L);
		sendBuffer.writeU64(localTime);
		sendBuffer.writeU8(97);
		sendBuffer.writeU8(0);
		sendBuffer.writeU16(0);
		sendBuffer.writeByteArrayincludeLength(registrationID.getBytes());
		sendBuffer.writeU32(jpushVer);
		sendBuffer.writeU32(jstatisVer);
		sendBuffer.writeU32(shareVer);
		sendBuffer.writeU32(jcoreVer);
		sendBuffer.writeByteArrayincludeLength(appKey.getBytes());
		sendBuffer.writeU8(0);
		sendBuffer.writeU8(flag);
		sendBuffer.writeU8(chargingState);
		// As in register, the leading 16-bit field is patched with the final length before
		// encryption.
		sendBuffer.writeU16At(sendBuffer.current(), 0);
		byte[] sendData = PacketCipher.encrypt(sendBuffer.toByteArray(), 1);
		
		if ((sendData != null) && (sendData.length > 0))
		{

			int nativeRet = Protocol.LogPush(sessionId, returnMsg, sendData, 0);
			long endTime = System.currentTimeMillis();
			int reportFlag = 1;
			// Only 0 and 9999 from the native call lead to parsing the reply buffer; any other
			// value is returned as the result.
			if ((nativeRet != 0) && (nativeRet != 9999))
			{
				Logger.alert(strings[3], new StringBuilder(strings[39]).append(nativeRet).toString());
			}
			else
			{
				JResponse jResponse = ResponseParser.parse(returnMsg);
				
				LogResponse response = null;
				if ((jResponse instanceof LogResponse))
				{
					response = (LogResponse)jResponse;
				}
				// A reply of another type counts as no reply: the attempt is recorded with report
				// flag 1 and the method returns -1.
				if (response == null)
				{
					Logger.alert(strings[3], new StringBuilder(strings[39]).append(nativeRet).append(strings[29]).toString());
					StatsCache.saveRecord(context, nativeRet, endTime - startTime, 1);
					return -1;
				}
				else
				{
					Logger.debug(strings[3], response.toString());
					int code = response.code;
					nativeRet = code;
					ConnectionState.getInstance().setReportCode(code);
					
					if (code == 0)
					{
						int sid = response.getSid();
						// The server interval is multiplied by 1000 before storage; for example,
						// 290 becomes 290000.
						long heartbeatInterval = response.getInterval() * 1000L;
						ClockUtils.setSid(sid);
						ClockUtils.setHeartbeatInterval(heartbeatInterval);
						Logger.notice(strings[3], new StringBuilder(strings[42]).append(sid).append(strings[27]).append(heartbeatInterval).toString());
						Logger.trace(strings[3], strings[36]);
						try
						{
							Bundle statsBundle = new Bundle();
							JSONObject statsJsonObject = new JSONObject();
							statsJsonObject.put(strings[33], heartbeatInterval);
							statsJsonObject.put(strings[38], System.currentTimeMillis());
							statsBundle.putString(strings[28], statsJsonObject.toString());
							DeviceIdentifier.sendBroadcastWithBundle(context, strings[31], statsBundle);
						}
						catch (JSONException e)
						{
							Logger.warn(strings[3], new StringBuilder(strings[32]).append(e.getMessage()).toString());
						}
						// reportFlag stays 1 only for native failures and code 10000; success and
						// other server codes are recorded with 0.
						reportFlag = 0;
					}
					else if (code == 10000)
					{
						nativeRet = -1;
						Logger.alert(strings[3], new StringBuilder(strings[30]).append(code).toString());
					}
					else
					{
						reportFlag = 0;
						Logger.alert(strings[3], new StringBuilder(strings[41]).append(ErrorCodes.getMessage(code)).toString());
					}

				}
				
			}

			// The elapsed time runs from before the packet was built to after the native exchange.
			StatsCache.saveRecord(context, nativeRet, endTime - startTime, reportFlag);
			return nativeRet;
		}

		return -1;
	}

	/**
	 * Runs the lookup on a DnsLookupThread and waits at most three seconds, then returns whatever
	 * address the thread holds, or null. A thread still running after the timeout is left to
	 * finish on its own, and an interrupt is logged and also gives null.
	 */
	private static InetAddress resolveHost(String host) {
		InetAddress address = null;

		DnsLookupThread task = new DnsLookupThread(host);
		try {
			task.start();
			task.join(RESOLVE_TIMEOUT_SECONDS * 1000);
			address = task.getAddress();
		} catch (InterruptedException e) {
			Logger.error(strings[3], strings[22]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return address;
	}

	public static void endHold() {
		Logger.debug(strings[3], strings[44]);
		ClockUtils.endHold();
	}
	
	/**
	 * Clears state held by ClockUtils; handleErrorCode calls it for codes 1005, 1006 and 1009.
	 */
	private static void resetState()
	{
		Logger.debug(strings[3], strings[63]);
		ClockUtils.reset();
	}
}
