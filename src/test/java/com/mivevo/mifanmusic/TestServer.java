package com.mivevo.mifanmusic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.io.InputStream;

import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import schoolserver.SchoolServer;

/** Test harness: one school server replacement for the JVM, and the app's HTTP client pointed at it. */
public final class TestServer {
    private static SchoolServer server;
    private static OkHttpClient last, plain;
    private static final List<Activity> alive = new ArrayList<>();

    public static synchronized SchoolServer server() {
        if (server == null) {
            server = SchoolServer.start(0);
        }
        return server;
    }

    /**
     * Call at the start of each test: ends what earlier tests left running (their screens, requests and callbacks),
     * then installs a client with a fresh cookie jar that sends every request to the server.
     */
    public static void use() {
        for (Activity activity : new ArrayList<>(alive)) {
            try {
                new Instrumentation().callActivityOnDestroy(activity);
            } catch (RuntimeException ignored) {
                // a screen of an earlier test that cannot close cleanly in this one
            }
        }
        alive.clear();
        for (long end = System.currentTimeMillis() + 5000; last != null && last.dispatcher().runningCallsCount() > 0
                && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        for (int i = 0; i < 20; i++) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
                break;
            } catch (RuntimeException ignored) {
                // a late callback of an earlier test
            }
        }
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Tracker());
        final int port = server().port();
        OkHttpUtils.initClient(last = plain = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(new CookieManager()))
                .addInterceptor(chain -> {
                    Request r = chain.request();
                    return chain.proceed(r.newBuilder()
                            .url(r.url().newBuilder().scheme("http").host("127.0.0.1").port(port).build()).build());
                })
                .build());
        // Glide's pictures go through the same client.
        Glide.tearDown();
        Glide.get(RuntimeEnvironment.getApplication()).getRegistry().replace(GlideUrl.class, InputStream.class,
                new ModelLoaderFactory<GlideUrl, InputStream>() {
                    @Override
                    public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                        return new ServerLoader();
                    }

                    @Override
                    public void teardown() {
                    }
                });
    }

    /**
     * Until the next use() or answer(): requests whose path contains part get this body (status 200) instead of the
     * server's reply, or fail as without a network when body is null.
     */
    public static void answer(String part, String body) {
        OkHttpUtils.initClient(last = plain.newBuilder().addInterceptor(chain -> {
            Request r = chain.request();
            if (!r.url().encodedPath().toLowerCase().contains(part.toLowerCase())) {
                return chain.proceed(r);
            }
            if (body == null) {
                throw new IOException("no network");
            }
            return new okhttp3.Response.Builder().request(r).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.get("text/html"), body)).build();
        }).build());
    }

    /** Until every request has ended and its callback has run. */
    public static void settle() {
        waitFor(() -> OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() == 0, "the requests");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in on the login screen as a user does (fields, login button, role); returns the screen it starts. */
    public static Intent logIn(String phone, String password, boolean teacher) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txt_phonenumber)).setText(phone);
        ((EditText) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        login.findViewById(teacher ? R.id.imv_teacher : R.id.imv_student).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null, "the login of " + phone);
        return next[0];
    }

    /** A field of a screen or a stand-in, by name, from the class or a superclass. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) {
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
            try {
                java.lang.reflect.Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + o.getClass());
    }

    private static final class Tracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            alive.add(activity);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            alive.remove(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    private static final class ServerLoader implements ModelLoader<GlideUrl, InputStream> {
        @Override
        public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
            return new LoadData<>(url, new DataFetcher<InputStream>() {
                @Override
                public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
                    try {
                        okhttp3.Response r = OkHttpUtils.getOkHttpClient()
                                .newCall(new Request.Builder().url(url.toStringUrl()).build()).execute();
                        if (!r.isSuccessful()) {
                            throw new IOException("HTTP " + r.code());
                        }
                        callback.onDataReady(r.body().byteStream());
                    } catch (IOException e) {
                        callback.onLoadFailed(e);
                    }
                }

                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @Override
                public Class<InputStream> getDataClass() {
                    return InputStream.class;
                }

                @Override
                public DataSource getDataSource() {
                    return DataSource.REMOTE;
                }
            });
        }

        @Override
        public boolean handles(GlideUrl url) {
            return true;
        }
    }

    /** Reloads the seed data (course times placed anew; sessions, uploads and reports gone). */
    public static void reset() {
        server().reset();
    }

    /** Runs the main looper until the condition holds; fails after about 10 s. */
    public static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }
}
