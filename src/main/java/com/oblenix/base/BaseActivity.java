/*
 * Base for screens that hooks into creation in a fixed order: the subclass layout is inflated
 * first, then initView and initData run. The one progress dialog is built lazily, cannot be
 * cancelled by the user, and is dismissed again in onDestroy.
 */
package com.oblenix.base;

import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sets the layout from getLayoutId, then runs initView and initData, and owns one loading dialog.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initView so that subclasses can find their views there;
        // initData runs last, once the views exist.
        setContentView(getLayoutId());
        initView();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    public void showLoading() {
        showLoading("加载中...");
    }

    public void showLoading(String msg) {
        // The dialog is built on first use and reused afterwards, so later calls only replace the
        // message.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(msg);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the superclass tears the activity down, so it does not
        // outlive the window it belongs to.
        dismissLoading();
        super.onDestroy();
    }
}
