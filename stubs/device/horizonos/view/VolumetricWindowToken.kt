/*
 * Stand-in for the headset platform's horizonos.view.VolumetricWindowToken, which identifies a
 * volumetric window. Nothing here has one; the type is only named.
 */
package horizonos.view

class VolumetricWindowToken
