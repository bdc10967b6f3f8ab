// Stand-in for the Expo runtime's Promise (expo-modules-core is not on Maven Central): the
// runtime hands one to each AsyncFunction call and settles the JS promise with it.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
