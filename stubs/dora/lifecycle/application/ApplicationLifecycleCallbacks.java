// Stand-in for the dora library's ApplicationLifecycleCallbacks.
package dora.lifecycle.application;

import android.app.Application;
import android.content.Context;

public interface ApplicationLifecycleCallbacks {
    void attachBaseContext(Context base);

    void onCreate(Application application);
}
