/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint: no React Native runtime is loaded
 * here, so the new architecture's renderer (Fabric) is never switched on.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
