package com.soldevex.verse.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The package React Native's host calls to create Verse's native modules.
 */
class VersePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            AzureSpeechModule(reactContext),
            SparkChainModule(reactContext),
            AudioPlayerModule(reactContext)
        )
    }
}
