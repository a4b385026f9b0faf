// Stand-in for React Native's ReactApplicationContext (the host program is not rebuilt here):
// a ContextWrapper over the application that hands the JS side's event emitter to the modules.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    /** The host supplies the JS side's emitter, which receives every device event. */
    public ReactApplicationContext(Context base, DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter) {
        super(base);
        this.eventEmitter = eventEmitter;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(eventEmitter);
    }

    /** No activity hosts the modules here. */
    public Activity getCurrentActivity() {
        return null;
    }
}
