// Stand-in for the StateView library, written for this project: a plain stand-in, an empty View.
package com.github.nukc.stateview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class StateView extends View {
    public StateView(Context context) {
        super(context);
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
