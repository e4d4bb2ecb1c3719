/*
 * Adapts OkHttp's Callback into status, headers and body-bytes callbacks that run on the main
 * thread. Both OkHttp entry points drop canceled calls, then build an ApiHeader array and the body
 * and post the result through a shared main-looper Handler. A non-2xx response, or an error while
 * reading the body, becomes a failure with an empty body.
 */
package com.obdario.common.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class ResponseCallback implements Callback {

    /**
     * One executor shared by every instance.
     */
    static final HandlerExecutor mainExecutor = new HandlerExecutor();


    @Override
    public void onFailure(Call call, IOException e) {
        if (call.isCanceled()) {
            return;
        }
        // With no response to read, 404 is reported with empty headers and body, along with the
        // IOException.
        deliverFailure(404, new ApiHeader[0], new byte[0], e);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        if (call.isCanceled()) {
            return;
        }
        if (!response.isSuccessful()) {
            deliverFailure(response.code(), parseHeaders(response), new byte[0], new RuntimeException("Unexpected code " + response.code()));
        } else {
            try {
                deliverSuccess(response.code(), parseHeaders(response), readBody(response));
            } catch (final Exception e) {
                // A failure while reading the body still reports the real HTTP code, with an empty
                // body.
                deliverFailure(response.code(), parseHeaders(response), new byte[0], e);
            }
        }
    }

    protected byte[] readBody(Response response) throws IOException {
        // HEAD responses carry no body, so an empty array is returned without reading one.
        if (response.request().method().equals("HEAD"))
            return new byte[0];
        return response.body() == null ? new byte[0] : response.body().bytes();
    }

    /**
     * Each callback runs later on the main thread and is not checked again for cancellation.
     */
    public void deliverFailure(final int statusCode, final ApiHeader[] headers, final byte[] body, final Throwable throwable) {
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, body, throwable);
            }
        });
    }

    public void deliverSuccess(final int statusCode, final ApiHeader[] headers, final byte[] body) {
        mainExecutor.execute(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, body);
            }
        });
    }

    private ApiHeader[] parseHeaders(Response response) {
        // One entry per header line, so a name sent more than once keeps each of its values.
        ApiHeader[] headers = new ApiHeader[response.headers().size()];
        for (int i = 0; i < headers.length; i++) {
            headers[i] = new ApiHeader(response.headers().name(i), response.headers().value(i));
        }
        return headers;
    }

    protected static class HandlerExecutor implements Executor {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    public abstract void onSuccess(int statusCode, ApiHeader[] headers, byte[] body);

    public abstract void onFailure(int statusCode, ApiHeader[] headers, byte[] body, Throwable throwable);
}
