package lanmerix.feature

import skip.bridge.swiftObjectNil
import skip.bridge.SwiftPeerBridged
import skip.bridge.SwiftPeerMarker
import skip.lib.SwiftProjecting
import skip.ui.ComposeBuilder
import skip.ui.ComposeContext
import skip.ui.ComposeResult
import skip.ui.View
import skip.ui.ViewModifier

class FolderTitle: ViewModifier, SwiftPeerBridged, SwiftProjecting {
    var Swift_peer: Long = swiftObjectNil
    
    constructor(Swift_peer: Long, marker: SwiftPeerMarker?) {
        this.Swift_peer = Swift_peer
    }
    
    /**
     * Releases the native peer and resets the handle to swiftObjectNil so the released value is
     * not kept.
     */
    fun finalize() {
        Swift_release(Swift_peer)
        Swift_peer = swiftObjectNil
    }
    
    /**
     * Equality is by peer handle only, so any SwiftPeerBridged holding the same handle counts as
     * equal, whatever its class.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is SwiftPeerBridged) {
            return false
        }
        return Swift_peer == other.Swift_peer()
    }
    
    /**
     * Uses the handle alone, to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return Swift_peer.hashCode()
    }
    
    override fun Swift_peer(): Long {
        return Swift_peer
    }

    private external fun Swift_release(Swift_peer: Long)

    // The modified body is produced by the native peer; nothing is rendered when it returns no view
    override fun body(content: View): View = ComposeBuilder { composectx: ComposeContext ->
        Swift_composableBody(Swift_peer, content)?.Compose(composectx) ?: ComposeResult.ok
    }
    
    override fun Swift_projection(options: Int): () -> Any {
        return Swift_projectionImpl(options)
    }

    private external fun Swift_projectionImpl(options: Int): () -> Any
    
    private external fun Swift_composableBody(Swift_peer: Long, content: View): View?
}
