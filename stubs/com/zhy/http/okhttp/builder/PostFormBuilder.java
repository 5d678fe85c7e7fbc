// Stand-in for the okhttputils HTTP client library, in the variant this app calls: a small replacement on okhttp3.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Part of the okhttputils stand-in: a POST request. Without files the params go as a form body;
 * with files the request is multipart, each file with a MIME type guessed from its file name.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    private final List<Object[]> files = new ArrayList<>();

    public PostFormBuilder addFile(String name, String filename, File file) {
        files.add(new Object[]{name, filename, file});
        return this;
    }

    @Override
    public RequestCall build() {
        final String url = this.url;
        final Map<String, String> params = this.params;
        final Map<String, String> headers = this.headers;
        final List<Object[]> files = this.files;
        return new RequestCall(id, () -> {
            RequestBody body;
            if (files.isEmpty()) {
                FormBody.Builder fb = new FormBody.Builder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    fb.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
                body = fb.build();
            } else {
                MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (Map.Entry<String, String> e : params.entrySet()) {
                    mb.addFormDataPart(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
                for (Object[] f : files) {
                    String filename = (String) f[1];
                    String type = URLConnection.guessContentTypeFromName(filename);
                    MediaType mediaType = MediaType.parse(type != null ? type : "application/octet-stream");
                    mb.addFormDataPart((String) f[0], filename, RequestBody.create(mediaType, (File) f[2]));
                }
                body = mb.build();
            }
            Request.Builder rb = new Request.Builder().url(url).post(body);
            for (Map.Entry<String, String> e : headers.entrySet()) {
                rb.header(e.getKey(), e.getValue());
            }
            return rb.build();
        });
    }
}
