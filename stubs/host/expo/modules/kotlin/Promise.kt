// Stand-in for Expo's module runtime (expo-modules-core), which can't be built here: the promise an
// AsyncFunction settles, with only the members the module calls.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
