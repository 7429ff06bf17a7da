/*
 * Holds the app-side attributes of a client (channel, package, file and signature digests,
 * version, installer, network channel, user group and debug flag) as a mutable bean. Callers fill
 * it through the setters and then call toJson to get the JSON text. fastjson reads the bean's
 * properties, and each @JSONField annotation fixes the key used in that output. No setter checks
 * or changes its argument.
 */
package com.zenralix.sticker.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

public class AdClientInfo implements JSONConstants {

    /**
     * Each annotated key repeats its field name. Renaming a field leaves the JSON key unchanged as
     * long as the annotation stays the same.
     */
    @JSONField(name = "channel")
    private String channel;
    @JSONField(name = "fileMD5")
    private String fileMD5;
    @JSONField(name = "pkgName")
    private String pkgName;
    @JSONField(name = "signatureMD5")
    private String signatureMD5;
    /**
     * Because versionCode and userGroupId are primitives, they serialize as 0 when never set. A
     * String field that was never set is null instead.
     */
    @JSONField(name = "versionCode")
    private int versionCode;
    @JSONField(name = "versionName")
    private String versionName;
    @JSONField(name = "installerPackageName")
    private String installerPackageName;
    @JSONField(name = "channelNetwork")
    private String channelNetwork;
    @JSONField(name = "userGroupId")
    private int userGroupId;
    /**
     * fastjson reads this field through isDebug, which maps to the property "debug". An unset flag
     * is written as false.
     */
    @JSONField(name = "debug")
    private boolean debug;

    public AdClientInfo() {
        JSON.toJSON(this);
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getSignatureMD5() {
        return signatureMD5;
    }

    public void setSignatureMD5(String signatureMD5) {
        this.signatureMD5 = signatureMD5;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * This is the text form used for logging. The JSON form comes only from toJson.
     */
    @Override
    public String toString() {
        return "AdClientInfo{" +
                ", channel='" + channel + '\'' +
                ", fileMD5='" + fileMD5 + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", signatureMD5='" + signatureMD5 + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", installerPackageName=" + installerPackageName +
                ", channelNetwork=" + channelNetwork +
                ", userGroupId=" + userGroupId +
                ", debug=" + debug +
                '}';
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }

    public void setInstallerPackageName(String installerPackageName) {
        this.installerPackageName = installerPackageName;
    }

    public String getChannelNetwork() {
        return channelNetwork;
    }

    public void setChannelNetwork(String channelNetwork) {
        this.channelNetwork = channelNetwork;
    }

    public void setUserGroupId(int userGroupId) {
        this.userGroupId = userGroupId;
    }

    public int getUserGroupId() {
        return userGroupId;
    }

    /**
     * Uses fastjson's default settings, so String fields left null are omitted from the output.
     * Every primitive is still written, as 0 or false when never set.
     */
    public String toJson () {
        return JSON.toJSONString(this);
    }

}
