/*
 * Shows one row per CarLineBean and marks as checked the row whose path id equals the id given to
 * the constructor. The list and the selected id are kept from the constructor, and each show()
 * builds a fresh adapter over them. Tapping a row dismisses the dialog and hands that bean to
 * OnCarSelectBack if one is set. The adapter needs onCreate to have bound list_data, which show()
 * ensures by calling super.show() before refreshView.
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
import com.oblenix.base.bean.CarLineBean;
import com.oblenix.base.inter.OnCarSelectBack;
import com.oblenix.base.inter.OnMultiClickListener;
import com.oblenix.base.ui.view.CustomListView;
import com.oblenix.base.utils.TimeUtils;

import java.util.List;

public class CarLineSelectDialog extends Dialog {

    private CustomListView list_data;


    private OnCarSelectBack onCarSelectBack;

    public CarLineSelectDialog setOnCarSelectBack(OnCarSelectBack onCarSelectBack) {
        this.onCarSelectBack = onCarSelectBack;
        return this;
    }

    private List<CarLineBean> carLineBeans;
    /**
     * Compared with each bean's getPathId() to choose the check icon; this class never changes it
     * after construction, so a tap does not move the check within this dialog.
     */
    private int selectId;
    public CarLineSelectDialog(Context context, List<CarLineBean> datas,int selectId) {
        super(context, R.style.Dialog);
        this.carLineBeans=datas;
        this.selectId=selectId;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_car_line_select);// 加载初始的布局
        setCanceledOnTouchOutside(true);
        list_data = findViewById(R.id.list_data);
    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }

    private void refreshView(){
        // A new adapter on each show makes the rows read carLineBeans and selectId again, so
        // changes the caller makes to that list before showing again appear.
        list_data.setAdapter(new MyAdapter());
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return carLineBeans.size();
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
                convertView = LayoutInflater.from(BaseApplication.getMainApp()).inflate(R.layout.list_car_line_select_item, null);

                holder.ll_parent =  convertView.findViewById(R.id.ll_parent);
                holder.iv_status =  convertView.findViewById(R.id.iv_status);
                holder.tv_name = convertView.findViewById(R.id.tv_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled through the ViewHolder kept in the view tag, so every part of the
            // row is set again here, including the click listener, which captures this position's
            // bean.
            CarLineBean bean=carLineBeans.get(position);

            holder.tv_name.setText(""+bean.getPathName()+" "+ TimeUtils.getHHMMHandTime(bean.getStartTime())+
                    "-"+TimeUtils.getHHMMHandTime(bean.getEndTime()));

            // A row gets check_ok only when its path id matches; with no match every row shows
            // check_def.
            holder.iv_status.setImageResource(selectId==bean.getPathId()?R.mipmap.check_ok:R.mipmap.check_def);

            holder.ll_parent.setOnClickListener(new OnMultiClickListener() {
                @Override
                public void onMultiClick(View v) {
                    dismiss();
                    if(onCarSelectBack!=null)onCarSelectBack.onSelect(bean);
                }
            });

            return convertView;
        }

        public final class ViewHolder {
            public LinearLayout ll_parent;
            public ImageView iv_status;
            public TextView tv_name ;
        }
    }

}
