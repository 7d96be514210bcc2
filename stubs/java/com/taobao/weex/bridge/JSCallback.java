// Stand-in for uni-app's (Weex's) JavaScript callback, which the host hands to each module call.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
