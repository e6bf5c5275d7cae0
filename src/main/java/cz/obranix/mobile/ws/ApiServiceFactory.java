package cz.obranix.mobile.ws;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import cz.obranix.mobile.model.AccessToken;
import cz.obranix.mobile.model.ErrorResponse;
import cz.obranix.mobile.model.Server;
import cz.obranix.mobile.utils.AccountManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds ApiService clients for a server URL and reads the server's error bodies.
 */
public class ApiServiceFactory {

    private static final int DEFAULT_TIMEOUT = 30;

    /**
     * Receives the service built by createService, or null when none could be built.
     */
    public interface ServiceCallback {
        void onService(ApiService apiService);
    }

    /**
     * Callbacks are delivered on the main thread; the token, when given, goes in the Authorization
     * header of every request.
     */
    public static ApiService buildService(String url, Integer timeoutSeconds, AccessToken token) {
        OkHttpClient.Builder client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS);
        if (token != null && token.accessToken != null) {
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .header("Authorization", "Bearer " + token.accessToken)
                    .build()));
        }

        Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(url)
                .client(client.build())
                .callbackExecutor(mainHandler::post)
                .addConverterFactory(new Converter.Factory() {
                    // An answer declared as Response<Void> (logout) has no body to read.
                    @Override
                    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
                        return getRawType(type) == Response.class ? body -> {
                            body.close();
                            return null;
                        } : null;
                    }
                })
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * Hands the callback a service for the server with the stored access token, or null.
     */
    public static void createService(Server server, ServiceCallback callback) {
        ApiService apiService;
        try {
            apiService = buildService(server.getUrl(), DEFAULT_TIMEOUT, AccountManager.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
            apiService = null;
        }
        callback.onService(apiService);
    }

    public static ErrorResponse parseErrorResponse(ResponseBody errorBody) {
        try {
            return new Gson().fromJson(errorBody.charStream(), ErrorResponse.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static ErrorResponse toErrorResponse(Throwable t) {
        if (t instanceof HttpException && ((HttpException) t).response() != null) {
            return parseErrorResponse(((HttpException) t).response().errorBody());
        }
        return null;
    }

}
