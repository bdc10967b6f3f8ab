// Stand-in for the Expo runtime's exceptions: only the one the module throws.
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : Exception("the React context is no longer available")
}
