/*
 * Holds the two composable lambdas used as the app's top-level content. rootContent hosts
 * PresentationRootView with a fresh ComposeContext under a saveable-state key. presentationContent
 * syncs the system bars, then centers ReliquaryRootView in a full-size Box, drawn with the
 * context's content derivative.
 */
package lanmerix.feature

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import skip.ui.ComposeContext

object `ComposableSingletons$MainKt` {
    internal val rootContent: @Composable () -> Unit = {
        val saveableStateHolder = rememberSaveableStateHolder()
        saveableStateHolder.SaveableStateProvider(true) {
            PresentationRootView(ComposeContext())
            // Discard the state saved under the root key once the composition has been applied
            SideEffect {
                saveableStateHolder.removeState(true)
            }
        }
    }

    internal val presentationContent: @Composable (ComposeContext) -> Unit = { ctx: ComposeContext ->
        SyncSystemBarsWithTheme()
        val contentContext = ctx.content()
        Box(modifier = ctx.modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            ReliquaryRootView().Compose(contentContext)
        }
    }
}
