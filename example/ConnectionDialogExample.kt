// The host's part: reads one connection state from the arguments, hands it to the handler,
// waits until it is handled and exits with the exit code that was handed on (0 where none was).
package example

import com.intellij.cwm.connection.dialog.ConnectionDialogHandler
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionExitCode
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val state = when (args.getOrNull(0)) {
    "declined" -> ConnectionStateKind.Declined(ConnectionDeclineReason.valueOf(args[1]))
    "terminated" -> ConnectionStateKind.Terminated(ConnectionExitCode.valueOf(args[1]).toExitCode(), args.getOrNull(2))
    else -> error("Usage: declined <Reason> | terminated <EXIT_CODE> [message]")
  }
  val handler = runBlocking { ConnectionDialogHandler(this).apply { processConnectionState(state) } }
  exitProcess(handler.exitCode ?: 0)
}
