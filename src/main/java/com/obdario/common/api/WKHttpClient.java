/*
 * Provides one shared OkHttpClient that init configures once. getInstance creates the instance
 * lazily. init builds the client with an interceptor that sets the User-Agent, an optional disk
 * cache in the given directory and a socket factory from a new SSL context, and on later calls it
 * only logs. The interceptor reads userAgent from the instance each time a request runs.
 */
package com.obdario.common.api;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 *
 * 对通信网络进行配置   使用 OKHttpClient
 */
public class WKHttpClient {

    private OkHttpClient client;
    private Cache cache;

    private FileSetStore fileStore;
    private String userAgent;
    private static WKHttpClient instance;

    public static final Executor mainExecutor = new MainThreadExecutor();

    private static class MainThreadExecutor implements Executor {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    public static WKHttpClient getInstance() {
        if (instance == null) {
            synchronized (WKHttpClient.class) {
                if (instance == null)
                    instance = new WKHttpClient();
            }
        }
        return instance;
    }

    protected WKHttpClient() {
    }

    /**
     * synchronized together with the null check keeps two threads from both building a client. A
     * null dir leaves cache null, so the client has no disk cache and no FileSetStore is made.
     */
    public synchronized void init(File dir) {
        if (client == null) {
            // Stays null if the SSL context can't be created, and the builder then keeps OkHttp's
            // default factory.
            SSLSocketFactory sslSocketFactory = null;
            try {
                // Default trust managers of the platform
                final SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, null, new SecureRandom());
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (dir != null) {
                // Maximum size 1024 * 1024 * 10 = 10,485,760 bytes.
                cache = new Cache(dir, 1024 * 1024 * 10);
                fileStore = new FileSetStore(dir);
            }
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .addInterceptor(new UserAgentInterceptor())
                    .cache(cache);
            if (sslSocketFactory != null) {
                builder.sslSocketFactory(sslSocketFactory).build();
            }

            client = builder.build();
            userAgent = "wk/ykandroid";
        } else {
            HttpLog.warn("Try to initialize WKHttpClient which had already been initialized before.");
        }
    }


    /**
     * Adds the User-Agent header to every request; unexpected failures become a 404 response.
     */
    private class UserAgentInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // header() replaces any User-Agent already on the request.
            Request request = chain.request().newBuilder().header("User-Agent", userAgent).build();
            Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                // IOExceptions pass through, so OkHttp reports them to Callback.onFailure.
                throw e;
            } catch (Exception e) {
                // Any other exception yields a bodyless 404, which ResponseCallback reports as a
                // failure with "Unexpected code 404".
                response = new Response.Builder()
                        .request(request)
                        .protocol(Protocol.HTTP_1_1)
                        .message("Not Found")
                        .code(404)
                        .build();
            }
            return response;
        }
    }
}
