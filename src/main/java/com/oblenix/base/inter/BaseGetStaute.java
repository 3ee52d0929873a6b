/*
 * Abstract status source whose subclasses implement getStatus and report a LocalInfoStatus through
 * the supplied OnBack.
 */
package com.oblenix.base.inter;

import com.oblenix.base.bean.LocalInfoStatus;

public abstract class BaseGetStaute {
    public abstract void getStatus(OnBack onBack);

    public interface OnBack{
        void callBack(LocalInfoStatus localInfoStatus);
    }
}
