/*
 * Wraps a native Swift object by its handle so Kotlin code can drive it. Each lifecycle method
 * passes the stored handle to a matching external function. The shared instance is fetched from
 * native code, and finalization releases the handle. Equality and hashing use only the handle.
 */
package lanmerix.feature

import skip.bridge.SwiftPeerBridged
import skip.bridge.SwiftPeerMarker
import skip.bridge.swiftObjectNil
import skip.lib.SwiftProjecting

/**
 * Android app delegate backed by a Swift peer.
 * MainActivity forwards its lifecycle callbacks here; each one calls into native code.
 */
class ReliquaryAppDelegate: SwiftPeerBridged, SwiftProjecting {
    /**
     * Holds the native handle, which is set to swiftObjectNil once finalize has released it.
     */
    var Swift_peer: Long = swiftObjectNil

    constructor(Swift_peer: Long, marker: SwiftPeerMarker?) {
        this.Swift_peer = Swift_peer
    }

    /**
     * After this, any lifecycle method would pass swiftObjectNil to native code.
     */
    fun finalize() {
        Swift_release(Swift_peer)
        Swift_peer = swiftObjectNil
    }

    override fun Swift_peer(): Long = Swift_peer

    override fun equals(other: Any?): Boolean {
        if (other !is SwiftPeerBridged) {
            return false
        }
        // Two wrappers are equal when they hold the same handle, even as different Kotlin objects,
        // and hashCode follows the same rule.
        return Swift_peer == other.Swift_peer()
    }

    override fun hashCode(): Int = Swift_peer.hashCode()

    fun onInit() {
        Swift_onInit_0(Swift_peer)
    }

    fun onLaunch() {
        Swift_onLaunch_1(Swift_peer)
    }

    fun onResume() {
        Swift_onResume_2(Swift_peer)
    }

    fun onPause() {
        Swift_onPause_3(Swift_peer)
    }

    fun onStop() {
        Swift_onStop_4(Swift_peer)
    }

    fun onDestroy() {
        Swift_onDestroy_5(Swift_peer)
    }

    fun onLowMemory() {
        Swift_onLowMemory_6(Swift_peer)
    }

    override fun Swift_projection(options: Int): () -> Any = Swift_projectionImpl(options)

    private external fun Swift_onDestroy_5(Swift_peer: Long)

    private external fun Swift_onInit_0(Swift_peer: Long)

    private external fun Swift_onLaunch_1(Swift_peer: Long)

    private external fun Swift_onLowMemory_6(Swift_peer: Long)

    private external fun Swift_onPause_3(Swift_peer: Long)

    private external fun Swift_onResume_2(Swift_peer: Long)

    private external fun Swift_onStop_4(Swift_peer: Long)

    private external fun Swift_projectionImpl(options: Int): () -> Any

    private external fun Swift_release(Swift_peer: Long)

    companion object {
        // Nothing is cached on the Kotlin side, so each read calls into native code for the
        // wrapper.
        val shared: ReliquaryAppDelegate
            get() = Swift_Companion_shared()

        private external fun Swift_Companion_shared(): ReliquaryAppDelegate
    }
}
