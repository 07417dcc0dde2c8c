/*
 * Wraps a native Swift peer handle as a view modifier: before each evaluation it feeds the
 * accounts and collection environment values and the saved errorMessage and savedToCollection
 * states into the peer, and the peer then supplies the body view. The handle is held in Swift_peer
 * until finalize releases it, and equality and hashing both use only that handle.
 */
package lanmerix.feature

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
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
import skip.ui.StateSupport
import skip.ui.View
import skip.ui.ViewModifier

class ScanExportPresenter: ViewModifier, SwiftPeerBridged, SwiftProjecting {
    var Swift_peer: Long = swiftObjectNil

    constructor(Swift_peer: Long, marker: SwiftPeerMarker?) {
        this.Swift_peer = Swift_peer
    }

    fun finalize() {
        // Release runs before the reset, so a repeated finalize passes swiftObjectNil rather than
        // the freed handle.
        Swift_release(Swift_peer)
        Swift_peer = swiftObjectNil
    }

    override fun Swift_peer(): Long = Swift_peer

    override fun equals(other: Any?): Boolean {
        if (other !is SwiftPeerBridged) return false
        // Any bridged object with the same handle counts as equal, even one of another class;
        // hashCode hashes that same handle, so the two agree.
        return Swift_peer == other.Swift_peer()
    }
    override fun hashCode(): Int = Swift_peer.hashCode()

    @Composable
    override fun Evaluate(content: View, context: ComposeContext, options: Int): List<Renderable> {
        // Push the current environment values and saved state into the Swift peer before evaluating.
        val envkeyaccounts = 
        Swift_initEnvironment_accounts(Swift_peer)
        // The peer names the environment key, and the value the shared environment bridges under
        // that key is pushed back into the peer.
        EnvironmentValues.shared.bridged(envkeyaccounts).let { Swift_syncEnvironment_accounts(Swift_peer, it) }
        val envkeycollection = 
        Swift_initEnvironment_collection(Swift_peer)
        EnvironmentValues.shared.bridged(envkeycollection).let { Swift_syncEnvironment_collection(Swift_peer, it) }
        // The context's saver keeps this StateSupport across recomposition and saved-state
        // restore; a null stored value is replaced by a fresh one from the peer and written back,
        // so the sync always gets a non-null value.
        rememberSaveable(stateSaver = context.stateSaver as Saver<StateSupport?, Any>) { mutableStateOf(Swift_initState_errorMessage(Swift_peer)) }.let { state -> state.value ?: Swift_initState_errorMessage(Swift_peer).also { state.value = it } }.let { Swift_syncState_errorMessage(Swift_peer, it) }
        // Same pattern for savedToCollection; keep these two calls in a fixed order, as Compose
        // matches remembered slots by their position in the composition.
        rememberSaveable(stateSaver = context.stateSaver as Saver<StateSupport?, Any>) { mutableStateOf(Swift_initState_savedToCollection(Swift_peer)) }.let { state -> state.value ?: Swift_initState_savedToCollection(Swift_peer).also { state.value = it } }.let { Swift_syncState_savedToCollection(Swift_peer, it) }
        return super<ViewModifier>.Evaluate(content, context, options)
    }

    /**
     * The peer builds the body for the given content; a null view composes nothing and yields
     * ComposeResult.ok.
     */
    override fun body(content: View): View = ComposeBuilder { composectx: ComposeContext ->
        Swift_composableBody(Swift_peer, content)?.Compose(composectx) ?: ComposeResult.ok
    }

    /**
     * Only options reach the native side; the peer handle is not passed.
     */
    override fun Swift_projection(options: Int): () -> Any = Swift_projectionImpl(options)

    private external fun Swift_composableBody(peer: Long, content: View): View?

    private external fun Swift_initEnvironment_accounts(peer: Long): String

    private external fun Swift_initEnvironment_collection(peer: Long): String

    private external fun Swift_initState_errorMessage(peer: Long): StateSupport

    private external fun Swift_initState_savedToCollection(peer: Long): StateSupport

    private external fun Swift_projectionImpl(options: Int): () -> Any

    private external fun Swift_release(peer: Long)

    private external fun Swift_syncEnvironment_accounts(peer: Long, support: EnvironmentSupport)

    private external fun Swift_syncEnvironment_collection(peer: Long, support: EnvironmentSupport)

    private external fun Swift_syncState_errorMessage(peer: Long, support: StateSupport)

    private external fun Swift_syncState_savedToCollection(peer: Long, support: StateSupport)
}
