/*
 * Resolves the endpoint URL for a named API from a list the server supplies. getApiUrl sends app
 * and device details to the list URL through the shared Volley queue and waits for the reply. It
 * then checks the payload's RSA signature against the certificate bundled in assets, parses the
 * payload into groups of named entries and picks the entry whose name matches. Names in retryApis
 * are handed out only once a GET probe to their URL answers 405. The list reply is kept in the
 * Volley cache for 24 hours, and any failure along the way ends as an empty string.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.FileHasher;
import com.zenralix.sticker.utility.NetworkConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class ApiClient {
    // APIs whose URL is probed for reachability before it is handed out
    private static Set<String> retryApis = new HashSet<>();

    /**
     * System property that names the URL of the API list; the start and the tests set it to the
     * server stand-in. Unset, the list comes from the URL the app ships with.
     */
    public static final String API_LIST_URL_PROPERTY = "zenralix.apiListUrl";

    static {
        retryApis.add("affGetPolicy");
    }

    /**
     * Returns the trimmed URL, or an empty string when the list cannot be fetched or verified or
     * has no entry for the name. A missing entry comes back from findApiUrl as null, and the trim
     * on it throws into the catch below, which also returns the empty string.
     */
    public static String getApiUrl(Context context, String apiName) {
        try {
            ApiProto.ApiListResponse response = fetchApiList(context);
            if (response != null) {
                String result = resolveUrl(context, response, apiName);
                Log.d("ApiClient", "pick url apiName " + apiName + " url " + result);
                return result.trim();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return "";
    }

    /**
     * Only a response with status 1 is considered, and its payload is parsed only if the signature
     * verifies with the public key of the lbesec.pem asset certificate. A failed check and any
     * exception, such as a missing asset or an unparsable payload, both give an empty string.
     */
    private static String resolveUrl(Context context, ApiProto.ApiListResponse response, String apiName) {
        try {
            if (response.status == 1) {
                // readCertificate closes this stream in its own finally block, so no close is
                // needed here.
                InputStream stream = context.getAssets().open("lbesec.pem");
                X509Certificate certificate = readCertificate(stream);
                if (verifySignature(response.payload, certificate.getPublicKey(), response.signature)) {
                    ApiProto.ApiGroupList apiGroupList = ApiProto.ApiGroupList.parseFrom(response.payload);
                    return findApiUrl(apiGroupList, apiName);
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Being synchronized, concurrent callers wait and run one at a time, and each caller blocks
     * for up to 10 seconds on the future. Returns null after printing the stack trace on a
     * timeout, an interruption or a request error.
     */
    private static synchronized ApiProto.ApiListResponse fetchApiList(Context context) {
        ApiProto.ApiListResponse response = null;
        try {
            ApiProto.ApiRequestBody request = new ApiProto.ApiRequestBody();
            request.appInfo = buildAppInfo(context);
            request.deviceInfo = buildDeviceInfo(context);

            // The future serves as both the success and the error listener, so get() either
            // returns the parsed response or throws an ExecutionException that wraps the Volley
            // error.
            RequestFuture<ApiProto.ApiListResponse> future = RequestFuture.newFuture();
            ApiListRequest apiRequest = new ApiListRequest(System.getProperty(API_LIST_URL_PROPERTY, "https://config.example/getapis/proto"),
                    request, future, future);
            apiRequest.setRetryPolicy(new DefaultRetryPolicy());
            // With caching on, a reply stored by ApiListRequest.parseNetworkResponse, with its
            // 24-hour lifetime, can answer later calls without a network trip.
            apiRequest.setShouldCache(true);
            // Linking the request lets a cancel on the future also cancel the queued request.
            future.setRequest(apiRequest);
            VolleyManager.getRequestQueue().add(apiRequest);

            response = future.get(10, TimeUnit.SECONDS);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return response;
    }

    /**
     * Returns its argument unchanged, or throws a NullPointerException whose message is msg passed
     * through String.valueOf. findApiUrl uses it to stop on a malformed payload, and resolveUrl's
     * catch turns that into an empty string.
     */
    private static <T> T checkNotNull(T object, Object msg) {
        if (object == null) {
            throw new NullPointerException(String.valueOf(msg));
        } else {
            return object;
        }
    }

    /**
     * Scans the groups in order, skips any group with a null apis list, and returns the first
     * entry whose name equals apiName exactly, case included. For names in retryApis, an entry is
     * returned only if pingWithRetries succeeds; otherwise the scan goes on, so a later entry with
     * the same name can still win. Returns null when nothing matches.
     */
    private static String findApiUrl(ApiProto.ApiGroupList apiGroupList, String apiName) {
        checkNotNull(apiGroupList, "apiGroupList is null");
        checkNotNull(apiGroupList.groups, "group is null");
        checkNotNull(apiName, "api name is null");

        for (ApiProto.ApiGroup group : apiGroupList.groups) {
            if (group.apis != null) {
                for (ApiProto.ApiEntry apiEntry : group.apis) {
                    if (TextUtils.equals(apiName, apiEntry.name)) {
                        if (!retryApis.contains(apiName)) {
                            return apiEntry.url;
                        }
                        if (pingWithRetries(apiEntry.url, 3)) {
                            return apiEntry.url;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Calls isReachable up to retry times and sleeps 3 seconds after every failed try, the last
     * one included. With retry 3 and an endpoint that never answers 405, the caller waits 9
     * seconds of sleep plus three probes, each of which may take up to 15 s to connect and 10 s to
     * read.
     */
    private static boolean pingWithRetries(String url, int retry) {
        for (int i = 0; i < retry; i++) {
            boolean reachable = isReachable(url);
            if (reachable) {
                return true;
            }
            SystemClock.sleep(1000 * 3);
        }
        return false;
    }

    /**
     * Every response code other than 405, 200 included, counts as unreachable, and so does any
     * exception, such as a malformed URL or a timeout.
     */
    private static boolean isReachable(String urlSpec) {
        try {
            URL url = new URL(urlSpec.trim());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // HTTPS connections use the socket factory from NetworkConfig in place of the platform
            // default.
            if (TextUtils.equals("https", url.getProtocol())) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(NetworkConfig
                        .getInstance().createSslSocketFactory());
            }
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            int code = urlConnection.getResponseCode();
            urlConnection.disconnect();
            // A 405 reply to GET is taken as proof that the endpoint is up
            if (code == 405) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The version code and name are fixed literals, not read from the package; only the package
     * name, client tag and APK hash vary per install. The hash comes from FileHasher.md5File run
     * on the installed APK found through sourceDir. If the lookup or the hashing fails, apkHash
     * stays unset and the rest is still returned.
     */
    public static ApiProto.AppInfo buildAppInfo(Context context) {
        ApiProto.AppInfo appInfo = new ApiProto.AppInfo();
        String pkgName = context.getPackageName();
        appInfo.channel = "WDJ";
        appInfo.packageName = pkgName;
        appInfo.clientTag = DensityUtils.getClientTag(context);
        appInfo.versionCode = 9;
        appInfo.versionName = "1.0.3219";
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(
                    pkgName, 0);
            File f = new File(pkgInfo.applicationInfo.sourceDir);
            appInfo.apkHash = FileHasher.md5File(f);
        } catch (Exception ignored) {
        }
        return appInfo;
    }

    /**
     * Country comes from the SIM when it reports one, upper-cased, so "fr" becomes "FR". When the
     * SIM country is empty, it falls back to the default locale's country. The network country ISO
     * is stored as TelephonyManager returns it, with no upper-casing.
     */
    public static ApiProto.DeviceInfo buildDeviceInfo(Context context) {
        ApiProto.DeviceInfo deviceInfo = new ApiProto.DeviceInfo();
        deviceInfo.deviceId = DensityUtils.getDeviceId(context);
        TelephonyManager telephonyMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simCountryIso = telephonyMgr.getSimCountryIso();
        deviceInfo.country = TextUtils.isEmpty(simCountryIso) ? Locale
                .getDefault().getCountry() : simCountryIso.toUpperCase();
        deviceInfo.networkCountryIso = telephonyMgr.getNetworkCountryIso();
        // This holds the full configuration locale string, such as en_US, while language below
        // holds only the default locale's language code, such as en. The two come from different
        // sources and can differ.
        deviceInfo.locale = context.getResources().getConfiguration().locale
                .toString();
        deviceInfo.networkOperatorName = telephonyMgr.getNetworkOperatorName();
        deviceInfo.networkType = telephonyMgr.getNetworkType();
        deviceInfo.manufacturer = Build.MANUFACTURER;
        deviceInfo.model = Build.MODEL;
        deviceInfo.fingerprint = Build.FINGERPRINT;
        deviceInfo.product = Build.PRODUCT;
        deviceInfo.language = Locale.getDefault().getLanguage();
        deviceInfo.sdkInt = Build.VERSION.SDK_INT;
        deviceInfo.screenInfo = DensityUtils.getScreenInfo(context);
        deviceInfo.extra = "";
        return deviceInfo;
    }

    /**
     * Rebuilds the key as an RSA public key from the certificate key's X.509 encoding, then checks
     * sigBytes as a SHA1withRSA signature over data. A non-RSA key makes generatePublic throw, and
     * a badly encoded signature can make verify throw; resolveUrl catches both.
     */
    private static boolean verifySignature(byte[] data, PublicKey publicKey, byte[] sigBytes)
            throws Exception {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey.getEncoded());
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(keySpec);
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        sig.update(data);
        return (sig.verify(sigBytes));
    }

    /**
     * Parses one X.509 certificate from the stream and closes the stream whether or not parsing
     * succeeds.
     */
    private static X509Certificate readCertificate(InputStream inputStream)
            throws IOException,
            GeneralSecurityException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            return (X509Certificate) cf.generateCertificate(inputStream);
        } finally {
            inputStream.close();
        }
    }

    /**
     * The request body is the proto-encoded request passed through CompressionUtil.encode, and the
     * reply goes through CompressionUtil.decode before proto parsing. Successful replies are
     * cached for 24 hours whatever cache headers the server sends.
     */
    private static class ApiListRequest extends ProtoRequest<ApiProto.ApiRequestBody, ApiProto.ApiListResponse> {

        public ApiListRequest(String url, ApiProto.ApiRequestBody requestBody, Response.Listener<ApiProto.ApiListResponse> listener, Response.ErrorListener errorListener) {
            super(url, requestBody, listener, errorListener);
        }

        @Override
        protected Response<ApiProto.ApiListResponse> parseNetworkResponse(NetworkResponse response) {
            // A null from the superclass is turned into an error response, so the listeners always
            // receive an outcome.
            Response<ApiProto.ApiListResponse> apiListResponse = super.parseNetworkResponse(response);
            if (apiListResponse == null) {
                apiListResponse = Response.error(new VolleyError("invalid response"));
            } else if (apiListResponse.isSuccess()) {
                // The entry stores the raw, still-encoded bytes, so a cache hit goes through
                // parseProto again. Both ttl and softTtl are set to now plus 24 hours, so a reply
                // stored at time T is served from the cache with no refresh until T + 86,400,000
                // ms.
                Cache.Entry entry = new Cache.Entry();
                entry.data = response.data;
                entry.serverDate = System.currentTimeMillis();
                entry.ttl = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24L);
                entry.softTtl = entry.ttl;
                apiListResponse = Response.success(apiListResponse.result, entry);
            }
            return apiListResponse;
        }

        @Override
        public ApiProto.ApiListResponse parseProto(byte[] data) throws ProtoException {
            try {
                // An IOException from either the decoding or the proto parsing becomes a
                // ProtoException, which fails the request.
                byte[] bytes = CompressionUtil.decode(data, 5.6481325225E06);
                return ApiProto.ApiListResponse.parseFrom(bytes);
            } catch (IOException exception) {
                throw new ProtoException("decrypt fail");
            }
        }

        @Override
        public byte[] encodeRequest(ApiProto.ApiRequestBody requestBody) {
            // If encoding fails, the stack trace is printed and an empty body is sent.
            byte[] data = new byte[0];
            try {
                data = CompressionUtil.encode(super.encodeRequest(requestBody), 5.6481325225E06);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            return data;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // A fresh map holds only the client time in epoch milliseconds; no headers from the
            // superclass are merged in.
            Map<String, String> header = new HashMap<>();
            header.put("LBE-ClientTime", String.valueOf(System.currentTimeMillis()));
            return header;
        }
    }
}
