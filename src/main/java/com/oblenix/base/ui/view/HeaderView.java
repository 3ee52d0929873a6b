/*
 * Builds a title bar by inflating a header layout into itself, with a back area and a title. The
 * XML attributes decide whether the back area is visible and set the initial title. Taps on the
 * back area go to an optional OnHeaderAction, and the title can be changed later through setTitle.
 * Child views are looked up only by the constructors that take an AttributeSet.
 */
package com.oblenix.base.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblenix.base.R;
import com.oblenix.base.inter.OnHeaderAction;

public class HeaderView extends RelativeLayout {

    private TextView headerTitle;
    private FrameLayout fl_back;
    /**
     * While this is null, back taps do nothing.
     */
    private OnHeaderAction onHeaderAction;

    public HeaderView setOnHeaderAction(OnHeaderAction onHeaderAction) {
        this.onHeaderAction = onHeaderAction;
        return HeaderView.this;
    }


    /**
     * Unlike setOnHeaderAction, this returns nothing, so it ends a call chain. A null argument is
     * shown as "null".
     */
    public void setTitle(String str) {
        headerTitle.setText("" + str);
    }


    public HeaderView(Context context) {
        super(context);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttrs(context, attrs);
    }

    public HeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getAttrs(context, attrs);
    }

    private void getAttrs(Context context, AttributeSet attrs) {
        inflate(context, R.layout.lay_common_heder, this);
        headerTitle = (TextView) findViewById(R.id.headerTitle);
        fl_back = (FrameLayout) findViewById(R.id.fl_back);

        // The lambda reads onHeaderAction at click time, so a handler attached after inflation
        // still receives taps.
        fl_back.setOnClickListener(view -> {
            if (onHeaderAction != null) {
                onHeaderAction.back();
            }
        });

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.header);
        // The back area is visible unless the XML sets showBack to false.
        boolean showBack = typedArray.getBoolean(R.styleable.header_showBack, true);
        String title = typedArray.getString(R.styleable.header_title);
        // The values have already been copied into locals, so recycling before applying them is
        // safe.
        typedArray.recycle();

        if (!showBack) {
            fl_back.setVisibility(GONE);
        }
        // A missing or empty title keeps the text from the inflated layout.
        if (!TextUtils.isEmpty(title)) {
            headerTitle.setText(title);
        }
    }

}
