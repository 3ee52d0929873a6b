/*
 * A confirmation dialog that shows the current time from TimeUtils, a name in red inside its
 * question, and an optional caller-supplied view in fl_video. Cancel dismisses the dialog and then
 * reports cancel; sure only reports sure, so the callback decides when to close.
 */
package com.oblenix.base.ui.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblenix.base.R;
import com.oblenix.base.utils.TimeUtils;

public class CustomComfirmDialog extends Dialog {


    private FrameLayout fl_video;
    private TextView tv_time;
    private  TextView tv_name;
    private OnCallBack onCallBack;


    public CustomComfirmDialog setOnCallBack(OnCallBack onCallBack) {
        this.onCallBack = onCallBack;
        return this;
    }

    public CustomComfirmDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_hand_comfirm);// 加载初始的布局
        setCanceledOnTouchOutside(true);
        tv_time = findViewById(R.id.tv_time);
        fl_video = findViewById(R.id.fl_video);
        tv_name = findViewById(R.id.tv_name);

        findViewById(R.id.tv_cancel).setOnClickListener(view -> {

            dismiss();

            if(onCallBack!=null)onCallBack.cancel();

        });
        findViewById(R.id.tv_sure).setOnClickListener(view -> {
            if(onCallBack!=null)onCallBack.sure();

        });

    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }


    /**
     * Must run after the first show, since fl_video is bound in onCreate; clearing the frame first
     * keeps at most one supplied view in it.
     */
    public void setVideoView(View view){
        fl_video.removeAllViews();
        fl_video.setVisibility(View.VISIBLE);
        fl_video.addView(view);

    }

    /**
     * Also needs onCreate to have run; the name is placed into the HTML exactly as given.
     */
    public void initName(String name){
        String addHtmlStr="确定为 <font color=\""+"#E01919"+"\">"+name+"</font> 手动打卡吗？";
        tv_name.setText(Html.fromHtml(addHtmlStr));

    }
    /**
     * The null check lets this run even if the dialog was never shown.
     */
    public void remove(){
        if(fl_video!=null){
            fl_video.removeAllViews();
        }
    }

    private void refreshView(){
        tv_time.setText(TimeUtils.getHHMM());

    }


    public interface OnCallBack {

        void cancel();

        void sure();

    }

}
