/*
 * Records a crash and sends it on a later run. CrashHandler is built with the previous default
 * handler; it writes the stack trace of an uncaught throwable to PrefsStore under
 * "last_error_report" and then always passes the throwable on. reportLastError reads and removes
 * that entry, adds app and device fields, and starts ErrorReportSender on a new thread. The sender
 * posts those fields as a UTF-8 form to the "errorReport" API URL. Because the entry is removed
 * before sending, each stored trace is sent at most once, and a send that fails is simply lost.
 */
package com.zenralix.sticker;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zenralix.sticker.utility.DensityUtils;
import com.zenralix.sticker.utility.HexUtils;
import com.zenralix.sticker.utility.PrefsStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class ErrorReporter {
    public static class CrashHandler implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler defaultHandler;

        public CrashHandler(Thread.UncaughtExceptionHandler defaultExceptionHandler) {
            defaultHandler = defaultExceptionHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The finally block hands the throwable to the previous handler even if storing the
            // trace throws, so normal crash handling still runs.
            try {
                Writer writer = new StringWriter();
                PrintWriter printWriter = new PrintWriter(writer);
                ex.printStackTrace(printWriter);

                PrefsStore.getInstance().put("last_error_report", writer.toString());
            } finally {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    public static void reportLastError(Context context) {
        String stackTrace = PrefsStore.getInstance().get("last_error_report");
        // A null or empty value means no crash was stored, so nothing is sent.
        if (TextUtils.isEmpty(stackTrace))
            return;

        PrefsStore.getInstance().remove("last_error_report");

        Map<String, String> params = new HashMap<>();
        params.put("packagename", context.getPackageName());
        params.put("version_code", String.valueOf(9));
        params.put("version_name", "1.0.3219");
        params.put("channel", "WDJ");
        params.put("device_model", Build.MODEL);
        params.put("device_version", Build.VERSION.RELEASE);
        params.put("device_fingerprint", Build.FINGERPRINT);
        params.put("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
        params.put("country", Locale.getDefault().getCountry());
        params.put("language", Locale.getDefault().getLanguage());
        params.put("androidId", DensityUtils.getAndroidId(context));
        params.put("stacktrace", stackTrace);
        // The device id is sent as an upper-case hex SHA-1 digest; if hashing throws, the raw id
        // is sent instead.
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] imeiSha1 = sha1.digest(DensityUtils.getDeviceId(context).getBytes());
            String imei = HexUtils.toHexString(imeiSha1);
            params.put("imei", imei.toUpperCase());
        } catch (Exception e) {
            params.put("imei", DensityUtils.getDeviceId(context));
        }

        new Thread(new ErrorReportSender(context, params)).start();
    }

    /**
     * Runs the network post off the calling thread, holding the context and the prepared field map
     * until run is called.
     */
    static class ErrorReportSender implements Runnable {
        private String reportUrl;
        private Context context;
        private Map<String, String> params;

        public ErrorReportSender(Context context, Map<String, String> params) {
            this.context = context;
            this.params = params;
        }

        @Override
        public void run() {
            try {
                // The URL is looked up on the worker thread inside the try, so any exception from
                // the lookup or the post just ends the send silently.
                reportUrl = ApiClient.getApiUrl(context, "errorReport");

                DefaultHttpClient httpClient = new DefaultHttpClient();
                // When DensityUtils.needsProxy reports true, the request is routed through a fixed
                // HTTP proxy on port 80.
                if (DensityUtils.needsProxy(context)) {
                    HttpHost httpHost = new HttpHost("10.0.0.172", 80);
                    httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
                }
                HttpPost httpPost = new HttpPost(reportUrl);
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Each map entry becomes one form field with the same name and value.
                for (String key : params.keySet()) {
                    nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
                }
                UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
                httpPost.setEntity(urlEncodedFormEntity);
                httpClient.execute(httpPost);
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
