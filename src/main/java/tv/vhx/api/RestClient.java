/*
 * Builds and caches four Retrofit service objects, each over its own OkHttp client with shared
 * timeouts and a header interceptor. Two clients authenticate with the stored private token, and
 * the other two with the public client-credentials token. Both kinds refresh through the
 * synchronized refreshToken, which stores new tokens in Preferences. The getters build everything
 * lazily through init; reset rebuilds after the base URL changes. A LiveData reports when the
 * stored refresh token has been marked invalid.
 */
package tv.vhx.api;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.GsonBuilder;
import com.vimeo.player.vhx.tls.EnableTls12;

import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.vhx.EspressoIdlingResource;
import tv.vhx.Preferences;
import tv.vhx.VHXApplication;
import tv.vhx.api.authentication.OAuthInterceptor;
import tv.vhx.api.client.remote.interceptors.RetryInterceptor;
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor;
import tv.vhx.api.models.ItemListPage;
import tv.vhx.api.models.authentication.AuthenticationResponse;
import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.api.models.authentication.OAuthTokenRequestInfo;
import tv.vhx.api.models.collection.CollectionType;
import tv.vhx.api.models.video.Metadata;
import tv.vhx.util.Branded;

public class RestClient {

	public static final String PRODUCTION_SERVER = "https://api.vhx.tv";
	public static final String QA_SERVER = "https://api.vhxqa%d.com";
	/**
	 * Formatted with Locale.US so the digit does not depend on the device locale.
	 */
	public static final String QA1_SERVER = String.format(Locale.US, QA_SERVER, 1);

	private static final String AUTHENTICATE_URL = "/login";
	private static final int TIME_OUT_IN_SECONDS = 20;

	/**
	 * When non-null, overrides the preference base URL; it is read inside init, so a change takes
	 * effect only after reset.
	 */
	public static String TEST_URL = null;


	public static String getBaseUrl(Context context) {
		if (TEST_URL == null) {
			return Preferences.with(context).getBaseUrl();
		} else {
			return TEST_URL;
		}
	}

