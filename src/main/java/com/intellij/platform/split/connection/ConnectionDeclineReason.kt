/*
 * Lists why a connection was declined; constant names also form message keys.
 */
package com.intellij.platform.split.connection

enum class ConnectionDeclineReason {
  UserDeclined,
  GuestLimitReached,
  OtherControllerLaunched,
  HostExit,
}
