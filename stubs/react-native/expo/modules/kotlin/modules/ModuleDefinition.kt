/*
 * Stand-in for Expo's module definition DSL: Name, Function and AsyncFunction with up to three
 * typed arguments, an AsyncFunction's Promise argument standing last. Each function is kept with a
 * call that takes JS-like arguments (String, Boolean, Double, List, Map, null), checks them against
 * the declared types and runs the body. A Function returns its value; an AsyncFunction returns its
 * Promise, settled by the body, or resolved with what the body returns when it takes no Promise,
 * or rejected with what it throws. The typed forms are member extensions, so that a lambda without
 * parameters resolves to the member form that takes none.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name: String = ""
    private set

  @PublishedApi
  internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  /** Runs the named function as JavaScript would call it. */
  fun call(function: String, args: List<Any?>): Any? =
    (functions[function] ?: throw NoSuchElementException("$name has no function $function"))(args)

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { args -> arity(name, args, 0); body() }
  }

  inline fun <reified P0, R> ModuleDefinition.Function(name: String, noinline body: (P0) -> R) {
    functions[name] = { args -> arity(name, args, 1); body(arg(args, 0)) }
  }

  inline fun <reified P0, reified P1, R> ModuleDefinition.Function(name: String, noinline body: (P0, P1) -> R) {
    functions[name] = { args -> arity(name, args, 2); body(arg(args, 0), arg(args, 1)) }
  }

  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinition.Function(name: String, noinline body: (P0, P1, P2) -> R) {
    functions[name] = { args -> arity(name, args, 3); body(arg(args, 0), arg(args, 1), arg(args, 2)) }
  }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    functions[name] = { args -> settle(Promise()) { arity(name, args, 0); body() } }
  }

  inline fun <reified P0, R> ModuleDefinition.AsyncFunction(name: String, noinline body: (P0) -> R) {
    functions[name] = { args ->
      val promise = Promise()
      val takesPromise = P0::class == Promise::class
      settle(promise, takesPromise) {
        arity(name, args, if (takesPromise) 0 else 1)
        body(arg(args, 0, promise))
      }
    }
  }

  inline fun <reified P0, reified P1, R> ModuleDefinition.AsyncFunction(name: String, noinline body: (P0, P1) -> R) {
    functions[name] = { args ->
      val promise = Promise()
      val takesPromise = P1::class == Promise::class
      settle(promise, takesPromise) {
        arity(name, args, if (takesPromise) 1 else 2)
        body(arg(args, 0), arg(args, 1, promise))
      }
    }
  }

  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinition.AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) {
    functions[name] = { args ->
      val promise = Promise()
      val takesPromise = P2::class == Promise::class
      settle(promise, takesPromise) {
        arity(name, args, if (takesPromise) 2 else 3)
        body(arg(args, 0), arg(args, 1), arg(args, 2, promise))
      }
    }
  }

  @PublishedApi
  internal fun arity(function: String, args: List<Any?>, expected: Int) {
    require(args.size == expected) { "$name.$function takes $expected arguments, got ${args.size}" }
  }

  /** Runs [body] for [promise]: its value resolves it unless the body settles it itself. */
  @PublishedApi
  internal fun settle(promise: Promise, takesPromise: Boolean = false, body: () -> Any?): Promise {
    try {
      val value = body()
      if (!takesPromise) promise.resolve(value)
    } catch (e: Exception) {
      promise.reject(e.javaClass.simpleName, e.message, e)
    }
    return promise
  }

  /** The argument at [index] as type [T]; a Promise parameter gets [promise]. */
  @PublishedApi
  internal inline fun <reified T> arg(args: List<Any?>, index: Int, promise: Promise? = null): T {
    if (T::class == Promise::class) return promise as T
    val value = args[index]
    if (value == null) {
      if (null is T) return null as T
      throw IllegalArgumentException("$name: argument ${index + 1} may not be null")
    }
    require(value is T) { "$name: argument ${index + 1} is ${value.javaClass.simpleName}, not ${T::class.simpleName}" }
    return value
  }
}
