// Stand-in for Fotoapparat's Capabilities (io.fotoapparat.capability): what the camera device
// reports it can do; here only its focus modes.
package io.fotoapparat.capability

import io.fotoapparat.parameter.FocusMode

class Capabilities(val focusModes: Set<FocusMode>)
