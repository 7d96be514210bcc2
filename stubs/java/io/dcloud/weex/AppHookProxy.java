// Stand-in for uni-app's application hook, which its Android runtime creates and calls at startup.
package io.dcloud.weex;

import android.app.Application;

public interface AppHookProxy {
    void onCreate(Application application);
}
