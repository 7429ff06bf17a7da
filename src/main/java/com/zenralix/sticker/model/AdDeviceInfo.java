/*
 * Gathers device, locale, network, location, screen and time-zone attributes into one mutable bean
 * that toJson turns into a JSON object. Every setter stores its argument exactly as given, with no
 * parsing, checking or unit conversion. The caller therefore decides the format of each value,
 * such as language codes, IP text or resolution. The class itself does no work beyond fastjson
 * serialization in toJson and the field dump in toString.
 */
package com.zenralix.sticker.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

public class AdDeviceInfo implements JSONConstants {
    @JSONField(name = "androidAdId")
    private String androidAdId;
    @JSONField(name = "androidId")
    private String androidId;
    @JSONField(name = "clientIP")
    private String clientIP;
    @JSONField(name = "configLanguage")
    private String configLanguage;
    @JSONField(name = "deviceCountry")
    private String deviceCountry;
    @JSONField(name = "fingerprint")
    private String fingerprint;
    @JSONField(name = "imei")
    private String imei;
    /**
     * Latitude and longitude are primitive doubles. A bean whose location was never set still
     * serializes 0.0 for both, and a reader cannot tell that apart from a real position at 0, 0.
     */
    @JSONField(name = "latitude")
    private double latitude;
    @JSONField(name = "longitude")
    private double longitude;
    @JSONField(name = "localLanguage")
    private String localLanguage;
    @JSONField(name = "mac")
    private String mac;
    @JSONField(name = "model")
    private String model;
    @JSONField(name = "netCarrier")
    private String netCarrier;
    @JSONField(name = "networkCountry")
    private String networkCountry;
    /**
     * Kept as a bare int code. Nothing in this class maps it to a network name, so the value
     * passes through unchanged.
     */
    @JSONField(name = "networkType")
    private int networkType;
    @JSONField(name = "osVersion")
    private String osVersion;
    @JSONField(name = "product")
    private String product;
    /**
     * Width and height are separate ints that stay 0 until set. Nothing here ties them to each
     * other or to screen orientation.
     */
    @JSONField(name = "resolutionWidth")
    private int resolutionWidth;
    @JSONField(name = "resolutionHeight")
    private int resolutionHeight;
    @JSONField(name = "sdkInt")
    private int sdkInt;
    /**
     * The zone identifier and the offset are set independently. Nothing checks that the offset
     * matches the named zone.
     */
    @JSONField(name = "timezoneId")
    private String timezoneId;
    /**
     * The offset is whatever int the caller supplies, and the class does not convert its unit.
     */
    @JSONField(name = "timezoneOffset")
    private int timezoneOffset;
    @JSONField(name = "userAgent")
    private String userAgent;
    @JSONField(name = "vendor")
    private String vendor;
    /**
     * This is an int rather than a boolean, so the JSON carries a number under "isRTL". fastjson
     * keeps that property name because it derives it from the getIsRTL/setIsRTL pair.
     */
    @JSONField(name = "isRTL")
    private int isRTL;

    public String getAndroidAdId() {
        return androidAdId;
    }

    public void setAndroidAdId(String androidAdId) {
        this.androidAdId = androidAdId;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getConfigLanguage() {
        return configLanguage;
    }

    public void setConfigLanguage(String configLanguage) {
        this.configLanguage = configLanguage;
    }

    public String getDeviceCountry() {
        return deviceCountry;
    }

    public void setDeviceCountry(String deviceCountry) {
        this.deviceCountry = deviceCountry;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLocalLanguage() {
        return localLanguage;
    }

    public void setLocalLanguage(String localLanguage) {
        this.localLanguage = localLanguage;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getNetCarrier() {
        return netCarrier;
    }

    public void setNetCarrier(String netCarrier) {
        this.netCarrier = netCarrier;
    }

    public String getNetworkCountry() {
        return networkCountry;
    }

    public void setNetworkCountry(String networkCountry) {
        this.networkCountry = networkCountry;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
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

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public int getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(int timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * Returns the raw int, so callers compare it with a number rather than testing it as a
     * boolean.
     */
    public int getIsRTL() {
        return isRTL;
    }

    public void setIsRTL(int isRTL) {
        this.isRTL = isRTL;
    }

    /**
     * Every field appears in this text, including device identifiers and location. It therefore
     * holds the same data as the JSON output and should be handled with the same care when logged.
     */
    @Override
    public String toString() {
        return "AdDeviceInfo{" +
                "androidAdId='" + androidAdId + '\'' +
                ", androidId='" + androidId + '\'' +
                ", clientIP='" + clientIP + '\'' +
                ", configLanguage='" + configLanguage + '\'' +
                ", deviceCountry='" + deviceCountry + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                ", imei='" + imei + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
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
                ", timezoneId='" + timezoneId + '\'' +
                ", timezoneOffset=" + timezoneOffset +
                ", userAgent='" + userAgent + '\'' +
                ", vendor='" + vendor + '\'' +
                ", isRTL='" + isRTL + '\'' +
                '}';
    }

    /**
     * Uses fastjson's default settings, so null String fields are left out of the output. Every
     * numeric field is still present, and one that was never set is written as 0 or 0.0.
     */
    public String toJson () {
        return JSON.toJSONString(this);
    }

}
