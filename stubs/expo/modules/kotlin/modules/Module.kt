// Stand-in for the Expo runtime's Module: the runtime creates the module, hands it its
// AppContext and reads its definition to call the functions by name.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}
