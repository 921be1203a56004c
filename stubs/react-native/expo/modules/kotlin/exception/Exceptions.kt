/*
 * Stand-in for Expo's exceptions: the one the modules throw when the React context is gone.
 */
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")
}
