/*
 * Lays out a view's children in a wrapping Compose FlowRow. Compose evaluates the content into
 * renderables, drops empty views, and renders each one into a shared child context. The same
 * spacing is used between items and between rows.
 */
package lanmerix.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import skip.ui.ComposeContext
import skip.ui.ContentComposer
import skip.ui.View

class FlowRowComposer: ContentComposer {
    private val content: View
    private val spacing: Double
    
    constructor(content: View, spacing: Double) {
        this.content = content
        this.spacing = spacing
    }
    
    @Composable
    override fun Compose(context: ComposeContext) {
        // Empty views are filtered out so they do not occupy a slot and add an extra spacing gap.
        val renderables = content.Evaluate(context = context, options = 0).filter { it.isSwiftUIEmptyView == false }
        val contentContext = context.content()
        FlowRow(modifier = context.modifier, horizontalArrangement = Arrangement.spacedBy(Dp(spacing.toFloat())), verticalArrangement = Arrangement.spacedBy(Dp(spacing.toFloat()))) {
            for (renderable in renderables) {
                renderable.Render(contentContext)
            }
        }
    }
}
