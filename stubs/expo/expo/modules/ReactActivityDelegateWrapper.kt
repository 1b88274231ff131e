// Stand-in for Expo's ReactActivityDelegateWrapper, which is not served as a JVM package. It hooks
// no Expo modules: it only forwards the activity's calls to the delegate it wraps.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.modules.core.PermissionListener

/**
 * Passes the wrapped delegate's mainComponentName to the base constructor and forwards each
 * overridden call, including the host, instance manager and context getters, unchanged to that
 * delegate; isNewArchitectureEnabled is ignored, and no Expo lifecycle listeners run around the
 * forwarded calls, unlike Expo's wrapper.
 */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  override fun getReactHost() = delegate.reactHost
  override fun getReactInstanceManager() = delegate.reactInstanceManager
  override fun getCurrentReactContext() = delegate.currentReactContext
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
  override fun onResume() = delegate.onResume()
  override fun onPause() = delegate.onPause()
  override fun onUserLeaveHint() = delegate.onUserLeaveHint()
  override fun onDestroy() = delegate.onDestroy()
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)
  override fun onKeyDown(keyCode: Int, event: KeyEvent) = delegate.onKeyDown(keyCode, event)
  override fun onKeyUp(keyCode: Int, event: KeyEvent) = delegate.onKeyUp(keyCode, event)
  override fun onKeyLongPress(keyCode: Int, event: KeyEvent) = delegate.onKeyLongPress(keyCode, event)
  override fun onBackPressed() = delegate.onBackPressed()
  override fun onNewIntent(intent: Intent?) = delegate.onNewIntent(intent)
  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)
  override fun onConfigurationChanged(newConfig: Configuration) = delegate.onConfigurationChanged(newConfig)
  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) =
      delegate.requestPermissions(permissions, requestCode, listener)
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
      delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
