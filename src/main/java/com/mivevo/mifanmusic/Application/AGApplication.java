package com.mivevo.mifanmusic.Application;

import android.app.Application;

import com.zhy.http.okhttp.OkHttpUtils;

import java.net.CookieManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

/**
 * The application: it keeps the one ChatManager and sets up the HTTP client, whose cookie jar keeps the server's
 * session after login.
 */
public class AGApplication extends Application {
    private static AGApplication sInstance;
    private ChatManager mChatManager;

    public static AGApplication the() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        mChatManager = new ChatManager(this);

        OkHttpUtils.initClient(new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(new CookieManager()))
                .build());
    }

    public ChatManager getChatManager() {
        return mChatManager;
    }
}
