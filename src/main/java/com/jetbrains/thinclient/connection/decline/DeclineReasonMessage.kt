/*
 * Turns a decline reason into display text by looking up a key built from the enum constant's
 * name.
 */
package com.jetbrains.thinclient.connection.decline

import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle

class DeclineReasonMessage(private val reason: ConnectionDeclineReason) {
  /**
   * Example: GuestLimitReached reads "decline.reason.GuestLimitReached", so renaming a constant
   * changes the key it needs.
   */
  fun text(): String = PlatformFrontendSplitBundle.message("decline.reason.${reason.name}")
}
