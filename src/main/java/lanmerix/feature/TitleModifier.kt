/*
 * Wraps a native Swift peer handle as a view modifier that syncs no environment or state:
 * evaluation takes the default ViewModifier path and the body comes from the peer. The handle
 * lives in Swift_peer until finalize releases it and resets it to swiftObjectNil, and equality and
 * hashing compare only that handle.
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
import skip.ui.Renderable
import skip.ui.View
import skip.ui.ViewModifier

class TitleModifier: ViewModifier, SwiftPeerBridged, SwiftProjecting {
    var Swift_peer: Long = swiftObjectNil
    @Composable
    override fun Evaluate(content: View, context: ComposeContext, options: Int): List<Renderable> = super<ViewModifier>.Evaluate(content, context, options)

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
        // Equal to any bridged object with the same handle, whatever its class.
        return Swift_peer == other.Swift_peer()
    }
    override fun hashCode(): Int = Swift_peer.hashCode()

    /**
     * A null view from the peer composes nothing and yields ComposeResult.ok.
     */
    override fun body(content: View): View = ComposeBuilder { composectx: ComposeContext ->
        Swift_composableBody(Swift_peer, content)?.Compose(composectx) ?: ComposeResult.ok
    }

    override fun Swift_projection(options: Int): () -> Any = Swift_projectionImpl(options)

    private external fun Swift_composableBody(peer: Long, content: View): View?

    private external fun Swift_projectionImpl(options: Int): () -> Any

    private external fun Swift_release(peer: Long)
}
