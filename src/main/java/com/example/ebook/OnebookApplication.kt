/*
 * Application subclass that stores itself in a static field at construction, so
 * applicationContext() works anywhere afterwards, and starts Hawk storage in onCreate.
 */
package com.example.ebook

import android.app.Application
import android.content.Context

import com.orhanobut.hawk.Hawk

class OnebookApplication : Application() {
    private var mInstance: OnebookApplication? = null

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        mInstance = this
        initHawk()
    }

    private fun initHawk() {
        Hawk.init(mInstance).build()

    }

    companion object {
        private var instance: OnebookApplication? = null

        /**
         * Throws if called before the application object has been constructed.
         */
        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }

}
