package com.oblenix.base.ui.activity;

import android.os.Bundle;

import com.oblenix.base.BaseActivity;
import com.oblenix.base.R;
import com.oblenix.base.ui.view.HeaderView;
import com.oblenix.base.utils.ZmgLogUtil;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

public class BigImgActivity extends BaseActivity {
    private HeaderView commen_heder;
    private String faceUrl;
    private PhotoView iv_user;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_big_img;
    }

    @Override
    protected void initView() {
       commen_heder = findViewById(R.id.commen_heder);
       iv_user = findViewById(R.id.iv_user);
       commen_heder.setOnHeaderAction(() -> {
           finish();
       });

    }

    @Override
    protected void initData() {
      Bundle bundle = getIntent().getExtras();
      // Expects the launching intent to carry a faceUrl extra; a missing key gives an empty
      // string.
      faceUrl = bundle.getString("faceUrl","");
        ZmgLogUtil.d("大图-","faceUrl = "+faceUrl);
        // The request is tied to this activity, so closing the screen cancels it.
        // dontAnimate shows the image without a transition.
        Glide.with(this).load(faceUrl).dontAnimate().into(iv_user);
    }
}
