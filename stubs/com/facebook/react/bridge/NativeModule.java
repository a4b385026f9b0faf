// Stand-in for React Native's NativeModule: what the host knows of a module.
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name JS calls the module by. */
    String getName();

    /** Called by the host when the JS instance goes away. */
    void onCatalystInstanceDestroy();
}
