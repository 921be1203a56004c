/*
 * Stand-in for Expo's Module: a native module gets its AppContext when loaded and describes the
 * functions it offers to JavaScript in definition().
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}
