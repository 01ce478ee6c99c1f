// Stand-in for the host side of Expo's module runtime and React Native: it creates the modules that
// expo-module.config.json lists, gives each an app context on the Android application, and calls a
// function by the module's Name and the function's name, as the app's JavaScript does.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class ModuleHost(application: Context, config: File = File("expo-module.config.json")) {
  private val modules: Map<String, ModuleDefinitionData>

  init {
    val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
    modules = (0 until names.length()).map { i ->
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(application)
      module.definition()
    }.associateBy { it.name }
  }

  private fun function(module: String, name: String) =
    modules.getValue(module).functions[name] ?: throw NoSuchElementException("$module.$name")

  fun call(module: String, name: String, vararg args: Any?): Any? =
    function(module, name)(args.toList())

  fun callAsync(module: String, name: String, vararg args: Any?): JsPromise =
    JsPromise().also { function(module, name)(args.toList() + it) }
}

// The JavaScript side of a promise: holds what the module settled it with, and lets a caller wait.
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  fun await(seconds: Long = 10): JsPromise {
    check(settled.await(seconds, TimeUnit.SECONDS)) { "the promise was not settled" }
    return this
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}
