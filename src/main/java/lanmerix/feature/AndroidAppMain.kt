package lanmerix.feature

import android.app.Application
import skip.foundation.ProcessInfo

// The app entry point variants for native platforms
// SKIP @bridge
open class AndroidAppMain : Application() {

    override fun onCreate() {
        super.onCreate()
        logger.info("starting app")
        // The process context is handed over before image loading and the delegate start.
        ProcessInfo.launch(applicationContext)
        configureImageLoading()
        ReliquaryAppDelegate.shared.onInit()
    }

    companion object
}
