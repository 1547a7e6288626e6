package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.Message;

import java.io.Serializable;

/**
 * The device's system information, posted to the console with postLogs.
 */
public class SystemInfoMessage implements Serializable, Message {

    private static final long serialVersionUID = 1L;

    private MoboSystemInfo systemInfo;
    private Long serverDateTimeMillis;

    public MoboSystemInfo getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(MoboSystemInfo systemInfo) {
        this.systemInfo = systemInfo;
    }

    @Override
    public String getMessageType() {
        return MoboPostLogType.SYSTEM_INFO.getMessageTypeString();
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

    @Override
    public boolean isRealTime() {
        return false;
    }
}
