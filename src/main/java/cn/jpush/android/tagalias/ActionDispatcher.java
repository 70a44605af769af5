/*
 * Routes push SDK callbacks into the push subsystems. Each callback first checks PushUtils.canRun
 * and stops when it returns false. handleMessage looks at an incoming Intent's action and hands it
 * to the message processor, the system event manager, the service intent handler or a rebroadcast.
 * dispatchMessage turns a raw command buffer into a heartbeat, message or command response and
 * sends it on to the response sender or the ack manager. Every log tag, message, action name and
 * extra key is read by index from the strings table, which the static initializer fills when the
 * class loads.
 */
package cn.jpush.android.tagalias;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.jiguang.api.JAction;
import cn.jiguang.api.JResponse;
import cn.jpush.protocol.CommandResponse;
import cn.jpush.protocol.HeartbeatResponse;
import cn.jpush.protocol.MessageResponse;
import cn.jpush.protocol.PushRequest;
import cn.jpush.android.PushUtils;
import cn.jpush.android.api.PushApi;
import cn.jpush.android.manager.MessageAckManager;
import cn.jpush.android.manager.SystemEventManager;
import cn.jiguang.logging.Logger;
import cn.jpush.android.data.PayloadDecoder;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.ActionServiceHelper;
import cn.jpush.android.service.ServiceIntentHandler;
import cn.jpush.android.service.ServiceInterface;

import java.nio.ByteBuffer;

public class ActionDispatcher implements JAction {

    /**
     * Only two event codes do anything: 1 starts the system event manager and 19 resets the action
     * service helper. Other codes are ignored.
     */
    @Override
    public void onEvent(Context context, long sessionId, int event) {
        if (!PushUtils.canRun(context)) {
            Logger.warn(strings[1], strings[54]);
            return;
        }

        switch (event) {
            case 1:
                // init gets the caller's context first, then refresh gets the application context.
                SystemEventManager.getInstance().init(context);
                SystemEventManager.getInstance().refresh(context.getApplicationContext());
                break;
            case 19:
                ActionServiceHelper.getInstance(context).reset();
                break;
        }
    }

    /**
     * The handler argument is cast to android.os.Handler, so passing any other type throws
     * ClassCastException.
     */
    @Override
    public void onActionRun(Context context, long sessionId, Bundle bundle, Object handler) {
        Logger.info(strings[1], strings[0]);
        ActionServiceHelper.getInstance(context).runAction(bundle, (Handler) handler);
    }

