/*
 * Tests two layout composers inside a Robolectric activity by recording each box's window bounds
 * into a map, keyed by name, as layout places it. FlowRowComposer gets a list of items that
 * includes one flagged as a SwiftUI empty view. It must wrap them into rows with one spacing value
 * between items and between rows, and must not place the flagged item. FoldSplitComposer shows its
 * fallback slot until WindowLayoutInfoPublisherRule publishes a folding feature; it then places
 * its primary and secondary slots on either side of the fold. hinge is also tested alone, for
 * folds inside an area and folds at its edges.
 */
package lanmerix.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.window.layout.FoldingFeature
import androidx.window.layout.FoldingFeature.Orientation.Companion.HORIZONTAL
import androidx.window.layout.FoldingFeature.Orientation.Companion.VERTICAL
import androidx.window.layout.FoldingFeature.State.Companion.HALF_OPENED
import androidx.window.testing.layout.FoldingFeature
import androidx.window.testing.layout.TestWindowLayoutInfo
import androidx.window.testing.layout.WindowLayoutInfoPublisherRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import skip.ui.ComposeBuilder
import skip.ui.ComposeContext
import skip.ui.ComposeResult
import skip.ui.Renderable
import skip.ui.View

@RunWith(RobolectricTestRunner::class)
class LayoutTest {
    @get:Rule
    val publisher = WindowLayoutInfoPublisherRule()

    /**
     * Filled during layout, so a name that is absent means that box was never placed.
     */
    private val bounds = mutableMapOf<String, Rect>()

    private fun Modifier.recorded(name: String) = onGloballyPositioned { bounds[name] = it.boundsInWindow() }

    /**
     * The slot fills whatever modifier the composer passes in its context, so the recorded bounds
     * show how the composer sized that slot.
     */
    private fun slot(name: String) = ComposeBuilder { context -> Box(context.modifier.recorded(name)); ComposeResult.ok }

    /**
     * Wraps a composable lambda as a Renderable; isSwiftUIEmptyView marks an item that the flow
     * row must not place.
     */
    private class Item(val body: @Composable () -> Unit, override val isSwiftUIEmptyView: Boolean = false) : Renderable {
        @Composable
        override fun Render(context: ComposeContext) = body()
    }

    @Test
    fun flowRowWrapsItemsWithOneSpacing() {
        val items = (0..4).map { i -> Item({ Box(Modifier.size(100.dp, 20.dp).recorded("item$i")) }) }
        val empty = Item({ Box(Modifier.size(100.dp, 20.dp).recorded("empty")) }, isSwiftUIEmptyView = true)
        val content = object : View {
            @Composable
            override fun Evaluate(context: ComposeContext, options: Int): List<Renderable> = items.take(1) + empty + items.drop(1)
        }
        showInActivity { FlowRowComposer(content, 10.0).Compose(ComposeContext()) }
        // 320 pixels wide at density 1: three items a row.
        val corners = listOf(0f to 0f, 110f to 0f, 220f to 0f, 0f to 30f, 110f to 30f)
        // Three items of 100 with two gaps of 10 fill exactly 320, so item3 wraps; the second row
        // starts at height 20 plus spacing 10, that is at y 30.
        assertEquals(corners, (0..4).map { bounds.getValue("item$it").let { box -> box.left to box.top } })
        assertNull(bounds["empty"])
    }

    @Test
    fun foldSplitPlacesSlotsAroundASeparatingFold() {
        val activity = showInActivity { FoldSplitComposer(slot("primary"), slot("secondary"), slot("fallback")).Compose(ComposeContext()) }
        // With no fold published, only the fallback is placed, across the full 320 pixels.
        val whole = bounds.getValue("fallback")
        assertEquals(320f, whole.width)
        assertNull(bounds["primary"])

        // A vertical fold centred at x 160 and 20 wide covers 150 to 170: the primary slot ends at
        // 150 and the secondary starts at 170.
        publisher.overrideWindowLayoutInfo(TestWindowLayoutInfo(listOf(FoldingFeature(activity, 160, 20, HALF_OPENED, VERTICAL))))
        // settle lets the published layout info reach the composition and trigger a new layout.
        settle()
        assertEquals(Rect(0f, whole.top, 150f, whole.bottom), bounds["primary"])
        assertEquals(Rect(170f, whole.top, 320f, whole.bottom), bounds["secondary"])

        // A horizontal fold centred at y 300 and 10 thick covers 295 to 305, splitting the slots
        // top and bottom.
        publisher.overrideWindowLayoutInfo(TestWindowLayoutInfo(listOf(FoldingFeature(activity, 300, 10, HALF_OPENED, HORIZONTAL))))
        settle()
        assertEquals(Rect(0f, whole.top, 320f, 295f), bounds["primary"])
        assertEquals(Rect(0f, 305f, 320f, whole.bottom), bounds["secondary"])
    }

    @Test
    fun hingeNeedsAFoldInsideTheArea() {
        // hinge gives the fold's offset from the area's leading edge and its thickness. A vertical
        // fold at 510, 20 wide, spans 500 to 520, and with the area's left edge at 100 that gives
        // 400. A horizontal fold at 400 spans 390 to 410, and with the top at 50 that gives 340.
        val window = android.graphics.Rect(0, 0, 1000, 800)
        fun fold(center: Int, orientation: FoldingFeature.Orientation) = FoldingFeature(window, center, 20, HALF_OPENED, orientation)
        val area = Rect(100f, 50f, 900f, 750f)
        assertEquals(400f to 20f, FoldSplitComposer.hinge(fold(510, VERTICAL), area))
        assertEquals(340f to 20f, FoldSplitComposer.hinge(fold(400, HORIZONTAL), area))
        // A band that reaches an edge of the area gives null: 110 spans 100 to 120 against the
        // left edge 100, 890 reaches the right edge 900, and 60 and 740 reach the top 50 and the
        // bottom 750.
        assertNull(FoldSplitComposer.hinge(fold(110, VERTICAL), area))
        assertNull(FoldSplitComposer.hinge(fold(890, VERTICAL), area))
        assertNull(FoldSplitComposer.hinge(fold(60, HORIZONTAL), area))
        assertNull(FoldSplitComposer.hinge(fold(740, HORIZONTAL), area))
    }
}
