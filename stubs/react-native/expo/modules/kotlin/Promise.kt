/*
 * Stand-in for Expo's Promise: the JavaScript promise an AsyncFunction settles. It keeps the first
 * settlement, so a caller reads the value, or the error code and message, once it is settled.
 */
package expo.modules.kotlin

class Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any?) = settle { this.value = value }

  fun reject(code: String, message: String?, cause: Throwable?) = settle {
    this.code = code
    this.message = message
  }

  private fun settle(block: () -> Unit) = synchronized(this) {
    if (!isSettled) {
      block()
      isSettled = true
    }
  }
}
