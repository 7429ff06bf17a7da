/*
 * Describes the installed app for reporting: package name, installer package, package file digest,
 * signature digest, version and channel. Callers fill an instance through its setters and call
 * toJson to get the string. Each JSON key is fixed by the field's @JSONField name, not by the Java
 * field name. versionCode is the only primitive, so an instance that never had it set reports 0
 * where the other fields stay null.
 */
package com.zenralix.sticker.data.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.zenralix.sticker.model.JSONConstants;
import com.zenralix.sticker.utility.EscapeProguard;

public class ClientInfo implements JSONConstants, EscapeProguard {

    /**
     * 包名
     */
    @JSONField(name = "pkgName")
    private String pkgName;

    /**
     * 安装应用的包名
     */
    @JSONField(name = "installerPackageName")
    private String installerPackageName;

    /**
     * 安装包的MD5
     */
    @JSONField(name = "fileMD5")
    private String fileMD5;

    /**
     * version code
     */
    @JSONField(name = "versionCode")
    private int versionCode;

    @JSONField(name = "versionName")
    private String versionName;

    /**
     * 签名信息
     */
    @JSONField(name = "signatureMD5")
    private String signatureMD5;

    /**
     * ClientInfo channel
     */
    @JSONField(name = "channel")
    private String channel;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getInstallerPackageName() {
        return installerPackageName;
    }

    public void setInstallerPackageName(String installerPackageName) {
        this.installerPackageName = installerPackageName;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * A primitive int, so an unset value reads as 0 rather than null, and callers cannot tell it
     * apart from a real zero.
     */
    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getSignatureMD5() {
        return signatureMD5;
    }

    public void setSignatureMD5(String signatureMD5) {
        this.signatureMD5 = signatureMD5;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public ClientInfo() {
        JSON.toJSON(this);
    }

    @Override
    public String toString() {
        return "ClientInfo{" +
                ", channel='" + channel + '\'' +
                ", fileMD5='" + fileMD5 + '\'' +
                ", pkgName='" + pkgName + '\'' +
                ", signatureMD5='" + signatureMD5 + '\'' +
                ", versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", installerPackageName=" + installerPackageName +
                '}';
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

}
