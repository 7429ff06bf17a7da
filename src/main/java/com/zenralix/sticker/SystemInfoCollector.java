/*
 * Gathers device and app details into DeviceInfo and ClientInfo models, using the Context, the
 * telephony service, Build constants and DensityUtils helpers. Both methods are static, build a
 * new model on each call and keep no state.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.zenralix.sticker.data.model.ClientInfo;
import com.zenralix.sticker.data.model.DeviceInfo;
import com.zenralix.sticker.utility.DensityUtils;

import java.util.Locale;

public class SystemInfoCollector {
    public static DeviceInfo collectDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.setAndroidAdId(DensityUtils.getAdvertisingId(context));

        deviceInfo.setAndroidId(DensityUtils.getAndroidId(context));


        // Falls back to the default locale when the configuration gives none, because this locale
        // also supplies the fallback country below.
        Locale configLocale = context.getResources().getConfiguration().locale;
        if (configLocale == null) {
            configLocale = Locale.getDefault();
        }
        // toString gives the language and the country together, such as en_US, while
        // setLocalLanguage below takes only the language code of the default locale, such as en.
        String configLanguage = configLocale.toString();
        deviceInfo.setConfigLanguage(configLanguage);

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String simCountry = tm.getSimCountryIso();
        // The device country is the SIM country in upper case, so us becomes US; with no SIM
        // country it is the country of the configuration locale, so en_GB gives GB.
        simCountry = TextUtils.isEmpty(simCountry) ? configLocale.getCountry() : simCountry.toUpperCase();

        String netCarrier = tm.getNetworkOperatorName();
        deviceInfo.setNetCarrier(netCarrier);

        String netCountryISO = tm.getNetworkCountryIso();
        deviceInfo.setNetworkCountry(netCountryISO);

        // getNetworkType returns one of the TelephonyManager network type constants as an int.
        deviceInfo.setNetworkType(tm.getNetworkType());

        deviceInfo.setDeviceCountry(simCountry);
        deviceInfo.setFingerprint(Build.FINGERPRINT);
        deviceInfo.setImei(DensityUtils.getImei(context));
        deviceInfo.setUserAgent(DensityUtils.getUserAgent(context));
        deviceInfo.setLocalLanguage(Locale.getDefault().getLanguage());
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setOsVersion(Build.VERSION.RELEASE);
        deviceInfo.setProduct(Build.PRODUCT);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        deviceInfo.setResolutionHeight(dm.heightPixels);
        deviceInfo.setResolutionWidth(dm.widthPixels);
        deviceInfo.setSdkInt(Build.VERSION.SDK_INT);
        deviceInfo.setUserAgent(DensityUtils.getUserAgent(context));
        deviceInfo.setVendor(Build.MANUFACTURER);
        return deviceInfo;
    }

    public static ClientInfo collectClientInfo(Context context) {
        ClientInfo clientInfo = new ClientInfo();

        // The channel and version values are fixed here and are not read from the installed
        // package.
        clientInfo.setChannel("WDJ");
        clientInfo.setPkgName(context.getPackageName());
        clientInfo.setVersionCode(9);
        clientInfo.setVersionName("1.0.3219");
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The MD5 values and the installer name are set only if the package lookup succeeds;
            // on NameNotFoundException the model is returned without them.
            clientInfo.setFileMD5(DensityUtils.getFileMd5(packageInfo));

            clientInfo.setSignatureMD5(DensityUtils.getSignatureMd5(context));

            clientInfo.setInstallerPackageName(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return clientInfo;
    }
}
