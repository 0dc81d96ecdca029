/*
 * Records the running Application so the companion's lazy instance returns it; access before
 * onCreate throws.
 */
package app.lorveza.android

import android.app.Application

class MainApplication : Application() {

	override fun onCreate() {
		super.onCreate()

		mInstance = this
	}

	companion object : Singleton<MainApplication>() {
		private lateinit var mInstance: MainApplication

		override fun createInstance(): MainApplication {
			return mInstance
		}
	}
}
