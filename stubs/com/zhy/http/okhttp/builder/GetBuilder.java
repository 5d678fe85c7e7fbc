// Stand-in for the okhttputils HTTP client library, in the variant this app calls: a small replacement on okhttp3.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Part of the okhttputils stand-in: a GET request; the params are added to the URL's query
 * (the URL may already hold a query or end with '?').
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    @Override
    public RequestCall build() {
        final String url = this.url;
        final Map<String, String> params = this.params;
        final Map<String, String> headers = this.headers;
        return new RequestCall(id, () -> {
            HttpUrl parsed = HttpUrl.get(url);
            HttpUrl.Builder b = parsed.newBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.addQueryParameter(e.getKey(), e.getValue());
            }
            Request.Builder rb = new Request.Builder().url(b.build());
            for (Map.Entry<String, String> e : headers.entrySet()) {
                rb.header(e.getKey(), e.getValue());
            }
            return rb.build();
        });
    }
}