    /**
     * Accepts a Bundle or an Intent and returns at once on null. Any other type is only logged.
     */
    @Override
    public void handleMessage(Context context, long sessionId, Object intent) {
        if (intent == null) {
            return;
        }

        // The Bundle branch only obtains the helper instance and logs the bundle before and after
        // reading an int entry from it.
        if (intent instanceof Bundle) {
            ActionServiceHelper.getInstance(context);
            Bundle bundle = (Bundle) intent;
            if (bundle != null) {
                Logger.verbose(strings[33], strings[40] + bundle.toString());
                bundle.getInt(strings[42]);
                Logger.verbose(strings[33], strings[17] + bundle.toString());
            } else {
                Logger.verbose(strings[33], strings[38]);
            }
        } else if (intent instanceof Intent){
            // The service intent handler is initialised before the intent is examined, even for
            // intents that are dropped later.
            ServiceIntentHandler.init();
            String action = null;
            // The cast and getAction are wrapped so that a NullPointerException is logged and the
            // intent dropped instead of propagating.
            try {
                Intent inputIntent = (Intent) intent;
                if (inputIntent != null) {
                    action = inputIntent.getAction();
                    Logger.info(strings[28], strings[32] + action);
                } else {
                    Logger.error(strings[28], strings[30]);
                    return;
                }
            } catch (NullPointerException e) {
                Logger.error(strings[28], strings[20]);
                return;
            }

            // The run check happens after the action has been read, so the action is logged even
            // when nothing else runs.
            if (!PushUtils.canRun(context.getApplicationContext())) {
                return;
            }
            if (action == null) {
                return;

            }

            // Actions are tested in a fixed order and the first match handles the intent and
            // returns. An action that matches nothing falls through with no work done.
            if (strings[44].equals(action)) {
                SystemEventManager.getInstance().onReceive(context);
                return;
            }
            // Message intents are dropped when push is disabled or the content extra is empty.
            // Otherwise four string extras are parsed and the message is marked as intent-sourced
            // before processing.
            if (action.startsWith(strings[3])) {
                if (ServiceInterface.isPushDisabled(context)) {
                    Logger.warn(strings[28], strings[41]);
                    return;
                }
                Logger.debug(strings[28], strings[10] + ((Intent) intent).getIntExtra(strings[35], 0));
                String messageContent = ((Intent) intent).getStringExtra(strings[24]);
                if (TextUtils.isEmpty(messageContent)) {
                    Logger.error(strings[28], strings[16]);
                    return;
                }
                String messageExtra = ((Intent) intent).getStringExtra(strings[22]);
                PushMessage message = MessageProcessor.parse(context, messageContent,
                        ((Intent) intent).getStringExtra(strings[25]), messageExtra,
                        ((Intent) intent).getStringExtra(strings[31]));
                if (message != null) {
                    message.fromIntent = true;
                    MessageProcessor.process(context, message);
                    return;
                }
                Logger.warn(strings[28], strings[27]);
                return;
            }
            if (action.equals(strings[26])) {
                String dataString = ((Intent) intent).getDataString();
                if(dataString == null){
                    Logger.error(strings[28], action + strings[36]);
                    return;
                }
                // The trimmed data string must be longer than eight characters and start with the
                // expected prefix. substring(8) then keeps everything after the first eight
                // characters, so a 20-character data string gives a 12-character package name.
                if (dataString.trim().length() > 8 && dataString.startsWith(strings[37])) {
                    String pkgName = dataString.substring(8);
                    // From the decoded settings, field 0 is the app key, which is sent with code
                    // 1002. Field 2, if present, is the channel, and PushApi.init gets the
                    // channel, or the app key when the channel is empty. With only two fields the
                    // channel is "", so the app key is used. Any exception is logged and
                    // swallowed.
                    String settings = PayloadDecoder.decode(context,pkgName);
                    try {
                        if(!TextUtils.isEmpty(settings)) {
                            String fields[] = settings.split("");
                            if (fields.length <= 0) {
                                return;
                            }
                            String appKey = fields[0];
                            MessageSender.send(appKey, 1002, null, context);
                            String channel = fields.length>=3?fields[2]:"";
                            Logger.print(strings[28],channel);
                            PushApi.init(context,TextUtils.isEmpty(channel)?appKey:channel);
                        }

                    } catch (Exception e) {

                        Logger.print(strings[28],e.getMessage());
                    }
                } else {
                    Logger.error(strings[28], strings[21] + dataString);
                }
                return;
            }
            if (action.equalsIgnoreCase(strings[12])) {

                // Connectivity changes are only logged. MMS and SUPL network types are reported on
                // their own. For other types the boolean extra is checked first, then the
                // CONNECTED and DISCONNECTED states, and any other state is logged by value.
                NetworkInfo nwinfo = (NetworkInfo) ((Intent) intent).getParcelableExtra(strings[34]);
                if(nwinfo == null){
                    Logger.warn(strings[28], strings[43]);
                    return;
                }
                Logger.debug(strings[28], strings[39] + nwinfo.toString());

                int nwtype = nwinfo.getType();
                if (ConnectivityManager.TYPE_MOBILE_MMS == nwtype || ConnectivityManager.TYPE_MOBILE_SUPL == nwtype) {
                    Logger.debug(strings[28], strings[6]);
                } else {
                    if (((Intent) intent).getBooleanExtra(strings[18], false)) {
                        Logger.debug(strings[28], strings[15]);
                    } else if (NetworkInfo.State.CONNECTED == nwinfo.getState()) {
                        Logger.debug(strings[28], strings[7]);
                    } else if (NetworkInfo.State.DISCONNECTED == nwinfo.getState()) {
                        Logger.debug(strings[28], strings[9]);
                    } else {
                        Logger.debug(strings[28], strings[4] + nwinfo.getState() + strings[13]);
                    }
                }
                return;
            }
            if (action.startsWith(strings[29])) {
                ServiceIntentHandler.handleIntent(context, (Intent) intent);
                return;
            }
            // Builds a new intent, copies every extra, adds the app's package name as a category,
            // and broadcasts it with a receiver permission of the package name plus a suffix. Only
            // receivers holding that permission get it. Any Throwable is logged.
            if (action.startsWith(strings[19])) {
                Intent msgIntent = new Intent(strings[14]);
                Logger.notice(strings[28],strings[23]+((Intent) intent).getStringExtra(strings[2]));
                try {
                    msgIntent.putExtras(((Intent) intent).getExtras());
                    msgIntent.addCategory((context.getPackageName()));
                    context.sendBroadcast(msgIntent, context.getPackageName() + strings[8]);

                } catch (Throwable throwable) {
                    Logger.error(strings[28], strings[5] + throwable.getMessage());
                }
                return;
            }
        } else {
            Logger.info(strings[1], strings[11]);
        }
    }

