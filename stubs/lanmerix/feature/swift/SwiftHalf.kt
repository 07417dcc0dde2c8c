// Stand-in for the compiled Swift half of the app: the native library behind every
// `external fun Swift_*`, which can't be built for Android here. Robolectric shadows (listed in
// robolectric.properties) implement those members: they hand out one app delegate, keep in order
// what the Kotlin side hands over, give each modifier's body as its content unchanged and give the
// root view one line of text.
package lanmerix.feature.swift

import androidx.compose.material3.Text
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import lanmerix.feature.CardContextMenu
import lanmerix.feature.ExactCardSize
import lanmerix.feature.FolderTitle
import lanmerix.feature.ReliquaryAppDelegate
import lanmerix.feature.ReliquaryRootView
import lanmerix.feature.ScanExportPresenter
import lanmerix.feature.TitleModifier
import lanmerix.feature.ZoomDestination
import lanmerix.feature.ZoomSource
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import skip.ui.ComposeBuilder
import skip.ui.ComposeResult
import skip.ui.EnvironmentSupport
import skip.ui.StateSupport
import skip.ui.View

object SwiftHalf {
    /** What the Kotlin side handed over, in order, as "peer what": "1 onInit", "7 library=x". */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** The Swift views' state values, by "peer name". */
    val states: MutableMap<String, Any?> = Collections.synchronizedMap(mutableMapOf())

    const val ROOT_TEXT = "Stand-in for the Swift root view"

    val delegate: ReliquaryAppDelegate by lazy { ReliquaryAppDelegate(1L, null) }

    private val peers = AtomicLong(1000L)

    fun receive(peer: Long, what: String) {
        received += "$peer $what"
    }

    fun newPeer(): Long = peers.incrementAndGet()
}

@Implements(className = "lanmerix.feature.ReliquaryAppDelegate\$Companion")
class ShadowReliquaryAppDelegateCompanion {
    @Implementation
    fun Swift_Companion_shared(): ReliquaryAppDelegate = SwiftHalf.delegate
}

@Implements(ReliquaryAppDelegate::class)
class ShadowReliquaryAppDelegate {
    @Implementation fun Swift_onInit_0(peer: Long) = SwiftHalf.receive(peer, "onInit")
    @Implementation fun Swift_onLaunch_1(peer: Long) = SwiftHalf.receive(peer, "onLaunch")
    @Implementation fun Swift_onResume_2(peer: Long) = SwiftHalf.receive(peer, "onResume")
    @Implementation fun Swift_onPause_3(peer: Long) = SwiftHalf.receive(peer, "onPause")
    @Implementation fun Swift_onStop_4(peer: Long) = SwiftHalf.receive(peer, "onStop")
    @Implementation fun Swift_onDestroy_5(peer: Long) = SwiftHalf.receive(peer, "onDestroy")
    @Implementation fun Swift_onLowMemory_6(peer: Long) = SwiftHalf.receive(peer, "onLowMemory")
}

@Implements(ReliquaryRootView::class)
class ShadowReliquaryRootView {
    @Implementation
    fun Swift_constructor(): Long = SwiftHalf.newPeer()

    @Implementation
    fun Swift_release(peer: Long) = SwiftHalf.receive(peer, "release")

    @Implementation
    fun Swift_composableBody(peer: Long): View? = ComposeBuilder { Text(SwiftHalf.ROOT_TEXT); ComposeResult.ok }
}

/** A Swift view modifier: its body is the content unchanged. Robolectric reads a shadow's own methods only. */
open class ShadowModifier {
    fun environment(peer: Long, key: String, support: EnvironmentSupport?) = SwiftHalf.receive(peer, "$key=${support?.value}")

    fun initState(peer: Long, name: String): StateSupport {
        SwiftHalf.receive(peer, "init $name")
        return StateSupport(SwiftHalf.states["$peer $name"])
    }

    fun state(peer: Long, name: String, support: StateSupport) {
        SwiftHalf.states["$peer $name"] = support.value
        SwiftHalf.receive(peer, "$name=${support.value}")
    }
}

@Implements(CardContextMenu::class)
class ShadowCardContextMenu : ShadowModifier() {
    @Implementation fun Swift_composableBody(peer: Long, content: View): View? = content
    @Implementation fun Swift_release(peer: Long) = SwiftHalf.receive(peer, "release")
    @Implementation fun Swift_initEnvironment_library(peer: Long) = "library"
    @Implementation fun Swift_syncEnvironment_library(peer: Long, support: EnvironmentSupport?) = environment(peer, "library", support)
}

@Implements(ScanExportPresenter::class)
class ShadowScanExportPresenter : ShadowModifier() {
    @Implementation fun Swift_composableBody(peer: Long, content: View): View? = content
    @Implementation fun Swift_release(peer: Long) = SwiftHalf.receive(peer, "release")
    @Implementation fun Swift_initEnvironment_accounts(peer: Long) = "accounts"
    @Implementation fun Swift_initEnvironment_collection(peer: Long) = "collection"
    @Implementation fun Swift_syncEnvironment_accounts(peer: Long, support: EnvironmentSupport) = environment(peer, "accounts", support)
    @Implementation fun Swift_syncEnvironment_collection(peer: Long, support: EnvironmentSupport) = environment(peer, "collection", support)
    @Implementation fun Swift_initState_errorMessage(peer: Long) = initState(peer, "errorMessage")
    @Implementation fun Swift_initState_savedToCollection(peer: Long) = initState(peer, "savedToCollection")
    @Implementation fun Swift_syncState_errorMessage(peer: Long, support: StateSupport) = state(peer, "errorMessage", support)
    @Implementation fun Swift_syncState_savedToCollection(peer: Long, support: StateSupport) = state(peer, "savedToCollection", support)
}

@Implements(ZoomSource::class)
class ShadowZoomSource : ShadowModifier() {
    @Implementation fun Swift_composableBody(peer: Long, content: View): View? = content
    @Implementation fun Swift_release(peer: Long) = SwiftHalf.receive(peer, "release")
    @Implementation fun Swift_initEnvironment_namespace(peer: Long) = "namespace"
    @Implementation fun Swift_syncEnvironment_namespace(peer: Long, support: EnvironmentSupport) = environment(peer, "namespace", support)
}

@Implements(ExactCardSize::class)
class ShadowExactCardSize : ShadowModifier() {
    @Implementation fun Swift_composableBody(peer: Long, content: View): View? = content
    @Implementation fun Swift_release(peer: Long) = SwiftHalf.receive(peer, "release")
}

@Implements(FolderTitle::class)
class ShadowFolderTitle : ShadowModifier() {
    @Implementation fun Swift_composableBody(peer: Long, content: View): View? = content
    @Implementation fun Swift_release(peer: Long) = SwiftHalf.receive(peer, "release")
}

@Implements(TitleModifier::class)
class ShadowTitleModifier : ShadowModifier() {
    @Implementation fun Swift_composableBody(peer: Long, content: View): View? = content
    @Implementation fun Swift_release(peer: Long) = SwiftHalf.receive(peer, "release")
}

@Implements(ZoomDestination::class)
class ShadowZoomDestination : ShadowModifier() {
    @Implementation fun Swift_composableBody(peer: Long, content: View): View? = content
    @Implementation fun Swift_release(peer: Long) = SwiftHalf.receive(peer, "release")
}
