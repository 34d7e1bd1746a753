// Stand-in for com.giphy.sdk.core.GPHCore: reads the Giphy REST API (base from system property giphy.api).
package com.giphy.sdk.core;

import android.os.Handler;
import android.os.Looper;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.network.response.MediaResponse;

import org.json.JSONObject;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class GPHCore {
    public static final GPHCore INSTANCE = new GPHCore();

    public interface Parser<R> {
        R parse(JSONObject body) throws Exception;
    }

    private final OkHttpClient client = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());

    private GPHCore() {
    }

    /**
     * Returns nothing and adds no API key to the request, while the Giphy SDK's gifById needs
     * GPHCore.configure with a key first.
     */
    public void gifById(String id, Function2<? super MediaResponse, ? super Throwable, Unit> completionHandler) {
        get("/v1/gifs/" + id, body -> new MediaResponse(new Media(body.getJSONObject("data"))), completionHandler);
    }

    /** GETs base + path, parses the JSON answer off the main thread and hands result or error to done on it. */
    public <R> void get(String path, Parser<R> parser, Function2<? super R, ? super Throwable, Unit> done) {
        String base = System.getProperty("giphy.api", "https://api.giphy.com");
        client.newCall(new Request.Builder().url(base + path).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> done.invoke(null, e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                R result = null;
                Throwable error = null;
                try {
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    result = parser.parse(new JSONObject(response.body().string()));
                } catch (Exception e) {
                    error = e;
                } finally {
                    response.close();
                }
                R r = result;
                Throwable t = error;
                main.post(() -> done.invoke(r, t));
            }
        });
    }
}