    @Override
    public String getSdkVersion() {
        return strings[53];
    }

    /**
     * Accepts exactly the three commands that dispatchMessage knows how to decode.
     */
    @Override
    public boolean isSupportedCMD(int command) {
        return command == 3 || command == 10 || command == 27;
    }

    /**
     * Returns -1 when the SDK cannot run. Otherwise it decodes the buffer by command number into a
     * response and, for command 3, returns the result of ResponseSender.send. For the other
     * commands it returns the response's rid.
     */
    @Override
    public long dispatchMessage(Context context, long sessionId, int command, Object syncInfo, ByteBuffer data) {
        Logger.debug(strings[1], strings[45]);

        if (!PushUtils.canRun(context)) {
            Logger.warn(strings[1], strings[48]);
            return -1L;
        }
        JResponse response;
        switch (command) {
            case 10:
                response = new HeartbeatResponse(syncInfo, data);
                break;
            case 3:
                response = new MessageResponse(syncInfo, data);
                break;
            case 27:
                response = new CommandResponse(syncInfo, data);
                break;
            default:
                response = null;
                Logger.warn(strings[52], strings[47]);
        }

        // While push is stopped, only message responses are filtered: one with status 20 passes
        // and any other status returns -1. Heartbeat and command responses continue as normal.
        if (ServiceInterface.isPushStopped(context)) {
            Logger.debug(strings[1], strings[51]);
            if (response != null && response instanceof MessageResponse) {
                int status = ((MessageResponse) response).getStatus();
                if (status != 20) {
                    return -1L;
                }
            }
        }

        if (response != null) {
            Logger.info(strings[1], strings[50] + response.toString());
            // The switch uses the command the response reports, not the command argument.
            switch (response.getCommand()) {
                case 10:

                    Logger.warn(strings[1], strings[46]);
                    break;
                case 3:

                    // Sends with the stored application context from PushUtils rather than the
                    // context passed in.
                    return ResponseSender.send(PushUtils.appContext, sessionId, response);
                case 27:
                    // A zero code counts as an ack success for that rid. Any other code is
                    // reported as a failure along with the code.
                    if (response.code == 0) {
                        MessageAckManager.getInstance().onAckSuccess(context, response.getRid());
                    } else {
                        MessageAckManager.getInstance().onAckFailed(context, response.getRid(), response.code);
                    }
                    break;
                default:
                    Logger.warn(strings[1], strings[49] + response.getCommand());
            }
        }
        return response.getRid();
    }
    /**
     * Routes a timed-out rid by command: push requests go to the request sender and acks go to the
     * ack manager. Other commands are only logged.
     */
    @Override
    public void dispatchTimeOutMessage(Context context, long sessionId, long rid, int command) {
        switch (command) {
            case PushRequest.COMMAND:
                RequestSender.getInstance(context).onTimeout(rid);
                break;
            case ResponseSender.ACK_COMMAND:
                MessageAckManager.getInstance().onAckTimeout(context, rid);
                break;
            default:
                Logger.debug(strings[1], strings[55]);
        }
    }

    /**
     * Returns null for every type, so this action exposes no binder.
     */
    @Override
    public IBinder getBinderByType(String type) {
        return null;
    }

    /**
     * Indexed table of 56 strings used for log tags, messages, action names and extra keys. It is
     * written once in the static initializer and only read afterwards.
     */
    private static final String[] strings;

    // Decodes the string table: each character is XORed with a repeating five-value key
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        // The output array is fixed at 56 entries, matching the 56 entries in the encoded array
        // the loop walks.
        String[] stringsArray0 = new String[56];
        for (int index = 0; index < encoded.length; index++) {
            char[] charArray = encoded[index].toCharArray();
            int length = charArray.length;
            int position = 0;
            while (position < length) {
                // The key index cycles with the character position, so position 7 uses the third
                // key value and position 10 starts over at the first.
                int keyIndex = position % 5;
                charArray[position] = (char) (charArray[position] ^ (keyIndex == 0 ? 6
                        : keyIndex == 1 ? 123
                        : keyIndex == 2 ? 38
                        : keyIndex == 3 ? 84
                        : 126));
                position++;
            }
            // Interning makes equal decoded strings share one canonical instance.
            stringsArray0[index] = new String(charArray).intern();
        }
        strings = stringsArray0;
    }

}
