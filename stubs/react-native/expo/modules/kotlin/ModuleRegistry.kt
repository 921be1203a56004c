/*
 * Stand-in for the Expo host that loads native modules: as autolinking does, it reads the module
 * classes from expo-module.config.json, gives each one an AppContext whose React context is the
 * application, and lets a caller invoke a module function by name as JavaScript would.
 */
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class ModuleRegistry(context: Context) {
  val appContext = AppContext(context.applicationContext)

  /** Module definitions by their JavaScript name, in the order the config lists them. */
  val modules: Map<String, ModuleDefinition>

  init {
    val config = javaClass.classLoader!!.getResource(CONFIG)?.readText()
      ?: throw IllegalStateException("$CONFIG is not on the class path")
    val classes = JSONObject(config).getJSONObject("android").getJSONArray("modules")
    modules = (0 until classes.length()).associate { i ->
      val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      definition.name to definition
    }
  }

  /** A Function's value, or an AsyncFunction's Promise. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    (modules[module] ?: throw NoSuchElementException("no module $module")).call(function, args.toList())

  companion object {
    const val CONFIG = "expo-module.config.json"
  }
}
