// Stand-in for the okhttputils HTTP client library, in the variant this app calls: a small replacement on okhttp3.
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.OkHttpClient;

/**
 * Stand-in for the okhttputils library, in the variant this app calls (addParam, four-argument onError):
 * a small replacement on okhttp3. Requests run on okhttp's threads; the callbacks' onResponse and onError
 * are delivered on the main thread.
 */
public class OkHttpUtils {
    private static volatile OkHttpClient client;

    /** Sets the client that every request uses (the Application's, or a test's). */
    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static OkHttpClient getOkHttpClient() {
        if (client == null) {
            synchronized (OkHttpUtils.class) {
                if (client == null) {
                    client = new OkHttpClient();
                }
            }
        }
        return client;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
