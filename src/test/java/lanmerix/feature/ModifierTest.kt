/*
 * Tests Kotlin view modifiers backed by Swift peers through what their native calls record for the
 * peer's id. ScanExportPresenter on peer 7 must sync its environment values and state before its
 * body renders, and must repeat the syncs on each recomposition. It must compare equal, with the
 * same hash, to a CardContextMenu on the same peer, and finalize must release the peer exactly
 * once. TitleModifier on peer 8, which has no environment or state, must render its content and
 * record nothing.
 */
package lanmerix.feature

import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import lanmerix.feature.swift.SwiftHalf
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import skip.bridge.swiftObjectNil
import skip.ui.ComposeBuilder
import skip.ui.ComposeContext
import skip.ui.ComposeResult
import skip.ui.EnvironmentValues
import skip.ui.ViewModifier

@RunWith(RobolectricTestRunner::class)
class ModifierTest {
    private val content = ComposeBuilder { Text("card"); ComposeResult.ok }

    /**
     * Keeps only this peer's entries and drops the "peer " prefix, leaving "key=value" or "init
     * name".
     */
    private fun received(peer: Long) = SwiftHalf.received.filter { it.startsWith("$peer ") }.map { it.substringAfter(' ') }

    @Test
    fun environmentAndStateReachThePeerBeforeTheBody() {
        // Values put into the shared environment before composing are the ones the modifier syncs
        // to its peer.
        EnvironmentValues.shared.values["accounts"] = "alice"
        EnvironmentValues.shared.values["collection"] = "binder"
        // A preset state for peer 7 is what initState hands back, so it comes back as
        // errorMessage=offline.
        SwiftHalf.states["7 errorMessage"] = "offline"
        val modifier = ScanExportPresenter(7L, null)
        // Changing pass after the first composition forces exactly one recomposition, which
        // repeats the syncs.
        var pass by mutableIntStateOf(0)
        val activity = showInActivity {
            val context = ComposeContext()
            Text("pass $pass")
            modifier.Evaluate(content, context, 0).forEach { it.Render(context) }
        }
        pass = 1
        settle()

        val once = listOf("accounts=alice", "collection=binder", "errorMessage=offline", "savedToCollection=null")
        assertEquals(listOf("pass 1", "card"), screenTexts(activity))
        // First pass: both environment syncs, then each state is initialised and synced, with
        // savedToCollection null as nothing was preset. The second pass repeats all four syncs
        // without any init, so state is initialised only once.
        assertEquals(listOf("accounts=alice", "collection=binder", "init errorMessage", "errorMessage=offline", "init savedToCollection") + once.drop(3) + once, received(7L))

        assertEquals(modifier, CardContextMenu(7L, null))
        assertEquals(modifier.hashCode(), CardContextMenu(7L, null).hashCode())
        // finalize releases the peer and resets the field to swiftObjectNil.
        modifier.finalize()
        assertEquals(swiftObjectNil, modifier.Swift_peer)
        assertEquals(1, received(7L).count { it == "release" })
    }

    @Test
    fun plainModifierRendersItsBodyAroundTheContent() {
        val modifier: ViewModifier = TitleModifier(8L, null)
        val activity = showInActivity {
            val context = ComposeContext()
            modifier.Evaluate(content, context, 0).forEach { it.Render(context) }
        }
        assertEquals(listOf("card"), screenTexts(activity))
        // No entries for peer 8: the modifier made no environment or state calls.
        assertEquals(emptyList<String>(), received(8L))
    }
}
