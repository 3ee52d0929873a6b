/*
 * Lists the caller's buses plus an appended close entry, checks the row whose bus id matches the
 * stored preference, and on a tap decides whether the choice can be reported directly. The close
 * entry is reported at once. A bus with routes is reported only when at least one route passes
 * LocationManager.isInDate; otherwise a CarSelectNoticeDialog lists its routes and offers start
 * and stop buttons that report through onSelectUnInTime. A bus without routes only gets a notice.
 */
package com.oblenix.base.ui.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.R;
import com.oblenix.base.bean.BusCarBean;
import com.oblenix.base.bean.BusCarChildBean;
import com.oblenix.base.inter.OnMultiClickListener;
import com.oblenix.base.inter.OnSettingCarSelectBack;
import com.oblenix.base.inter.OnShareLocationAction;
import com.oblenix.base.manager.LocationManager;
import com.oblenix.base.ui.view.CustomListView;
import com.oblenix.base.utils.PrefsHelper;

import java.util.List;

public class CarSelectDialog extends Dialog {

    private CustomListView list_data;


    private OnSettingCarSelectBack onSettingCarSelectBack;

    public CarSelectDialog setOnSettingCarSelectBack(OnSettingCarSelectBack onSettingCarSelectBack) {
        this.onSettingCarSelectBack = onSettingCarSelectBack;
        return this;
    }

    private List<BusCarBean> carBeans;
    private int selectId;
    /**
     * As in the location dialog, the caller's own list gains an entry with busId -1 and isClose 1;
     * -1 is also the preference default, so with nothing stored that entry is the checked one.
     */
    public CarSelectDialog(Context context, List<BusCarBean> datas) {
        super(context, R.style.Dialog);

        BusCarBean carBean=new BusCarBean();
        carBean.setBusName("关闭校车定位功能");
        carBean.setLicencePlate("");
        carBean.setIsClose(1);
        carBean.setBusId(-1);
        datas.add(carBean);
        this.carBeans=datas;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_car_select);// 加载初始的布局
        setCanceledOnTouchOutside(true);
        list_data = findViewById(R.id.list_data);




    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }

    private void refreshView(){

        // Read on every show, so a selection stored between shows updates the check marks.
        selectId= PrefsHelper.getInstance().getValue("key_car_beans_id",-1);
        list_data.setAdapter(new MyAdapter());
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return carBeans.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Holders are reused through the view tag, so the text, icon and listener are all
            // bound again for each position.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(BaseApplication.getMainApp()).inflate(R.layout.list_car_select_item, null);

                holder.ll_parent =  convertView.findViewById(R.id.ll_parent);
                holder.tv_name = convertView.findViewById(R.id.tv_name);
                holder.iv_icon =  convertView.findViewById(R.id.iv_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BusCarBean bean=carBeans.get(position);

            holder.tv_name.setText(""+bean.getBusName()+" "+bean.getLicencePlate());
            if(bean.getBusId() ==selectId){
                holder.iv_icon.setImageResource(R.mipmap.check_ok);

            }else{
                holder.iv_icon.setImageResource(R.mipmap.check_def);

            }

            holder.ll_parent.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    // Entries with isClose 1 skip every route check.
                    if(bean.getIsClose()==1){
                        dismiss();
                        if(onSettingCarSelectBack!=null)onSettingCarSelectBack.onSelect(bean);
                    }else{
                        // At first, is records only whether the bus has any routes; a null or
                        // empty busPath leaves it false and leads to the no-route notice.
                        boolean is=false;
                        if(bean.getBusPath()!=null&&bean.getBusPath().size()>0){
                            is=true;
                        }
                        if(is){
                            // 是否有线路处于当前行驶时间内
                            for(BusCarChildBean bus:bean.getBusPath()){

                                // The loop stops at the first route that isInDate accepts, so is
                                // ends true if any route matches and false only when every route
                                // fails; e.g. with two routes where only the second is accepted,
                                // the pass gives false, then true, and stops.
                                if(LocationManager.getInstance().isInDate(bus.getStartTime(),bus.getEndTime())){
                                    is=true;
                                    break;
                                }else{
                                    is=false;
                                }
                            }

                            if(is){
                                dismiss();
                                if(onSettingCarSelectBack!=null)onSettingCarSelectBack.onSelect(bean);
                            }else{
                                // The notice lists this bus's routes; showShareBtn has to follow
                                // showDlg, because showDlg shows the notice and so binds the share
                                // views that showShareBtn uses.
                                CarSelectNoticeDialog dlg=new CarSelectNoticeDialog(getContext());
                                dlg.showDlg(false,false,bean);

                                dlg.showShareBtn(new OnShareLocationAction() {
                                    @Override
                                    public void start(BusCarBean bean) {
                                        // dismiss here resolves to this CarSelectDialog, because
                                        // the listener is an anonymous class of an interface type;
                                        // the notice dismisses itself before calling start or
                                        // stop, so both dialogs close.
                                        dismiss();
                                        // true for start and false for stop tell the callback
                                        // which button was pressed.
                                        if(onSettingCarSelectBack!=null)onSettingCarSelectBack.onSelectUnInTime(bean,true);
                                    }

                                    @Override
                                    public void stop(BusCarBean bean) {
                                        dismiss();

                                        if(onSettingCarSelectBack!=null)onSettingCarSelectBack.onSelectUnInTime(bean,false);
                                    }
                                });

                            }
                        }else{
                            // With no routes, the notice explains this and this dialog stays open,
                            // with no selection reported.
                            CarSelectNoticeDialog dlg=new CarSelectNoticeDialog(getContext());
                            dlg.showDlg(false,true,null);

                        }

                    }

                }
            });

            return convertView;
        }

        public final class ViewHolder {
            public LinearLayout ll_parent;
            public ImageView iv_icon;
            public TextView tv_name ;
        }
    }

}
