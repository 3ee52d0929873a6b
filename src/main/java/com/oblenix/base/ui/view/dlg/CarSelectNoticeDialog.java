/*
 * Explains why a bus cannot be selected, in one of three modes chosen by showDlg: no buses, no
 * routes, or routes outside their running time; only the last mode lists the bus's routes.
 * showShareBtn can then swap the single OK button for start and stop buttons, which dismiss the
 * dialog and pass the stored bean to an OnShareLocationAction. Views are bound in onCreate, so
 * showDlg shows the dialog before touching them, and showShareBtn must come after showDlg.
 */
package com.oblenix.base.ui.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.R;
import com.oblenix.base.bean.BusCarBean;
import com.oblenix.base.bean.BusCarChildBean;
import com.oblenix.base.inter.OnMultiClickListener;
import com.oblenix.base.inter.OnShareLocationAction;
import com.oblenix.base.ui.view.CustomListView;

public class CarSelectNoticeDialog extends Dialog {

    private CustomListView list_data;
    private TextView tv_ok;
    private TextView tv_time;



    private LinearLayout ll_share_location;
    private TextView tv_start;
    private TextView tv_stop;


    public CarSelectNoticeDialog(Context context) {
        super(context, R.style.Dialog);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_car_select_notice);// 加载初始的布局
        setCanceledOnTouchOutside(true);
        list_data = findViewById(R.id.list_data);
        tv_ok = findViewById(R.id.tv_ok);
        tv_time = findViewById(R.id.tv_time);


        ll_share_location = findViewById(R.id.ll_share_location);
        tv_start = findViewById(R.id.tv_start);
        tv_stop = findViewById(R.id.tv_stop);

        tv_ok.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                dismiss();
            }
        });


    }

    /**
     * Set only in the third mode of showDlg; in the other modes it stays null, and the start and
     * stop buttons then pass null.
     */
    private BusCarBean carBean;



    /**
     * isCarEmpty wins over isLineEmpty; carBean is read only when both are false, so it may be
     * null otherwise.
     */
    public void showDlg(boolean isCarEmpty,boolean isLineEmpty,BusCarBean carBean){
        show();
        if(isCarEmpty){
            tv_time.setText("未添加校车，请联系管理员\n添加及校车和线路");
        }else if(isLineEmpty){
            tv_time.setText("未添加线路，请联系管理员\n添加及校车和线路");
        }else{
            // The list is made visible only in this mode; its adapter reads carBean, so the field
            // is set before refreshView.
            list_data.setVisibility(View.VISIBLE);
            tv_time.setText("当前时间未到"+carBean.getBusName()+"行驶时间无法定位");
            this.carBean=carBean;
            refreshView();

        }
    }

    /**
     * Returns this for chaining and needs views bound by an earlier show; with tv_ok hidden, the
     * dialog is left through start, stop or a touch outside.
     */
    public CarSelectNoticeDialog showShareBtn(OnShareLocationAction onShareLocationAction){
        ll_share_location.setVisibility(View.VISIBLE);
        tv_ok.setVisibility(View.GONE);

        tv_start.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                dismiss();
                onShareLocationAction.start(carBean);
            }
        });
        tv_stop.setOnClickListener(new OnMultiClickListener() {
            @Override
            public void onMultiClick(View view) {
                dismiss();
                onShareLocationAction.stop(carBean);
            }
        });

        return this;

    }

    private void refreshView(){
        list_data.setAdapter(new MyAdapter());
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One row per route of carBean; the adapter is installed only after showDlg has
            // assigned carBean.
            return carBean.getBusPath().size();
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
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(BaseApplication.getMainApp()).inflate(R.layout.list_car_select_item_notice, null);

                holder.tv_name =  convertView.findViewById(R.id.tv_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BusCarChildBean bean=carBean.getBusPath().get(position);

            // Start and end times are shown as stored, whereas the line dialog formats them
            // through TimeUtils.
            holder.tv_name.setText(""+bean.getPathName()+" "+bean.getStartTime()+"-"+bean.getEndTime());

            return convertView;
        }

        public final class ViewHolder {
            public TextView tv_name ;
        }
    }

}
