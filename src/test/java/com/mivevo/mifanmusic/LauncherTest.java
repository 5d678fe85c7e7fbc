package com.mivevo.mifanmusic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void setUp() {
        TestServer.use();
    }

    private String coverOpens() {
        Robolectric.buildActivity(CoverActivity.class).setup();
        final Intent[] next = new Intent[1];
        TestServer.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                "the cover to open a screen");
        return next[0].getComponent().getClassName();
    }

    @Test
    public void coverWithoutSavedLoginOpensLogin() {
        assertEquals(LoginActivity.class.getName(), coverOpens());
    }
}
