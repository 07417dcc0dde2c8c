/*
 * Wraps a Swift-side view modifier for Compose by holding a native peer handle and passing
 * rendering and projection to native functions. Before each evaluation it asks the peer for its
 * library environment key, looks up the bridged value in the shared environment, and pushes that
 * value back, then falls through to the default evaluation.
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

// SKIP @bridge
class CardContextMenu : ViewModifier, SwiftPeerBridged, SwiftProjecting {
    /**
     * Native peer handle. It is reset to swiftObjectNil once released.
     */
    var Swift_peer: Long = swiftObjectNil

    constructor(Swift_peer: Long, marker: SwiftPeerMarker?) {
        this.Swift_peer = Swift_peer
    }

    // Releases the native Swift peer when this wrapper is collected.
    fun finalize() {
        Swift_release(Swift_peer)
        // Cleared so the handle no longer points at the released peer.
        Swift_peer = swiftObjectNil
    }

    override fun Swift_peer(): Long = Swift_peer

    /**
     * Equality and hashing use only the peer handle, so any two bridged wrappers of the same peer
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is SwiftPeerBridged) return false
        return Swift_peer == other.Swift_peer()
    }

    override fun hashCode(): Int = Swift_peer.hashCode()

    @Composable override fun Evaluate(content: View, context: ComposeContext, options: Int): List<Renderable> {
        // Hand the current `library` environment value over to the Swift side.
        val envkeylibrary = Swift_initEnvironment_library(Swift_peer)
        val envvaluelibrary = EnvironmentValues.shared.bridged(envkeylibrary)
        Swift_syncEnvironment_library(Swift_peer, envvaluelibrary)
        return super<ViewModifier>.Evaluate(content, context, options)
    }

    override fun body(content: View): View {
        // If the native body is null, nothing is composed and ComposeResult.ok is returned.
        return ComposeBuilder { composectx: ComposeContext ->
            Swift_composableBody(Swift_peer, content)?.Compose(composectx) ?: ComposeResult.ok
        }
    }

    override fun Swift_projection(options: Int): () -> Any = Swift_projectionImpl(options)

    private external fun Swift_composableBody(Swift_peer: Long, content: View): View?
    private external fun Swift_initEnvironment_library(Swift_peer: Long): String
    private external fun Swift_projectionImpl(options: Int): () -> Any
    private external fun Swift_release(Swift_peer: Long)
    private external fun Swift_syncEnvironment_library(Swift_peer: Long, support: EnvironmentSupport?)
}
