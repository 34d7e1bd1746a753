/*
 * Uploads images to the file server as multipart POSTs built with OkHttp. Each method makes its
 * own client and queues the call, so it returns before the server answers. Both read the server
 * base, user id and token from App and send the token in a "secret" header. Results reach callers
 * on the UI thread through CoreApp.ca().runOnUiThread. avatar sends one JPEG part and hands back
 * the first "id" of the JSON reply; chatimage sends two raw parts plus message and friend headers
 * and reports only success or failure.
 */
package com.velrorix.odigo.net;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.R;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.odigo.uispecial.I;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;

public class Uploader {
    /**
     * Sends the header "one: 1" only when one is true. idResult may be null, and then the reply
     * body is never read. A failure while building the request is handled in the outer catch on
     * the calling thread, not on the UI thread.
     */
    public static void avatar(final byte[] data, final Interfaces.StringResult idResult, boolean one) {
        // For a file server S and user id u1 this gives "S/up/ava/u1".
        String AVATAR_URL = App.meteor.getFileServer() + "/up/ava/" + App.acc.getUserId();
        OkHttpClient client = new OkHttpClient();

        try {
            String MIME_TYPE = "image/jpeg";

            MultipartBody postBodyMp = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "avatar.jpeg", RequestBody.create(MediaType.parse(MIME_TYPE), data))
                    .build();

            String meteorSecret = App.settings.token;
            Request.Builder reqBuilder = new Request.Builder()
                    .url(AVATAR_URL)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("secret", meteorSecret);
            if (one)
                reqBuilder.addHeader("one", "1");
            reqBuilder.post(postBodyMp);
            final Request requestMp = reqBuilder .build();

            // OkHttp runs these callbacks on its own worker thread, which is why every UI-facing
            // step is wrapped in runOnUiThread.
            client.newCall(requestMp).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    CoreApp.ca().runOnUiThread(() -> {
                        I.askAlert(R.string.avatars_upload_error);
                    });
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    if (response.isSuccessful()) {
                        if (idResult != null) try {
                            // The reply is read as a JSON array, and only element 0 is used. An
                            // empty array, or a first element with no "id", leaves idResult
                            // uncalled. A parse error is swallowed by the empty catch, with no
                            // alert.
                            JSONArray uris = new JSONArray(response.body().string());
                            // A null default makes a missing key testable on the next line,
                            // instead of yielding an empty string.
                            final String id = uris.optJSONObject(0).optString("id", null);
                            if (id!=null)
                                CoreApp.ca().runOnUiThread(() -> {
                                    idResult.rslt(id);
                                });
                        } catch (Exception e){};
                    } else {
                        CoreApp.ca().runOnUiThread(() -> {
                            I.askAlert(R.string.avatars_upload_error);
                        });
                    }
                    // Runs after any body read on both branches, so the response is released
                    // whether or not the upload succeeded.
                    response.close();
                }
            });
        } catch (Exception e) {
            I.askAlert(R.string.avatars_upload_error);
            e.printStackTrace();
        }
    }

    /**
     * Returns messageId unchanged right away, before the upload finishes; the outcome comes later
     * through onDone. Each path shown ends in exactly one onDone call on the UI thread. onDone and
     * friend are used without null checks.
     */
    public static String chatimage(int width, int height, final byte[] data1, final byte[] data2, Data.Friend friend, String messageId, String friendMessageId, final Interfaces.BoolResult onDone) {
        String IMG_URL = App.meteor.getFileServer() + "/up/raw/" + App.acc.getUserId();
        OkHttpClient client = new OkHttpClient();

        try {
            // The two part file names are random and unrelated to the image bytes.
            String fname1 = Utils.randomMeteorId();
            String fname2 = Utils.randomMeteorId();

            MultipartBody.Builder mpb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file1", fname1, RequestBody.create(MediaType.parse("application/octet-stream"), data1));

            mpb.addFormDataPart("file2", fname2, RequestBody.create(MediaType.parse("application/octet-stream"), data2));
            MultipartBody postBodyMp = mpb.build();

            String meteorSecret = App.settings.token;
            Request.Builder reqBuilder = new Request.Builder()
                    .url(IMG_URL)
                    .addHeader("Cache-Control", "no-cache")
                    .addHeader("secret", meteorSecret)
                    .post(postBodyMp);
            // The size header packs both dimensions into one value. For example, width 640 and
            // height 480 give "[640,480]".
            reqBuilder.addHeader("type", "image/jpeg")
                    .addHeader("userId", App.acc.getUserId())
                    .addHeader("message-id", messageId)
                    .addHeader("friend-user-id", friend.friendUserId)
                    .addHeader("friend-message-id", friendMessageId)
                    .addHeader("friend-id", friend.fid)
                    .addHeader("friend-iam-id", friend.friendIamId)
                    .addHeader("size", "["+width+","+height+"]");
            final Request requestMp = reqBuilder.build();

            client.newCall(requestMp).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    CoreApp.ca().runOnUiThread(() -> {
                        onDone.rslt(false);
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    // Any 2xx status counts as success; the body is not read, only closed.
                    if (response.isSuccessful()) {
                        CoreApp.ca().runOnUiThread(() -> {
                            onDone.rslt(true);
                        });

                    } else {
                        CoreApp.ca().runOnUiThread(() -> {
                            onDone.rslt(false);
                        });
                    }
                    response.close();
                }
            });
        } catch (Exception e) {
            // Failures before the call is queued are still reported as false on the UI thread, so
            // the caller gets the same signal as for a network failure.
            CoreApp.ca().runOnUiThread(() -> {
                onDone.rslt(false);
            });
        }
        return messageId;
    }

}
