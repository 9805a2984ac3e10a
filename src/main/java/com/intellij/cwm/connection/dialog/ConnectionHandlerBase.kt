package com.intellij.cwm.connection.dialog

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionExitCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class ConnectionHandlerBase(private val scope: CoroutineScope) {
  abstract val SESSION_KEY: String

  /** The exit code to close the client with, handed on once a dialog has closed; null until then. */
  var exitCode: Int? = null
    private set

  abstract suspend fun handleConnectionState(state: ConnectionStateKind)

  fun processConnectionState(state: ConnectionStateKind) {
    scope.launch { handleConnectionState(state) }
  }

  fun toConnectionCode(exitCode: Int): ConnectionExitCode = ConnectionExitCode.entries.first { it.toExitCode() == exitCode }

  fun onDialogClosed(exitCode: Int) {
    this.exitCode = exitCode
  }
}
