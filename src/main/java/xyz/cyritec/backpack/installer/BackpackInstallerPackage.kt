/*
 * Hands React Native the installer native module as its only module, with no views.
 */
package xyz.cyritec.backpack.installer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registers [BackpackInstallerModule] with React Native; list it in the app's packages. */
class BackpackInstallerPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(BackpackInstallerModule(reactContext))

  /**
   * The module draws no UI, so no view managers are registered.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
