// Stand-in for Expo's module runtime (expo-modules-core): the app context a module reads.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
