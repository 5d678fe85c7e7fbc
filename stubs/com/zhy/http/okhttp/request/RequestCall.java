// Stand-in for the okhttputils HTTP client library, in the variant this app calls: a small replacement on okhttp3.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Part of the okhttputils stand-in: a built request. execute() sends it asynchronously with the client
 * given to OkHttpUtils.initClient; parseNetworkResponse runs on okhttp's thread, onResponse and onError
 * on the main thread. A status other than 2xx goes to onError.
 */
public class RequestCall {
    private final int id;
    private final Callable<Request> requestFactory;

    public RequestCall(int id, Callable<Request> requestFactory) {
        this.id = id;
        this.requestFactory = requestFactory;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void execute(final Callback callback) {
        Request request;
        try {
            request = requestFactory.call();
        } catch (Exception e) {
            sendError(callback, null, null, e);
            return;
        }
        callback.onBefore(request, id);
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(callback, call, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        sendError(callback, call, response, new IOException("request failed, response code: " + response.code()));
                        return;
                    }
                    final Object result = callback.parseNetworkResponse(response, id);
                    new Handler(Looper.getMainLooper()).post(() -> callback.onResponse(result, id));
                } catch (Exception e) {
                    sendError(callback, call, response, e);
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    private void sendError(final Callback<?> callback, final Call call, final Response response, final Exception e) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(call, response, e, id));
    }
}
