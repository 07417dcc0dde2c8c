// Stand-in for Skip's Kotlin runtime library (skip.lib), which no registry serves.
package skip.lib

/** A Kotlin object that the Swift side can project back into a Swift value. */
interface SwiftProjecting {
    fun Swift_projection(options: Int): () -> Any
}
