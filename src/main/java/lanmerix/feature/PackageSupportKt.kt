/*
 * Exposes a lazily created resource bundle for this module as Bundle.module.
 */
@file:JvmName("PackageSupportKt")

package lanmerix.feature

import skip.foundation.Bundle

internal val _moduleBundle: Bundle by lazy { Bundle(_ModuleBundleLocator::class) }
val Bundle.Companion.module: Bundle
    get() = _moduleBundle
