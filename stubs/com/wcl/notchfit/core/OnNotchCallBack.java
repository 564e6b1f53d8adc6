// Stand-in for the NotchFit library (com.wcl.notchfit): the callback NotchFit.fit answers.
package com.wcl.notchfit.core;

import com.wcl.notchfit.args.NotchProperty;

public interface OnNotchCallBack {
    void onNotchReady(NotchProperty property);
}
