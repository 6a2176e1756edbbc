// Stand-in for the player SDK's API client (com.vimeo.player.vhx.VHXClient): loads a video's info and
// then its files from the API server, with the access token, user agent, session and user ids it keeps.
package com.vimeo.player.vhx;

import android.os.Handler;
import android.os.Looper;

import com.vimeo.player.vhx.model.VHXVideoInfo;
import com.vimeo.player.vhx.model.VHXVideoQuality;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Url;

public class VHXClient {
    public interface TokenRefresher {
        /** A new access token; called off the main thread. */
        String refreshToken();
    }

    interface Api {
        @GET("videos/{id}")
        Call<VHXVideoInfo> video(@Path("id") long id);

        @GET
        Call<List<VHXVideoQuality>> files(@Url String url, @Header("X-Authorization-Token") String sessionId);
    }

    private static VHXClient instance;

    private volatile String accessToken;
    private volatile String userAgent;
    private volatile String vhxUserId;
    private final Map<Long, String> sessionIds = new ConcurrentHashMap<>();
    private final Api api;

    private VHXClient(String accessToken, String baseUrl, TokenRefresher tokenRefresher, String xOttHeader) {
        this.accessToken = accessToken;
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    Request.Builder request = chain.request().newBuilder()
                            .header("Authorization", "Bearer " + this.accessToken);
                    if (xOttHeader != null) request.header("X-OTT-Agent", xOttHeader);
                    if (userAgent != null) request.header("User-Agent", userAgent);
                    if (vhxUserId != null) request.header("X-OTT-User-Id", vhxUserId);
                    return chain.proceed(request.build());
                })
                // One refresh per request: a refused new token ends in the 401 response.
                .authenticator((route, response) -> {
                    if (tokenRefresher == null || response.priorResponse() != null) return null;
                    this.accessToken = tokenRefresher.refreshToken();
                    return response.request().newBuilder().header("Authorization", "Bearer " + this.accessToken).build();
                })
                .build();
        Handler mainThread = new Handler(Looper.getMainLooper());
        api = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThread::post)
                .build()
                .create(Api.class);
    }

    public static synchronized void initWithAccessToken(String accessToken, String baseUrl, TokenRefresher tokenRefresher, String xOttHeader) {
        VHXClient previous = instance;
        instance = new VHXClient(accessToken, baseUrl, tokenRefresher, xOttHeader);
        if (previous != null) {
            instance.userAgent = previous.userAgent;
            instance.vhxUserId = previous.vhxUserId;
            instance.sessionIds.putAll(previous.sessionIds);
        }
    }

    public static synchronized VHXClient getInstance() {
        if (instance == null) throw new IllegalStateException("VHXClient.initWithAccessToken has not been called");
        return instance;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getVhxUserId() {
        return vhxUserId;
    }

    public void setVhxUserId(String vhxUserId) {
        this.vhxUserId = vhxUserId;
    }

    /** Keeps the playback session the API gave for a video; it is sent with that video's files request. */
    public void setSessionId(long videoId, String sessionId) {
        sessionIds.put(videoId, sessionId);
    }

    /**
     * Loads GET videos/{id} and then its files href; the listener is called on the main thread. An
     * HTTP error fails with "Server response: " and the status text, e.g. "Server response: Not Found".
     * Cancelling the returned call cancels the load.
     */
    public Call<VHXVideoInfo> loadVHXVideoInfo(long videoId, FetchListener<VHXVideoInfo> listener) {
        Call<VHXVideoInfo> call = api.video(videoId);
        call.enqueue(new Callback<VHXVideoInfo>() {
            @Override
            public void onResponse(Call<VHXVideoInfo> videoCall, Response<VHXVideoInfo> response) {
                VHXVideoInfo info = response.body();
                if (info == null) {
                    listener.onFailure(httpError(response));
                } else if (info.getFilesHref() == null) {
                    listener.onSuccess(info);
                } else {
                    api.files(info.getFilesHref(), sessionIds.get(videoId)).enqueue(new Callback<List<VHXVideoQuality>>() {
                        @Override
                        public void onResponse(Call<List<VHXVideoQuality>> filesCall, Response<List<VHXVideoQuality>> files) {
                            if (call.isCanceled()) {
                                listener.onFailure(new IOException("Canceled"));
                            } else if (files.code() == 403) {
                                // A video the customer may not watch: its info comes without files
                                listener.onSuccess(info);
                            } else if (files.body() == null) {
                                listener.onFailure(httpError(files));
                            } else {
                                info.setQualities(files.body());
                                listener.onSuccess(info);
                            }
                        }

                        @Override
                        public void onFailure(Call<List<VHXVideoQuality>> filesCall, Throwable t) {
                            listener.onFailure(t);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<VHXVideoInfo> videoCall, Throwable t) {
                listener.onFailure(t);
            }
        });
        return call;
    }

    private static Exception httpError(Response<?> response) {
        String status = response.message();
        return new Exception("Server response: " + (status == null || status.isEmpty() ? String.valueOf(response.code()) : status));
    }
}
