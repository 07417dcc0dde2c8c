/*
 * Splits a content slot across a separating fold on the device, if the window reports one. Compose
 * watches the window layout through WindowInfoTracker and measures the slot's own bounds in window
 * coordinates. It passes both to hinge, which turns the fold into an offset and a thickness. When
 * that works, primary and secondary are placed on either side of a spacer as thick as the fold;
 * otherwise fallback fills the whole slot.
 */
package lanmerix.feature

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import skip.ui.ComposeContext
import skip.ui.ContentComposer
import skip.ui.View

/// A content slot that lays `primary` and `secondary` out on either side of
/// a **separating folding feature**, as reported by WindowManager, and falls
/// back to a single full-size `fallback` slot everywhere else.
class FoldSplitComposer(
    private val primary: View,
    private val secondary: View,
    private val fallback: View,
) : ContentComposer {

    @Composable
    override fun Compose(context: ComposeContext) {
        val activity = findActivity(LocalContext.current)
        // The flow is remembered per activity, so recomposition does not hand collectAsState a new
        // flow and restart collection. With no activity the flow emits a single null, so only the
        // fallback is ever shown.
        val layouts: Flow<WindowLayoutInfo?> = remember(activity) {
            if (activity == null) {
                flowOf<WindowLayoutInfo?>(null)
            } else {
                WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity)
            }
        }
        val layout by layouts.collectAsState(initial = null)
        // Only the first fold whose isSeparating is true is used. Non-separating folds and other
        // display features are ignored.
        val fold = layout?.displayFeatures?.filterIsInstance<FoldingFeature>()?.firstOrNull { it.isSeparating }
        // The slot's own rect in window coordinates, the same space as the
        // fold's bounds.
        var bounds by remember { mutableStateOf<Rect?>(null) }
        // The caller's modifier goes on the outer Box only. Each child gets a plain fillMaxSize,
        // so the caller's modifier is not applied a second time.
        val modifier = context.modifier
            .fillMaxSize()
            .onGloballyPositioned { bounds = it.boundsInWindow() }
        Box(modifier = modifier) {
            val rect = bounds
            // bounds is null until the first layout pass, so the first frame always shows the
            // fallback. Writing bounds in onGloballyPositioned then triggers a recomposition that
            // can switch to the split.
            val pair = if (fold != null && rect != null) hinge(fold, rect) else null
            if (pair == null) {
                fallback.Compose(context.content(modifier = Modifier.fillMaxSize()))
            } else {
                val density = LocalDensity.current
                // hinge returns pixels, and width and height need dp. For example, at density 2.5
                // an offset of 1000 px and a thickness of 40 px become 400 dp and 16 dp.
                val first = with(density) { pair.first.toDp() }
                val second = with(density) { pair.second.toDp() }
                // pair is non-null only when fold was non-null, so the assertion holds here.
                if (fold!!.orientation == FoldingFeature.Orientation.VERTICAL) {
                    Row(modifier = Modifier.fillMaxSize()) {
                        Box(modifier = Modifier.width(first).fillMaxHeight()) {
                            primary.Compose(context.content(modifier = Modifier.fillMaxSize()))
                        }
                        Spacer(modifier = Modifier.width(second))
                        // weight(1f) gives the secondary pane whatever width is left after the
                        // first pane and the spacer.
                        Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                            secondary.Compose(context.content(modifier = Modifier.fillMaxSize()))
                        }
                    }
                } else {
                    Column(modifier = Modifier.fillMaxSize()) {
                        Box(modifier = Modifier.height(first).fillMaxWidth()) {
                            primary.Compose(context.content(modifier = Modifier.fillMaxSize()))
                        }
                        Spacer(modifier = Modifier.height(second))
                        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            secondary.Compose(context.content(modifier = Modifier.fillMaxSize()))
                        }
                    }
                }
            }
        }
    }

    companion object {
        /// Pure geometry: the fold's pixel offset from the area's start and
        /// its thickness along the split axis. `null` when the fold doesn't
        /// start inside the area or reaches its far edge — the caller falls
        /// back to a single slot.
        fun hinge(fold: FoldingFeature, area: Rect): Pair<Float, Float>? {
            // crease is an Int Rect from WindowManager, while area is a Float Compose Rect in the
            // same window space. The differences below are therefore Floats.
            val crease = fold.bounds
            return if (fold.orientation == FoldingFeature.Orientation.VERTICAL) {
                val first = crease.left - area.left
                // Given area left 0 and right 2000, with crease left 980 and right 1020, the
                // result is (980, 40). A crease starting at or before the area's left edge gives
                // null, and so does one reaching its right edge.
                if (first <= 0f || crease.right >= area.right) {
                    null
                } else {
                    Pair(first, crease.width().toFloat())
                }
            } else {
                // Horizontal folds use the same test along the vertical axis, with top and bottom
                // in place of left and right.
                val first = crease.top - area.top
                if (first <= 0f || crease.bottom >= area.bottom) {
                    null
                } else {
                    Pair(first, crease.height().toFloat())
                }
            }
        }
    }
}

/** The activity that [context] belongs to, unwrapping context wrappers; null when there is none. */
private fun findActivity(context: Context): Activity? =
    context as? Activity ?: (context as? ContextWrapper)?.baseContext?.let { findActivity(it) }
