/*
 * Full-screen splash that shows activity_mifancover for three seconds, then opens
 * MifanAgoraHomeActivity and finishes itself.
 */
package com.mivevo.mifanmusic.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivevo.mifanmusic.R;
import com.mivevo.mifanmusic.Extend.Constants;

public class MifanCoverActivity extends Activity{
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mifancover);
        // The three-second wait runs on a separate thread so the UI thread is free to draw the
        // cover.
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(3000);
                    Intent it;
                    // Both values of ClassMode lead to the same home activity.
                    if (Constants.ClassMode==1){
                        it = new Intent(getApplicationContext(), MifanAgoraHomeActivity.class);
                    }else{
                        it = new Intent(getApplicationContext(), MifanAgoraHomeActivity.class);
                    }
                    startActivity(it);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
