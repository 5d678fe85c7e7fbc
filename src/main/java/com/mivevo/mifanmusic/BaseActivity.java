package com.mivevo.mifanmusic;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import com.mivevo.mifanmusic.Util.com.mivevo.Dialog.MyDialogHandler;

/**
 * Base of the app's screens. The subclasses call findViewById() and initView() themselves,
 * after setContentView.
 */
public abstract class BaseActivity extends Activity {
    protected String TAG = getClass().getSimpleName();
    protected MyDialogHandler uiFlusHandler;

    protected abstract void findViewById();

    protected abstract void initView();

    public void DisplayToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T $(int id) {
        return (T) findViewById(id);
    }
}
