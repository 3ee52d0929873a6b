/*
 * Lists the caller's buses plus one appended close entry, and marks as checked the row whose bus
 * id matches the id stored in preferences. The constructor appends the close entry, onCreate binds
 * the list, and each show() reads the stored id again and sets a MyChildAdapter. Tapping a row
 * dismisses the dialog and passes the tapped bean to OnSettingCarSelectBack. Every entry, the
 * close entry included, is reported straight away, with no route or time checks.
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
import com.oblenix.base.inter.OnMultiClickListener;
import com.oblenix.base.inter.OnSettingCarSelectBack;
import com.oblenix.base.ui.view.CustomListView;
import com.oblenix.base.utils.PrefsHelper;

import java.util.List;

public class CarMainLocationSelectDialog extends Dialog {

    private CustomListView list_data;


    private OnSettingCarSelectBack onSettingCarSelectBack;

    public CarMainLocationSelectDialog setOnSettingCarSelectBack(OnSettingCarSelectBack onSettingCarSelectBack) {
        this.onSettingCarSelectBack = onSettingCarSelectBack;
        return this;
    }

    private List<BusCarBean> carBeans;
    /**
     * Loaded from the key_car_beans_id preference in refreshView rather than passed in, so the
     * check follows whatever was stored last.
     */
    private int selectId;
    /**
     * The close entry is added to the caller's own list, so the caller sees it too, and passing
     * the same list to a second dialog adds it twice. Its busId of -1 is the same as the
     * preference default, and isClose is set to 1 only for this entry.
     */
    public CarMainLocationSelectDialog(Context context, List<BusCarBean> datas) {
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
        setContentView(R.layout.dlg_car_select_start_location);// 加载初始的布局
        setCanceledOnTouchOutside(true);
        list_data = findViewById(R.id.list_data);




    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }

    private void refreshView(){

        // Re-read on every show. With nothing stored, the default -1 equals the appended entry's
        // busId, so that entry shows as checked. Each bus and the appended entry get one row.
        selectId= PrefsHelper.getInstance().getValue("key_car_beans_id",-1);
        list_data.setAdapter(new MyChildAdapter());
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
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(BaseApplication.getMainApp()).inflate(R.layout.list_car_select_item_start_location, null);

                holder.tv_name =  convertView.findViewById(R.id.tv_name);
                holder.list_data =  convertView.findViewById(R.id.list_data);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BusCarBean bean=carBeans.get(position);
            holder.tv_name.setText(""+bean.getBusName()+" "+bean.getLicencePlate());

            holder.list_data.setAdapter(new MyChildAdapter());

            return convertView;
        }

        public final class ViewHolder {
            public TextView tv_name ;
            public CustomListView list_data;
        }
    }


    /**
     * The adapter refreshView installs: one row per entry of carBeans, close entry included,
     * showing name, plate and a check icon.
     */
    public class MyChildAdapter extends BaseAdapter {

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
            // Recycled rows keep their holder in the view tag, so the icon and the listener are
            // reset every time; otherwise a reused row could show the previous row's check or
            // report its bean.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(BaseApplication.getMainApp()).inflate(R.layout.list_car_select_item_start_location, null);

                holder.ll_parent =  convertView.findViewById(R.id.ll_parent);
                holder.tv_name = convertView.findViewById(R.id.tv_name);

                holder.iv_icon =  convertView.findViewById(R.id.iv_icon);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BusCarBean bean=carBeans.get(position);

            // The close entry has an empty plate, so its text is the name followed by a trailing
            // space.
            holder.tv_name.setText(""+bean.getBusName()+" "+bean.getLicencePlate());
            // Example: a stored id of 7 checks the bus with busId 7; with nothing stored, -1
            // checks the close entry.
            if(bean.getBusId() ==selectId){
                holder.iv_icon.setImageResource(R.mipmap.check_ok);

            }else{
                holder.iv_icon.setImageResource(R.mipmap.check_def);

            }

            // The listener captures this position's bean, and dismiss runs before the callback, so
            // the dialog is already closing when the callback runs.
            holder.ll_parent.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    dismiss();
                    if(onSettingCarSelectBack!=null)onSettingCarSelectBack.onSelect(bean);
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
