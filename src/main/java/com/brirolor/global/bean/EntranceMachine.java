/*
 * Data holder for an entrance machine as exchanged with the server. It has getters for what
 * screens read back (id, num, name, online state and project structure id) and setters for the
 * settings a caller fills in. Because selected is transient, both Java serialization and Gson skip
 * it, so it lives only in memory. toString prints the identifying fields and the selection flag
 * but leaves out the passwords and the numeric settings.
 */
package com.brirolor.global.bean;

import java.io.Serializable;

/**
 * An entrance machine (door intercom). The int/boolean settings are only sent when a device is added.
 */
public class EntranceMachine implements Serializable {

    /**
     * id has a getter but no setter, so only deserialization fills it.
     */
    private String id;
    private String num;
    private String name;
    /**
     * Like id, online has no setter and is set only when a server answer is parsed.
     */
    private boolean online;
    private String projectStructId;
    /**
     * kvsRegionName and kvsRegionEndpoint have setters only. Apart from kvsRegionName appearing in
     * toString, this class never reads them back.
     */
    private String kvsRegionName;
    private String kvsRegionEndpoint;
    /**
     * These int settings stay 0 when their setter is not called, and Gson still writes that 0
     * because it always serializes primitive fields.
     */
    private int bell;
    private int mediaDay;
    private int mediaNight;
    private int nightStartHour;
    private int nightEndHour;
    private int restartTime;
    private int switchingTimeoutAlarmDelay;
    /**
     * systemPwd and sharePwd have setters only, and toString leaves them out.
     */
    private String systemPwd;
    private String sharePwd;
    private int volume;
    private int screenSaverDelay;
    /**
     * Each use* flag stays false when its setter is not called, and Gson sends that false like any
     * other primitive field.
     */
    private boolean useUnlockByPassword;
    private boolean useUnlockByNoValidate;
    private boolean useUnlockByBluetooth;
    private boolean useTamperAlarm;
    private boolean useSwitchingTimeoutAlarm;
    private boolean useScreenSaver;
    /** Chosen in a list on screen; not sent to the server. */
    private transient boolean selected;

    public String getId() {
        return id;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOnline() {
        return online;
    }

    public String getProjectStructId() {
        return projectStructId;
    }

    public void setProjectStructId(String projectStructId) {
        this.projectStructId = projectStructId;
    }

    public void setKvsRegionName(String kvsRegionName) {
        this.kvsRegionName = kvsRegionName;
    }

    public void setKvsRegionEndpoint(String kvsRegionEndpoint) {
        this.kvsRegionEndpoint = kvsRegionEndpoint;
    }

    public void setBell(int bell) {
        this.bell = bell;
    }

    public void setMediaDay(int mediaDay) {
        this.mediaDay = mediaDay;
    }

    public void setMediaNight(int mediaNight) {
        this.mediaNight = mediaNight;
    }

    public void setNightStartHour(int nightStartHour) {
        this.nightStartHour = nightStartHour;
    }

    public void setNightEndHour(int nightEndHour) {
        this.nightEndHour = nightEndHour;
    }

    public void setRestartTime(int restartTime) {
        this.restartTime = restartTime;
    }

    public void setSwitchingTimeoutAlarmDelay(int switchingTimeoutAlarmDelay) {
        this.switchingTimeoutAlarmDelay = switchingTimeoutAlarmDelay;
    }

    public void setSystemPwd(String systemPwd) {
        this.systemPwd = systemPwd;
    }

    public void setSharePwd(String sharePwd) {
        this.sharePwd = sharePwd;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setScreenSaverDelay(int screenSaverDelay) {
        this.screenSaverDelay = screenSaverDelay;
    }

    public void setUseUnlockByPassword(boolean useUnlockByPassword) {
        this.useUnlockByPassword = useUnlockByPassword;
    }

    public void setUseUnlockByNoValidate(boolean useUnlockByNoValidate) {
        this.useUnlockByNoValidate = useUnlockByNoValidate;
    }

    public void setUseUnlockByBluetooth(boolean useUnlockByBluetooth) {
        this.useUnlockByBluetooth = useUnlockByBluetooth;
    }

    public void setUseTamperAlarm(boolean useTamperAlarm) {
        this.useTamperAlarm = useTamperAlarm;
    }

    public void setUseSwitchingTimeoutAlarm(boolean useSwitchingTimeoutAlarm) {
        this.useSwitchingTimeoutAlarm = useSwitchingTimeoutAlarm;
    }

    public void setUseScreenSaver(boolean useScreenSaver) {
        this.useScreenSaver = useScreenSaver;
    }

    /**
     * Because selected is transient, it starts false on every object, including one that was just
     * deserialized.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return "EntranceMachine{id='" + id + '\''
                + ", num='" + num + '\''
                + ", name='" + name + '\''
                + ", online=" + online
                + ", projectStructId='" + projectStructId + '\''
                + ", kvsRegionName='" + kvsRegionName + '\''
                + ", selected=" + selected + '}';
    }
}
