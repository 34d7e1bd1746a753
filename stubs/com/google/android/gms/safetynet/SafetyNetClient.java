// Stand-in for Play services' reCAPTCHA check: a plain "I'm not a robot" dialog; the token comes
// from the captcha service at the address of the system property recaptcha.api, which checks it later.
package com.google.android.gms.safetynet;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SafetyNetClient {
    private final Activity activity;

    SafetyNetClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * On cancel or a failed request the task fails with a plain Exception; Play services fails it
     * with an ApiException carrying a status code.
     */
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        TaskCompletionSource<SafetyNetApi.RecaptchaTokenResponse> tcs = new TaskCompletionSource<>();
        Handler main = new Handler(Looper.getMainLooper());
        new AlertDialog.Builder(activity)
            .setMessage("reCAPTCHA")
            .setPositiveButton("I'm not a robot", (d, w) -> new Thread(() -> {
                try {
                    String token = fetchToken(siteKey);
                    main.post(() -> tcs.trySetResult(new SafetyNetApi.RecaptchaTokenResponse(token)));
                } catch (Exception e) {
                    main.post(() -> tcs.trySetException(e));
                }
            }).start())
            .setOnCancelListener(d -> tcs.trySetException(new Exception("cancelled")))
            .setNegativeButton(android.R.string.cancel, (d, w) -> tcs.trySetException(new Exception("cancelled")))
            .show();
        return tcs.getTask();
    }

    private static String fetchToken(String siteKey) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("recaptcha.api",
            "https://www.google.com/recaptcha/api") + "/captcha").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(siteKey.getBytes("UTF-8"));
        if (c.getResponseCode() / 100 != 2) throw new Exception("captcha " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8").trim();
        }
    }
}
