/*
 * Lazily builds one instance per subclass on first access of instance.
 */
package app.lorveza.android

abstract class Singleton<T> {
	private val mInstance: T by lazy { createInstance() }

	protected abstract fun createInstance(): T

	val instance: T
		get() = mInstance
}
