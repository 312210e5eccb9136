// Stand-in for Fotoapparat's UpdateConfiguration (io.fotoapparat.configuration): a change to apply
// to a running camera; here only the flash selector.
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.selector.Selector

class UpdateConfiguration private constructor(val flash: Selector<Flash>?) {

    class Builder internal constructor() {
        private var flash: Selector<Flash>? = null

        fun flash(selector: Selector<Flash>) = apply { flash = selector }

        fun build() = UpdateConfiguration(flash)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
