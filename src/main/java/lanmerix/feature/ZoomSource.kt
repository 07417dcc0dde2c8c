/*
 * Bridges a native Swift peer into a view modifier that, on each evaluation, pushes the namespace
 * environment value into the peer before the default ViewModifier evaluation runs, and takes its
 * body from the peer. The handle in Swift_peer is released and reset to swiftObjectNil by
 * finalize, and equality and hashing use only that handle.
 */
package lanmerix.feature

import androidx.compose.runtime.Composable
import skip.bridge.SwiftPeerBridged
import skip.bridge.SwiftPeerMarker
import skip.bridge.swiftObjectNil
import skip.lib.SwiftProjecting
import skip.ui.ComposeBuilder
import skip.ui.ComposeContext
import skip.ui.ComposeResult
import skip.ui.EnvironmentSupport
import skip.ui.EnvironmentValues
import skip.ui.Renderable
import skip.ui.View
import skip.ui.ViewModifier

class ZoomSource: ViewModifier, SwiftPeerBridged, SwiftProjecting {
    var Swift_peer: Long = swiftObjectNil

    constructor(Swift_peer: Long, marker: SwiftPeerMarker?) {
        this.Swift_peer = Swift_peer
    }

    fun finalize() {
        Swift_release(Swift_peer)
        Swift_peer = swiftObjectNil
    }

    override fun Swift_peer(): Long = Swift_peer

    override fun equals(other: Any?): Boolean {
        if (other !is SwiftPeerBridged) return false
        return Swift_peer == other.Swift_peer()
    }
    override fun hashCode(): Int = Swift_peer.hashCode()

    @Composable
    override fun Evaluate(content: View, context: ComposeContext, options: Int): List<Renderable> {
        // Push the current namespace environment value into the Swift peer before evaluating.
        val envkeynamespace = 
        Swift_initEnvironment_namespace(Swift_peer)
        // The peer supplies the key string, and the shared environment's bridged value for that
        // key is synced back, so the peer holds the namespace current at this composition.
        EnvironmentValues.shared.bridged(envkeynamespace).let { Swift_syncEnvironment_namespace(Swift_peer, it) }
        return super<ViewModifier>.Evaluate(content, context, options)
    }

    /**
     * When the peer returns no view, nothing is composed and ComposeResult.ok is returned.
     */
    override fun body(content: View): View = ComposeBuilder { composectx: ComposeContext ->
        Swift_composableBody(Swift_peer, content)?.Compose(composectx) ?: ComposeResult.ok
    }

    override fun Swift_projection(options: Int): () -> Any = Swift_projectionImpl(options)

    private external fun Swift_composableBody(peer: Long, content: View): View?

    private external fun Swift_initEnvironment_namespace(peer: Long): String

    private external fun Swift_projectionImpl(options: Int): () -> Any

    private external fun Swift_release(peer: Long)

    private external fun Swift_syncEnvironment_namespace(peer: Long, support: EnvironmentSupport)
}
