/*
 * Flat snapshot of the device, grouped into hardware, screen resolution, OS build, locale, network
 * and identifier fields. Callers fill it through setters and turn it into JSON with toJson, or
 * into a readable line with toString. Nothing here reads the device itself: every value is
 * whatever a caller last set, so the class only carries and formats data. The int fields default
 * to 0 and the strings to null when never set, so a zero in the output may simply mean unset. Each
 * JSON key is fixed by its @JSONField name.
 */
package com.zenralix.sticker.data.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.zenralix.sticker.model.JSONConstants;
import com.zenralix.sticker.utility.EscapeProguard;

public class DeviceInfo implements JSONConstants, EscapeProguard {

    // Device
    @JSONField(name = "model")
    private String model;

    @JSONField(name = "product")
    private String product;

    @JSONField(name = "vendor")
    private String vendor;

    // Resolution
    @JSONField(name = "resolutionWidth")
    private int resolutionWidth;

    @JSONField(name = "resolutionHeight")
    private int resolutionHeight;

    // System
    @JSONField(name = "sdkInt")
    private int sdkInt;

    @JSONField(name = "osVersion")
    private String osVersion;

    @JSONField(name = "fingerprint")
    private String fingerprint;

    @JSONField(name = "userAgent")
    private String userAgent;

    // Locale
    @JSONField(name = "deviceCountry")
    private String deviceCountry;

    @JSONField(name = "configLanguage")
    private String configLanguage;

    @JSONField(name = "localLanguage")
    private String localLanguage;

    // Network Info
    @JSONField(name = "networkType")
    private int networkType;

    @JSONField(name = "networkCountry")
    private String networkCountry;

    @JSONField(name = "netCarrier")
    private String netCarrier;

    // ID
    @JSONField(name = "androidId")
    private String androidId;

    @JSONField(name = "androidAdId")
    private String androidAdId;

    @JSONField(name = "imei")
    private String imei;

    @JSONField(name = "mac")
    private String mac;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public void setResolutionWidth(int resolutionWidth) {
        this.resolutionWidth = resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }

    public void setResolutionHeight(int resolutionHeight) {
        this.resolutionHeight = resolutionHeight;
    }

    public int getSdkInt() {
        return sdkInt;
    }

    public void setSdkInt(int sdkInt) {
        this.sdkInt = sdkInt;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getDeviceCountry() {
        return deviceCountry;
    }

    public void setDeviceCountry(String deviceCountry) {
        this.deviceCountry = deviceCountry;
    }

    public String getConfigLanguage() {
        return configLanguage;
    }

    public void setConfigLanguage(String configLanguage) {
        this.configLanguage = configLanguage;
    }

    public String getLocalLanguage() {
        return localLanguage;
    }

    public void setLocalLanguage(String localLanguage) {
        this.localLanguage = localLanguage;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public String getNetworkCountry() {
        return networkCountry;
    }

    public void setNetworkCountry(String networkCountry) {
        this.networkCountry = networkCountry;
    }

    public String getNetCarrier() {
        return netCarrier;
    }

    public void setNetCarrier(String netCarrier) {
        this.netCarrier = netCarrier;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getAndroidAdId() {
        return androidAdId;
    }

    public void setAndroidAdId(String androidAdId) {
        this.androidAdId = androidAdId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * Builds a debug line with string values quoted and numeric ones bare; a null string prints as
     * the text null. Fields appear roughly in alphabetical order rather than declaration order.
     */
    @Override
    public String toString() {
        return "AdDeviceInfo{" +
                "androidAdId='" + androidAdId + '\'' +
                ", androidId='" + androidId + '\'' +
                ", configLanguage='" + configLanguage + '\'' +
                ", deviceCountry='" + deviceCountry + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", imei='" + imei + '\'' +
                ", localLanguage='" + localLanguage + '\'' +
                ", mac='" + mac + '\'' +
                ", model='" + model + '\'' +
                ", netCarrier='" + netCarrier + '\'' +
                ", networkCountry='" + networkCountry + '\'' +
                ", networkType=" + networkType +
                ", osVersion='" + osVersion + '\'' +
                ", product='" + product + '\'' +
                ", resolutionWidth=" + resolutionWidth +
                ", resolutionHeight=" + resolutionHeight +
                ", sdkInt=" + sdkInt +
                ", userAgent='" + userAgent + '\'' +
                ", vendor='" + vendor + '\'' +
                '}';
    }

    public String toJson() {
        return JSON.toJSONString(this);
    }

}
