// Stand-in for the Expo runtime's module definition: it keeps each function under its name so
// that a caller can invoke it as the runtime does, with JS values (numbers as Double) and, for an
// AsyncFunction, a Promise.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

@Suppress("FunctionName")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name: String? = null
    private set
  val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  val functions = mutableMapOf<String, () -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  // A body without a Promise resolves with what it returns.
  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = { _, promise -> promise.resolve(body()) }
  }

  // The Promise alone. Its type is a reified parameter so that Kotlin does not find a body without
  // parameters, as above, ambiguous with this form.
  inline fun <reified P : Promise> AsyncFunction(name: String, noinline body: (P) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise as P) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
    // Arguments are cast, not converted, unlike the Expo runtime, which converts each JS value to
    // the declared parameter type.
    asyncFunctions[name] = { args, promise -> body(args[0] as P0, args[1] as P1, args[2] as P2, promise) }
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = body
  }

  // As the runtime does: an exception thrown by the body rejects the promise.
  fun callAsync(name: String, args: List<Any?>, promise: Promise) {
    try {
      asyncFunctions.getValue(name)(args, promise)
    } catch (e: Exception) {
      promise.reject(e.javaClass.simpleName, e.message, e)
    }
  }

  fun call(name: String): Any? = functions.getValue(name)()
}
