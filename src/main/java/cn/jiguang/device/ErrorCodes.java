package cn.jiguang.device;

/**
 * The text for a result code of the push server.
 */
public final class ErrorCodes {

    // null for a code without a message
    public static String getMessage(int code) {
        // Only the codes listed have text; any other code, 0 included, falls to the default and
        // gives null, so callers must handle null.
        switch (code) {
            case 102: return "Registration is invalid: the device registers again";
            case 108: return "The device identifiers were refused: they are made again";
            case 1005: return "The app key does not belong to this package name";
            case 1006: return "The package name is not registered for any app";
            case 1007: return "The device identifier (IMEI/MAC) is invalid";
            case 1008: return "The app key is invalid";
            case 1009: return "This app has no Android edition registered on the console";
            case 10000: return "The session was rejected: the login will be tried again";
            case 10001: return "The app key is not set in the manifest";
            default: return null;
        }
    }
}
