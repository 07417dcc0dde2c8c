// Stand-in for Skip's SwiftUI-on-Compose runtime (skip.ui), which no registry serves: only the
// members that this project's files call, doing the work those calls need.
package skip.ui

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Modifier

/** What a view composes with: the modifier for its outermost element and the state saver. */
class ComposeContext(val modifier: Modifier = Modifier) {
    /** Saves what a Bundle can hold; anything else is kept by remember alone. */
    val stateSaver: Saver<Any?, Any> = Saver(save = { value -> value?.takeIf { canBeSaved(it) } }, restore = { it })

    /** The context handed on to a view's content. */
    fun content(modifier: Modifier = Modifier): ComposeContext = ComposeContext(modifier)
}

class ComposeResult {
    companion object {
        val ok = ComposeResult()
    }
}

/** One element of a view's content, composed by Render. */
interface Renderable {
    val isSwiftUIEmptyView: Boolean
        get() = false

    @Composable
    fun Render(context: ComposeContext)
}

interface View {
    @Composable
    fun Body() {
    }

    @Composable
    fun Compose(context: ComposeContext): ComposeResult {
        Body()
        return ComposeResult.ok
    }

    /** The renderables of this view: by default the view itself. */
    @Composable
    fun Evaluate(context: ComposeContext, options: Int): List<Renderable> = listOf(ViewRenderable(this))
}

private class ViewRenderable(val view: View) : Renderable {
    @Composable
    override fun Render(context: ComposeContext) {
        view.Compose(context)
    }
}

/** A view whose content is a composable function. */
class ComposeBuilder(val view: @Composable (ComposeContext) -> ComposeResult) : View {
    @Composable
    override fun Compose(context: ComposeContext): ComposeResult = view(context)
}

interface ViewModifier {
    fun body(content: View): View

    @Composable
    fun Evaluate(content: View, context: ComposeContext, options: Int): List<Renderable> = body(content).Evaluate(context, options)
}

/** Android content that a Swift view places in its slot. */
interface ContentComposer {
    @Composable
    fun Compose(context: ComposeContext)
}

/** An environment value handed to a Swift peer. */
class EnvironmentSupport(val value: Any?)

/** A state value shared between Compose and a Swift peer. */
class StateSupport(val value: Any?)

class EnvironmentValues {
    /** The environment's values by key. */
    val values = mutableMapOf<String, Any?>()

    fun bridged(key: String): EnvironmentSupport = EnvironmentSupport(values[key])

    companion object {
        val shared = EnvironmentValues()
    }
}

enum class ColorScheme { light, dark }

/** The root of the presented views: a Material theme for the scheme, around the content. */
@Composable
fun PresentationRoot(colorScheme: ColorScheme, context: ComposeContext, content: @Composable (ComposeContext) -> Unit) {
    MaterialTheme(colorScheme = if (colorScheme == ColorScheme.dark) darkColorScheme() else lightColorScheme()) {
        Surface { content(context) }
    }
}

object UIApplication {
    var activity: Activity? = null
        private set

    fun launch(activity: Activity) {
        this.activity = activity
    }
}
