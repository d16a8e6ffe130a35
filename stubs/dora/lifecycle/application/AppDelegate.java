// Stand-in for the dora library's AppDelegate: on attach it sets up dora's utilities with the
// application's context. dora hands onCreate on to the callbacks of the config modules that the
// manifest names; this app names none.
package dora.lifecycle.application;

import android.app.Application;
import android.content.Context;

import dora.util.ToastUtils;

public class AppDelegate implements ApplicationLifecycleCallbacks {
    public AppDelegate(Context context) {
    }

    @Override
    public void attachBaseContext(Context base) {
        ToastUtils.init(base);
    }

    @Override
    public void onCreate(Application application) {
    }
}
