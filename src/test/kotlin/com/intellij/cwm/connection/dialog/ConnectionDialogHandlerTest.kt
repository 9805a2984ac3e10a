/*
 * Runs ConnectionDialogHandler on one connection state per test. It checks the exit code the
 * handler hands on, paired with the dialog lines printed to standard output. handle captures
 * System.out, hands the state on inside runBlocking, and then restores the stream. An expected
 * empty text means that no dialog was shown.
 */
package com.intellij.cwm.connection.dialog

import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionExitCode
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ConnectionDialogHandlerTest {
  // Hands the state on as the host does; returns the exit code handed on and what the dialogs printed.
  private fun handle(state: ConnectionStateKind): Pair<Int?, String> {
    val shown = ByteArrayOutputStream()
    val out = System.out
    // Autoflush is on, so each printed dialog line reaches the buffer before it is read.
    System.setOut(PrintStream(shown, true))
    try {
      // runBlocking returns only after the coroutine that processConnectionState launched on this
      // scope has finished, so exitCode is final when it is read.
      val handler = runBlocking { ConnectionDialogHandler(this).apply { processConnectionState(state) } }
      // trim drops println's trailing line break, so no dialog gives an empty string.
      return handler.exitCode to shown.toString().trim()
    }
    finally {
      // Restored in finally, so a throwing handler does not leave later output captured.
      System.setOut(out)
    }
  }

  private fun terminated(code: ConnectionExitCode, message: String? = null) =
    ConnectionStateKind.Terminated(code.toExitCode(), message)

  @Test
  fun `declined connection shows the reason's text and hands on its exit code`() {
    assertEquals(
      ConnectionExitCode.CONNECTION_DECLINED.toExitCode() to "Connection Declined: The host declined your request to join.",
      handle(ConnectionStateKind.Declined(ConnectionDeclineReason.UserDeclined)),
    )
  }

  @Test
  fun `terminated connection shows its message and hands on its exit code`() {
    assertEquals(
      ConnectionExitCode.INVALID_SESSION.toExitCode() to "Session Ended: Host closed the project",
      handle(terminated(ConnectionExitCode.INVALID_SESSION, "Host closed the project")),
    )
  }

  @Test
  fun `dialog shown without a message uses its default text`() {
    assertEquals(
      ConnectionExitCode.GUEST_LIMIT_REACHED.toExitCode() to "Guest Limit Reached: The session has no room for another guest.",
      handle(ConnectionStateKind.Declined(ConnectionDeclineReason.GuestLimitReached)),
    )
  }

  @Test
  fun `ended connection closes without a dialog`() {
    assertEquals(ConnectionExitCode.CONNECTION_ENDED.toExitCode() to "", handle(terminated(ConnectionExitCode.CONNECTION_ENDED)))
  }

  @Test
  fun `success shows nothing and hands nothing on`() {
    // null means onDialogClosed was never called.
    assertEquals(null to "", handle(terminated(ConnectionExitCode.SUCCESS)))
  }

  @Test
  fun `invalid state without a message fails`() {
    assertFailsWith<IllegalArgumentException> { handle(terminated(ConnectionExitCode.INVALID_STATE)) }
  }
}
