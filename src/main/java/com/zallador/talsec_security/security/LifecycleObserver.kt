package com.zallador.talsec_security.security

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Tells [listener] when the app's process comes to the foreground (started) and goes to the
 * background (stopped).
 */
class LifecycleObserver(private val listener: AppStateListener) : DefaultLifecycleObserver {

    interface AppStateListener {
        fun onAppForeground()

        fun onAppBackground()
    }

    override fun onStart(owner: LifecycleOwner) {
        listener.onAppForeground()
    }

    override fun onStop(owner: LifecycleOwner) {
        listener.onAppBackground()
    }
}
