// Part of the support SDK stand-in (zendesk.support): the HTTP calls to the API server's help center
// and support request endpoints, with results handed to callbacks on the main thread.
package zendesk.support;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import zendesk.core.Zendesk;

/**
 * Each call is sent asynchronously to a URL rebuilt from the base URL setting, and the reply's
 * JSON, or the value under key, is read into the given type. Failures become an ErrorResponse,
 * with status 0 when no reply came and the HTTP code otherwise. Outcomes reach the callback on the
 * main thread, and a null callback gets nothing.
 */
class SupportApi {
    final Gson gson = new Gson();
    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final Zendesk zendesk;

    SupportApi(Zendesk zendesk) {
        this.zendesk = zendesk;
    }

    /** GETs path and hands on the JSON value under key, read as type. */
    <T> void get(String path, String key, Type type, ZendeskCallback<T> callback) {
        send(new Request.Builder().url(url(path)).build(), key, type, callback);
    }

    <T> void post(String path, JsonObject body, String key, Type type, ZendeskCallback<T> callback) {
        RequestBody json = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
        send(new Request.Builder().url(url(path)).post(json).build(), key, type, callback);
    }

    private HttpUrl url(String path) {
        HttpUrl base = HttpUrl.get(zendesk.getBaseUrl());
        return base.newBuilder().addPathSegments(path).build();
    }

    private <T> void send(Request request, String key, Type type, ZendeskCallback<T> callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(callback, null, new ErrorResponse(0, e.getMessage(), null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    String body = r.body().string();
                    if (!r.isSuccessful()) {
                        deliver(callback, null, new ErrorResponse(r.code(), r.message(), body));
                    } else {
                        JsonElement value = key == null ? gson.fromJson(body, JsonElement.class) : gson.fromJson(body, JsonObject.class).get(key);
                        T result = gson.fromJson(value, type);
                        deliver(callback, result, null);
                    }
                } catch (IOException | RuntimeException e) {
                    deliver(callback, null, new ErrorResponse(response.code(), e.getMessage(), null));
                }
            }
        });
    }

    private <T> void deliver(ZendeskCallback<T> callback, T result, ErrorResponse error) {
        if (callback == null) return;
        mainThread.post(() -> {
            if (error != null) callback.onError(error);
            else callback.onSuccess(result);
        });
    }
}
