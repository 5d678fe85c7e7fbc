/*
 * Shows the home layout and at once starts LoginActivity on top, without finishing itself, so it
 * stays underneath on the back stack.
 */
package com.mivevo.mifanmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HomeActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // 进入登录界面
        startActivity(new Intent(this,LoginActivity.class));
    }
}
