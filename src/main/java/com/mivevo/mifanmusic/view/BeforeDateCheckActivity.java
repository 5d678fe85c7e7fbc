/*
 * Activity built on BaseActivity whose view-lookup and setup hooks are both empty.
 */
package com.mivevo.mifanmusic.view;

import com.mivevo.mifanmusic.BaseActivity;

public class BeforeDateCheckActivity extends BaseActivity{
    @Override
    protected void findViewById() {
    }

    @Override
    protected void initView() {
    }

}
