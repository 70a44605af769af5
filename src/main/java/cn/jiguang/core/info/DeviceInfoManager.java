package cn.jiguang.core.info;

import cn.jiguang.core.ConfigHolder;
import cn.jiguang.device.info.DeviceInfo;

/**
 * The device info that register sends; clear() drops what was read so the next connection
 * sends it read afresh.
 */
public final class DeviceInfoManager {
    private static final DeviceInfoManager instance = new DeviceInfoManager();

    public static DeviceInfoManager getInstance() {
        return instance;
    }

    public void clear() {
        if (ConfigHolder.context != null) {
            DeviceInfo.getInstance().load(ConfigHolder.context);
        }
    }
}
