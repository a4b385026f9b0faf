// Stand-in for React Native's DeviceEventManagerModule: holds the JS side's event emitter type.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** The JS side's emitter; the host that creates the ReactApplicationContext supplies it. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
