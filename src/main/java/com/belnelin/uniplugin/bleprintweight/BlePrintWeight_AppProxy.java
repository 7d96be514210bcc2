/*
 * Host application-start hook whose onCreate performs no work for this plugin.
 */
package com.belnelin.uniplugin.bleprintweight;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class BlePrintWeight_AppProxy implements AppHookProxy {

    @Override
    public void onCreate(Application application) {
    }

}
