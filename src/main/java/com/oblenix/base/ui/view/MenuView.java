/*
 * Builds a menu entry, an icon plus a caption, inflated from a layout into itself. The caption and
 * icon come either from the menuZmg XML attributes or, later, from init. Values left unset in XML
 * keep whatever the inflated layout defines.
 */
package com.oblenix.base.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblenix.base.R;

public class MenuView extends RelativeLayout {

    private ImageView iv_menu;
    private TextView tv_menu_title;

    public MenuView(Context context) {
        super(context);
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(context, attrs);
    }

    public MenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttrs(context, attrs);
    }

    private void getAttrs(Context context, AttributeSet attrs) {
        inflate(context, R.layout.lay_common_menu, this);
        iv_menu = (ImageView) findViewById(R.id.iv_menu);
        tv_menu_title = (TextView) findViewById(R.id.tv_menu_title);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.menuZmg);
        String title = typedArray.getString(R.styleable.menuZmg_MenuTitle);
        // -1 is the fallback when the attribute is absent, and the check below uses it to keep the
        // layout's own icon.
        int iconRes = typedArray.getResourceId(R.styleable.menuZmg_MenuIcon, -1);
        typedArray.recycle();

        if (!TextUtils.isEmpty(title)) {
            tv_menu_title.setText(title);
        }
        if (iconRes != -1) {
            iv_menu.setImageResource(iconRes);
        }
    }

    /**
     * Unlike the XML path, this always replaces both the icon and the caption, so res must be a
     * valid drawable resource ID.
     */
    public void init(String str, int res) {
        iv_menu.setImageResource(res);
        tv_menu_title.setText(str);
    }

}
