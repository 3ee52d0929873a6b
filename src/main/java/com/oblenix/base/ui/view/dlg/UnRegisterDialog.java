package com.oblenix.base.ui.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.R;
import com.oblenix.base.utils.DeviceIdUtil;

/**
 * Tells that this device is not bound to a school yet, with the device number to bind it by.
 */
public class UnRegisterDialog extends Dialog {

    public UnRegisterDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_unregister);
        setCanceledOnTouchOutside(true);
        TextView tv_device_no = findViewById(R.id.tv_device_no);
        tv_device_no.setText("设备编号: " + DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()));
        findViewById(R.id.tv_ok).setOnClickListener(view -> dismiss());
    }
}
