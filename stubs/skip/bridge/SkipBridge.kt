// Stand-in for Skip's bridge runtime (skip.bridge), which no registry serves: only the members
// that this project's bridge classes use.
package skip.bridge

/** The peer value of a Kotlin wrapper that holds no Swift object. */
const val swiftObjectNil: Long = 0L

/** A Kotlin wrapper of a Swift object, identified by its peer. */
interface SwiftPeerBridged {
    fun Swift_peer(): Long
}

/** Marks the constructor that wraps an existing Swift peer. */
class SwiftPeerMarker
