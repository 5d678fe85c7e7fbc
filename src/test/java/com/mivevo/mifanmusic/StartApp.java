package com.mivevo.mifanmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivevo.mifanmusic.Util.Encrypt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): starts the school server replacement, points the app's HTTP client at it, launches
 * the activity named by -Dactivity (default CoverActivity) under Robolectric, follows the screens it opens, and prints
 * the screen it reaches. -Daccount, -Dpwd and -Drole (0 student, 1 teacher) save a login first, as the login screen does.
 * Its name keeps it out of the test suite; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestServer.use();
        String account = System.getProperty("account");
        if (account != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("mifanmusic", Activity.MODE_PRIVATE).edit()
                    .putString("account", account).putString("pwd", Encrypt.MD5(System.getProperty("pwd", "123456")))
                    .putString("loginState", "1").putString("role", System.getProperty("role", "0")).commit();
        }
        Activity shown = open(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.mivevo.mifanmusic." + System.getProperty("activity", "CoverActivity")));
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                System.out.println("Asked: " + next.getAction());
            } else if (next != null) {
                shown = open(next);
                end = System.currentTimeMillis() + 5000;
            }
        }
        StringBuilder texts = new StringBuilder();
        collect(shown.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + shown.getClass().getName() + "\nTexts:" + texts);
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Opened: " + cls.getName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void collect(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
