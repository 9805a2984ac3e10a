/*
 * Models how a connection ended: declined with a reason, or terminated with an integer exit code
 * and an optional message.
 */
package com.jetbrains.rd.platform.codeWithMe.comms.state

import com.intellij.platform.split.connection.ConnectionDeclineReason

sealed class ConnectionStateKind {
  data class Declined(val reason: ConnectionDeclineReason) : ConnectionStateKind()

  data class Terminated(val exitCode: Int, val message: String?) : ConnectionStateKind()
}
