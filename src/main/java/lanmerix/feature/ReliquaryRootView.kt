package lanmerix.feature

import androidx.compose.runtime.Composable
import skip.bridge.SwiftPeerBridged
import skip.bridge.swiftObjectNil
import skip.ui.ComposeContext
import skip.ui.ComposeResult
import skip.ui.View

/**
 * The app's root view, bridged from Swift: the Swift half creates its peer and gives its body.
 */
class ReliquaryRootView: View, SwiftPeerBridged {
    var Swift_peer: Long = swiftObjectNil

    constructor() {
        Swift_peer = Swift_constructor()
    }

    fun finalize() {
        Swift_release(Swift_peer)
        Swift_peer = swiftObjectNil
    }

    override fun Swift_peer(): Long = Swift_peer

    // A null body from Swift renders nothing.
    @Composable
    override fun Compose(context: ComposeContext): ComposeResult = Swift_composableBody(Swift_peer)?.Compose(context) ?: ComposeResult.ok

    private external fun Swift_composableBody(Swift_peer: Long): View?

    private external fun Swift_constructor(): Long

    private external fun Swift_release(Swift_peer: Long)
}
