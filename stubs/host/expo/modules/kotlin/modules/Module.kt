// Stand-in for Expo's module runtime (expo-modules-core): a module and the DSL that defines its
// functions, with only the members the module calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>) -> Any?>)

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).let { ModuleDefinitionData(it.name, it.functions) }

class ModuleDefinitionBuilder(private val module: Module) {
  val appContext: AppContext get() = module.appContext
  var name = ""
  // Each function takes the JavaScript call's arguments; an async one gets its Promise last.
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  // Not generic, so that Kotlin picks it over the generic form below for a lambda with no parameters.
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P> Function(name: String, body: (P) -> Any?) {
    functions[name] = { args -> body(args[0] as P) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = { args -> body(args[0] as Promise) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P> AsyncFunction(name: String, body: (P, Promise) -> Unit) {
    functions[name] = { args -> body(args[0] as P, args[1] as Promise) }
  }
}
