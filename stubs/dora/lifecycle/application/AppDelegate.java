// Stand-in for the dora library's AppDelegate: on attach it sets up dora's utilities with the
// application's context.
package dora.lifecycle.application;

import android.content.Context;

import dora.util.ToastUtils;

public class AppDelegate implements ApplicationLifecycleCallbacks {
    public AppDelegate(Context context) {
    }

    @Override
    public void attachBaseContext(Context base) {
        ToastUtils.init(base);
    }
}