	/**
	 * The date pattern has a literal Z. Transient and static fields are excluded, and
	 * serializeNulls writes null fields out rather than omitting them.
	 */
	public static GsonBuilder getBaseGsonBuilder() {
		return new GsonBuilder()
			.setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSS'Z'")
			.excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC)
			.registerTypeAdapter(ItemListPage.class, new CustomJsonDeserializers.ItemListPageDeserializer())
			.registerTypeAdapter(Metadata.Tag.class, new MetadataTagDeserializer())
			.registerTypeAdapter(Metadata.Genre.class, new MetadataGenreDeserializer())
			.registerTypeAdapter(CollectionType.class, new CollectionTypeDeserializer())
			.serializeNulls();
	}

	private static OkHttpClient.Builder createOkHttpClient() {
		final OkHttpClient.Builder builder = new OkHttpClient
				.Builder()
				.connectionPool(new ConnectionPool(0, 5, TimeUnit.MINUTES))
				.connectTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
				.readTimeout(TIME_OUT_IN_SECONDS, TimeUnit.SECONDS)
				.addInterceptor(new VimeoOttHeadersInterceptor());

		EnableTls12.onPreApi22(builder);
		return builder;
	}

	private static OkHttpClient getDefaultClient(final Context context) {

		return createOkHttpClient()
			.addInterceptor(new OAuthInterceptor() {
				@Override
				public OAuthToken getOAuthToken() {
					OAuthToken token = Preferences.with(context).getPriorityOAuthToken();
					if (token != null) {
						return token;
					} else {
						// With no stored token, a public-scope token is fetched and used.
						return RestClient.refreshToken(Scope.PUBLIC, context, null);
					}
				}

				@Override
				public OAuthToken refreshToken(OAuthToken expiredOAuthToken) {
					// Refreshes in DEFAULT scope, which uses the stored refresh token when there
					// is one.
					return RestClient.refreshToken(context, expiredOAuthToken);
				}

				@Override
				public void clearToken() {
					Preferences.with(context).setPrivateOAuthToken(null);
				}

				@Override
				public void onInvalidRefreshToken() {
					OAuthToken token = getOAuthToken();

					// The marker check stops the token from being rewritten and the event from
					// being posted again on later failures.
					if (token != null && !"invalid_token".equals(token.getRefreshToken())) {

						// Keeps the access token but replaces the refresh token with the marker,
						// which init also checks at startup.
						Preferences.with(context).setPrivateOAuthToken(
							new OAuthToken(token.getAccessToken(), token.getTokenType(), token.getExpiresIn(), "invalid_token", token.getScope(), null)
						);

						if (invalidRefreshTokenLiveData != null) {
							invalidRefreshTokenLiveData.postValue("invalid_token");
						}
					}
				}
			})
			.addInterceptor(new RetryInterceptor())
			.build();
	}

	/**
	 * @param context App Context.
	 * @return OkHttpClient configured for PublicAPIServices.
	 */
	private static OkHttpClient getPublicClient(final Context context) {

		return createOkHttpClient()
			.addInterceptor(new OAuthInterceptor() {
				@Override
				public OAuthToken getOAuthToken() {
					OAuthToken token = Preferences.with(context).getPublicOAuthToken();
					if (token != null) {
						return token;
					} else {
						// Passing null forces refreshToken to fetch a new public token rather than
						// return the stored one.
						return refreshToken(null);
					}
				}

				@Override
				public OAuthToken refreshToken(OAuthToken expiredOAuthToken) {
					return RestClient.refreshToken(Scope.PUBLIC, context, expiredOAuthToken);
				}

				@Override
				public void clearToken() {
					Preferences.with(context).setPublicOAuthToken(null);
				}

				@Override
				public void onInvalidRefreshToken() {
					// A public token is fetched again with client credentials, since it needs no
					// refresh token.
					RestClient.refreshToken(Scope.PUBLIC, context, null);
				}
			})
			.addInterceptor(new RetryInterceptor())
			.build();
	}

	public static void reset() {
		// Queued and running calls on the old clients are cancelled in init; the LiveData is kept.
		init(); // recreate with new context and endpoint
	}

	private static LegacyApiServices defaultLegacyApiServices;
	private static LegacyPublicAPIServices legacyPublicApiServices;
	private static ApiServices apiServices;
	private static PublicApiService publicApiServices;
	private static MutableLiveData<String> invalidRefreshTokenLiveData;
	private static ArrayList<OkHttpClient> clients;

	private static void init() {
		final Context context = VHXApplication.Companion.getContext();

		// Created once. If the stored private token already carries the marker, it is posted so
		// that observers learn of it after a restart.
		if (invalidRefreshTokenLiveData == null) {
			OAuthToken privateToken = Preferences.with(context).getPrivateOAuthToken();
			invalidRefreshTokenLiveData = new MutableLiveData<>();

			if (privateToken != null && "invalid_token".equals(privateToken.getRefreshToken())) {
				invalidRefreshTokenLiveData.postValue("invalid_token");
			}
		}

		final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
			.baseUrl(getBaseUrl(context))
			.addConverterFactory(GsonConverterFactory.create(getBaseGsonBuilder().create()));

		if (clients != null) {
			for (OkHttpClient client : clients) {
				// Cancels queued and running calls on the previous clients before they are
				// replaced.
				client.dispatcher().cancelAll();
			}
		}

		clients = new ArrayList<OkHttpClient>();
		// The order fixes the indices used below: 0 legacy default, 1 legacy public, 2 RxJava
		// default, 3 RxJava public.
		clients.add(getDefaultClient(context)); // 0
		clients.add(getPublicClient(context)); // 1
		clients.add(getDefaultClient(context)); // 2
		clients.add(getPublicClient(context)); // 3

		int indexMapping = 0;
		for (OkHttpClient client : clients) {
			String clientKey = "RestClient_" + indexMapping;
			indexMapping++;
			try {
				// Each client is registered under keys RestClient_0 to RestClient_3; any exception
				// is swallowed so that registration cannot stop init.
				EspressoIdlingResource.INSTANCE.registerHttpClient(
						clientKey,
						client
				);
			} catch (Exception e) {
			}
		}

		defaultLegacyApiServices = retrofitBuilder
			.client(clients.get(0))
			.build()
			.create(LegacyApiServices.class);

		legacyPublicApiServices = retrofitBuilder
			.client(clients.get(1))
			.build()
			.create(LegacyPublicAPIServices.class);

		// Added only after both legacy services are built, so just the last two services get the
		// RxJava2 adapter that subscribes on Schedulers.io().
		retrofitBuilder.addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()));

		apiServices = retrofitBuilder
			.client(clients.get(2))
			.build()
			.create(ApiServices.class);

		publicApiServices = retrofitBuilder
			.client(clients.get(3))
			.build()
			.create(PublicApiService.class);

	}

	@Deprecated
	public static LegacyApiServices getApiServices() {
		// Any getter that finds its field null runs init, which builds all four services at once.
		if (defaultLegacyApiServices == null) {
			init();
		}

		return defaultLegacyApiServices;
	}

	public static ApiServices apiServices() {
		if (apiServices == null) {
			init();
		}

		return apiServices;
	}

	public static LegacyPublicAPIServices getLegacyPublicApiServices() {
		if (legacyPublicApiServices == null) {
			init();
		}

		return legacyPublicApiServices;
	}

	public static PublicApiService publicApiService() {
		if (publicApiServices == null) {
			init();
		}

		return publicApiServices;
	}

	public enum Scope {
		DEFAULT,
		PUBLIC
	}

	public static Call<AuthenticationResponse> authenticate(@NonNull Context context, @NonNull RequestBody requestBody) {
		// Set AuthenticationUser's endpoint
		String authenticateUserUrl = RestClient.getSubDomainUrl(context, RestClient.AUTHENTICATE_URL);
		// Returns an unexecuted Call on the legacy public service, aimed at the full subdomain URL
		// rather than the base URL.
		return getLegacyPublicApiServices().authenticate(authenticateUserUrl, requestBody);
	}

	private static String getSubDomainUrl(@NonNull Context context, @NonNull String path) {
		return RestClient.getBaseUrl(context)
			.replace("api", Branded.INSTANCE.getHasPassword() ? Branded.INSTANCE.getSubDomain() : "www")
			+ path;
	}

	/**
	 * Static synchronized methods share the class lock, so concurrent refreshes from different
	 * clients run one at a time.
	 */
	public synchronized static OAuthToken refreshToken(final Context context, OAuthToken expiredOAuthToken) {
		return refreshToken(Scope.DEFAULT, context, expiredOAuthToken);
	}

	// will refresh token depending on the scope
	private synchronized static OAuthToken refreshToken(Scope scope, final Context context, OAuthToken expiredOAuthToken) {
		// The private token is used, unless there is none or the scope is PUBLIC, in which case
		// the public token is used.
		OAuthToken token = Preferences.with(context).getPrivateOAuthToken();

		if (token == null || scope == Scope.PUBLIC) {
			// no private token or no need to refresh before doing a public call
			token = Preferences.with(context).getPublicOAuthToken();
		}

		// Fetches only when no expired token was given or its access token still matches the
		// stored one. If they differ, another call has already refreshed, and the stored token is
		// returned without a request.
		if (expiredOAuthToken == null || expiredOAuthToken.getAccessToken().equals(token.getAccessToken())) {

			try {
				// DEFAULT scope with a stored refresh token yields a refresh request; any other
				// case yields a client-credentials request.
				OAuthTokenRequestInfo tokenMap = getTokenMap(scope, context);

				RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), tokenMap.toJsonFormat().getBytes("UTF-8"));
				// Runs synchronously on the calling thread, which is the interceptor's thread for
				// requests.
				Response<OAuthToken> response = getLegacyPublicApiServices().fetchOAuthToken(requestBody).execute();
				OAuthToken newToken = response.body();

				if (newToken != null) {

					// The request type decides where the result is stored: a refresh result
					// becomes the private token, and a client-credentials result becomes the
					// public token.
					switch (tokenMap.getType()) {
						case REFRESH:
							Preferences.with(context).setPrivateOAuthToken(newToken);
							break;
						case CLIENT_CREDENTIALS:
							Preferences.with(context).setPublicOAuthToken(newToken);
							break;
					}
					return newToken;
				}
			} catch (Exception e) {
				// On any failure, or on an empty body, the method falls through and returns the
				// token chosen earlier, which can be null.
				e.printStackTrace();
			}
		}
		return token;
	}

	public static Map<String, String> getClientCredentials() {
		// A new map on each call, so getDisplayNameMap can add "name" without affecting other
		// callers.
		Map<String, String> clientCredentialsMap = new HashMap<>();
		clientCredentialsMap.put("client_id", Branded.INSTANCE.getClientId());
		clientCredentialsMap.put("client_secret", Branded.INSTANCE.getClientSecret());

		return clientCredentialsMap;
	}

	public static MutableLiveData<String> getInvalidRefreshTokenLiveData() {
		// Null until init has run at least once.
		return invalidRefreshTokenLiveData;
	}

	private static OAuthTokenRequestInfo getTokenMap(Scope scope, Context context) {
		OAuthTokenRequestInfo refreshInfo = getRefreshMap(context);
		if (refreshInfo != null && scope == Scope.DEFAULT) {
			return refreshInfo;
		} else {
			Map<String, String> credentials = getClientCredentials();
			return OAuthTokenRequestInfo.Companion.fromClientCredentials(credentials.get("client_id"), credentials.get("client_secret"));
		}
	}

	private static OAuthTokenRequestInfo getRefreshMap(Context context) {
		OAuthToken token = Preferences.with(context).getPrivateOAuthToken();
		if (token != null && token.getRefreshToken() != null) {
			// Null is returned when there is no private token or it has no refresh token, which
			// makes getTokenMap fall back to client credentials.
			return OAuthTokenRequestInfo.Companion.fromRefreshToken(token.getRefreshToken());
		}
		return null;
	}

	public static Map<String, String> getDisplayNameMap(String displayName) {
		Map<String, String> map = getClientCredentials();
		map.put("name", displayName);
		return map;
	}
}
