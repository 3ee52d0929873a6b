/*
 * A dialog pinned to the bottom of the screen that offers two text actions, with their labels
 * supplied at show time. onCreate binds both views and their click handlers, and show(String,
 * String) fills in the labels. A click on either one dismisses the dialog first and then calls the
 * matching OnCallBack method, if one is set.
 */
package com.oblenix.base.ui.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.oblenix.base.R;

public class BottomSelectDialog extends Dialog {


    private TextView action_1;
    private TextView action_2;

    private OnCallBack onCallBack;


    public BottomSelectDialog setOnCallBack(OnCallBack onCallBack) {
        this.onCallBack = onCallBack;
        return this;
    }

    public BottomSelectDialog(Context context) {
        super(context, R.style.BottomDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_bottom_select);// 加载初始的布局
        action_1=findViewById(R.id.action_1);
        action_2=findViewById(R.id.action_2);

        action_1.setOnClickListener(view -> {
            dismiss();
            if(onCallBack!=null)onCallBack.onAction1();

        });
        action_2.setOnClickListener(view -> {
            dismiss();

            if(onCallBack!=null)onCallBack.onAction2();

        });

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        setCanceledOnTouchOutside(true);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Calls super.show() first because the first show runs onCreate, which binds action_1 and
     * action_2; setting text before that would hit null fields. Concatenating with "" turns a null
     * label into the text "null".
     */
    public void show(String action1,String aciton2){
        super.show();
        action_1.setText(""+action1);
        action_2.setText(""+aciton2);
    }
    private void refreshView(){

    }

    public interface OnCallBack {

        void onAction1();

        void onAction2();

    }

}
