/*
 * Builds one tappable settings row by inflating a layout into itself. XML attributes set its title
 * and decide whether the arrow and the right-hand description are shown. A tap anywhere on the row
 * goes to an optional callback. The setters return the view so calls can be chained. The location
 * helpers show or hide the location block, or restyle the right side as a not-enabled notice.
 * Child views are looked up only by the constructors that take an AttributeSet.
 */
package com.oblenix.base.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblenix.base.R;

public class CommenSettingView extends RelativeLayout {

    private RelativeLayout rl_parent;
    private TextView tv_title;
    private TextView tv_right_des;
    private ImageView iv_right_arrow;
    private ImageView iv_location_refresh_icon;
    private LinearLayout ll_location;
    private TextView tv_location_status;

    public interface OnCallBack {
        void itemClick();
    }

    /**
     * A null value means row taps are silently ignored.
     */
    private OnCallBack onCallBack;

    /**
     * This can be called at any time after construction, because the click listener reads the
     * field when the tap happens.
     */
    public CommenSettingView setOnCallBack(OnCallBack onCallBack) {
        this.onCallBack = onCallBack;
        return CommenSettingView.this;
    }

    public CommenSettingView(Context context) {
        super(context);
    }


    public CommenSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(context, attrs);
    }

    public CommenSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttrs(context, attrs);
    }

    private void getAttrs(Context context, AttributeSet attrs) {
        // Passing this as the root attaches the inflated layout as a child, so the findViewById
        // calls below search that layout.
        inflate(context, R.layout.lay_common_setting, this);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_location_status = (TextView) findViewById(R.id.tv_location_status);
        tv_right_des = (TextView) findViewById(R.id.tv_right_des);
        iv_right_arrow = (ImageView) findViewById(R.id.iv_right_arrow);
        iv_location_refresh_icon = (ImageView) findViewById(R.id.iv_location_refresh_icon);
        ll_location = (LinearLayout) findViewById(R.id.ll_location);
        rl_parent = (RelativeLayout) findViewById(R.id.rl_parent);


        rl_parent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read at click time, so a callback set or replaced later still
                // receives the tap.
                if (onCallBack != null) {
                    onCallBack.itemClick();
                }
            }
        });
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.setting);
        // Both flags default to true, so the arrow and the description show unless the XML sets
        // them to false.
        boolean showArrow = typedArray.getBoolean(R.styleable.setting_showArrow, true);
        boolean showRightLay = typedArray.getBoolean(R.styleable.setting_showRightLay, true);
        String settingTitle = typedArray.getString(R.styleable.setting_settingTitle);
        iv_right_arrow.setVisibility(showArrow ? VISIBLE : GONE);
        // A missing or empty title leaves the text already set in the inflated layout.
        if (!TextUtils.isEmpty(settingTitle)) {
            tv_title.setText("" + settingTitle);
        }
        // showRightLay=false overrides showArrow. For example, showArrow=true with
        // showRightLay=false still ends with the arrow GONE.
        if (!showRightLay) {
            iv_right_arrow.setVisibility(GONE);
            tv_right_des.setVisibility(GONE);
        }
        // The values have already been copied into locals, so the array can be returned to the
        // pool here.
        typedArray.recycle();
    }


    public CommenSettingView setTitle(String str) {
        // The string concatenation turns a null argument into the text "null".
        tv_title.setText("" + str);
        return CommenSettingView.this;
    }

    /**
     * Only the location container's visibility changes; the title and right-side views are left as
     * they are.
     */
    public void showLocationOk() {
        ll_location.setVisibility(VISIBLE);
    }

    public void hideLocationOk() {
        ll_location.setVisibility(GONE);
    }

    public CommenSettingView setRightDesc(String str) {
        tv_right_des.setText("" + str);
        return CommenSettingView.this;
    }

    /**
     * Hides the arrow and swaps the description for a fixed notice in red. The location container
     * is not touched, so pair this with hideLocationOk if it should disappear too.
     */
    public void showNoLocation() {
        iv_right_arrow.setVisibility(GONE);
        tv_right_des.setText("未开通，请联系服务商开通");
        tv_right_des.setTextColor(getResources().getColor(R.color.test_Red));
    }


}
