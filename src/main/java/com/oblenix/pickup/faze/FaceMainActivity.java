package com.oblenix.pickup.faze;

import android.content.Intent;

import com.oblenix.base.R;
import com.oblenix.base.bean.ActionMenuBean;
import com.oblenix.base.bean.event.GetBusNewEvent;
import com.oblenix.base.ui.activity.MainActivity;
import com.oblenix.pickup.faze.service.ZMGFaceService;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The launcher: the main screen with card, hand and settings entries. It starts the background
 * service and redraws the location bar whenever the bus list or the chosen bus changes.
 */
public class FaceMainActivity extends MainActivity {

    @Override
    public List<ActionMenuBean> getMenus() {
        List<ActionMenuBean> menus = new ArrayList<>();
        menus.add(new ActionMenuBean("刷卡", R.mipmap.icon_menu_card, 1));
        menus.add(new ActionMenuBean("手动打卡", R.mipmap.icon_menu_hand, 3));
        menus.add(new ActionMenuBean("设置", R.mipmap.icon_menu_setting, 4));
        return menus;
    }

    @Override
    public void initFaceData() {
        startService(new Intent(this, ZMGFaceService.class));
    }

    @Override
    protected void initData() {
        super.initData();
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainGetBusNewEvent(GetBusNewEvent event) {
        if (isFinishing()) {
            return;
        }
        initStartLocationLay();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
