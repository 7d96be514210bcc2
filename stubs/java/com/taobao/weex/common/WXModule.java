// Stand-in for uni-app's (Weex's) module base class, which the host program hands in; not served by any registry.
package com.taobao.weex.common;

public class WXModule {
}
