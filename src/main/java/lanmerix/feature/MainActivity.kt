/*
 * Hosts the Android entry activity: on creation it launches the Skip UI application, enables
 * edge-to-edge drawing, installs the root Compose content and then notifies the shared
 * ReliquaryAppDelegate. Resume, pause, stop, destroy and low-memory callbacks are forwarded to
 * that delegate after the superclass call, while start, restart, state restore and permission
 * results are only logged.
 */
package lanmerix.feature

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import skip.ui.UIApplication

open class MainActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.info("starting activity")
        // UIApplication is launched with this activity before any content is set, so the Compose
        // tree below is created after it.
        UIApplication.launch(this)

        enableEdgeToEdge()
        setContent(content = `ComposableSingletons$MainKt`.rootContent)
        // Runs only after setContent, so the delegate's launch hook is reached with the root
        // content already installed.
        ReliquaryAppDelegate.shared.onLaunch()
    }

    override fun onStart() {
        logger.info("onStart")
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        ReliquaryAppDelegate.shared.onResume()
    }

    override fun onPause() {
        super.onPause()
        ReliquaryAppDelegate.shared.onPause()
    }

    override fun onStop() {
        super.onStop()
        ReliquaryAppDelegate.shared.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        ReliquaryAppDelegate.shared.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        ReliquaryAppDelegate.shared.onLowMemory()
    }

    override fun onRestart() {
        logger.info("onRestart")
        super.onRestart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(bundle: Bundle) {
        logger.info("onRestoreInstanceState")
        super.onRestoreInstanceState(bundle)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        logger.info("onRequestPermissionsResult: $requestCode")
    }

    companion object {
    }
}
