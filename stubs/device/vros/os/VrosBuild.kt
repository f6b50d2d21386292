/*
 * Stand-in for the headset platform's vros.os.VrosBuild: the OS SDK version, read from the system
 * property the platform sets (0 when it is absent).
 */
package vros.os

import android.os.SystemProperties

object VrosBuild {
  @JvmStatic fun getSdkVersion(): Int = SystemProperties.getInt("ro.vros.build.version.sdk", 0)
}
