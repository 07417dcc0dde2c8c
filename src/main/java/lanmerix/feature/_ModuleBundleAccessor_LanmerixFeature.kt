/*
 * Exposes the module's Bundle, read from _moduleBundle when each instance is created.
 */
package lanmerix.feature

import skip.foundation.Bundle

class _ModuleBundleAccessor_LanmerixFeature {
    val moduleBundle: Bundle = _moduleBundle
}
