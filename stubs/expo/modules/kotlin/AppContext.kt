// Stand-in for the Expo runtime's AppContext: it hands the module the app's React context, which
// is null once that context is gone.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
