/*
 * Thrown when a second VR activity is created while another one is still live in the process.
 */
package com.meta.spatial.runtime

class VrActivityDuplicateException(message: String) : IllegalStateException(message)
