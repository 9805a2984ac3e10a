/*
 * Turns connection state changes for a guest session into user-facing dialogs.
 * handleConnectionState converts a decline into a terminated state and hands it to
 * processConnectionState. It sends a termination to showTerminatedDialog, which moves to the event
 * dispatch thread and lets showConnectionDialog pick a dialog by exit code. Each dialog receives a
 * callback that reports the original exit code to onDialogClosed. The companion object unpacks a
 * fixed table of nine stored strings once, and decryptString decodes and caches them on first use.
 */
package com.intellij.cwm.connection.dialog

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionExitCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ConnectionDialogHandler(scope: CoroutineScope) : ConnectionHandlerBase(scope) {
  /**
   * Built once at construction from a decoded prefix plus the current session's client id, so a
   * current client session must exist when the handler is created.
   */
  private val sessionKey = "${decryptString(-1852805520 - -9289, -1852805520 - -18361, 112582124958070L.toInt())}${ClientSessionsUtil.getCurrentSession(application).clientId.value}"

  override val SESSION_KEY: String
    get() = sessionKey

  /**
   * Decline states are not shown directly: they are rewritten as Terminated first. Every other
   * state kind is ignored.
   */
  override suspend fun handleConnectionState(state: ConnectionStateKind) {
    when (state) {
      is ConnectionStateKind.Declined -> processConnectionState(mapDeclinedState(state))
      is ConnectionStateKind.Terminated -> showTerminatedDialog(state.exitCode, state.message)
      else -> return
    }
  }

  /**
   * Only four decline reasons are supported, and each keeps its matching exit code and message
   * text. Any other reason throws IllegalStateException through error().
   */
  private fun mapDeclinedState(state: ConnectionStateKind.Declined): ConnectionStateKind.Terminated {
    val reason = state.reason
    val (exitCode, message) = when (reason) {
      ConnectionDeclineReason.UserDeclined -> {
        ConnectionExitCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
      }

      ConnectionDeclineReason.GuestLimitReached -> {
        ConnectionExitCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text()
      }

      ConnectionDeclineReason.OtherControllerLaunched -> {
        ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
      }

      ConnectionDeclineReason.HostExit -> {
        ConnectionExitCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).text()
      }
      else -> {
        error("${decryptString(-1205498514, 1205493152, 11346098122408L.toInt())}$reason")
      }
    }
    // The enum exit code is stored as an Int, and showTerminatedDialog converts it back with
    // toConnectionCode.
    return ConnectionStateKind.Terminated(exitCode.toExitCode(), message)
  }

  suspend fun showTerminatedDialog(exitCode: Int, message: String?) {
    // ModalityState.any() lets this block run even while a modal dialog is open, so the
    // termination dialog is not held back behind it.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showConnectionDialog(toConnectionCode(exitCode), message) { onDialogClosed(exitCode) }
    }
  }

  /**
   * Each branch does one of three things: it passes onClose on to the dialog it shows, it calls
   * onClose itself, or, for SUCCESS and RECONNECTING, it does neither.
   */
  private fun showConnectionDialog(
    connectionCode: ConnectionExitCode,
    message: String?,
    onClose: (() -> Unit)? = null,
  ) {
    // The same key is passed to every decryptString call in this method, and only the index and
    // seed arguments differ between calls.
    val key = 41214871446323L.toInt()
    // Throws if called off the event dispatch thread. showTerminatedDialog meets this by switching
    // to Dispatchers.EDT first.
    ThreadingAssertions.assertEventDispatchThread()

    when (connectionCode) {
      ConnectionExitCode.SUCCESS,
      ConnectionExitCode.RECONNECTING,
      -> Unit

      ConnectionExitCode.RECONNECTION_FAILED,
      ConnectionExitCode.CONNECTION_ENDED,
      -> {
        onClose?.invoke()
      }

      ConnectionExitCode.GUEST_LIMIT_REACHED -> {
        GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      }
      ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED -> {
        Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decryptString(365292090 - 10556, 365292090 - 25009, key)), PlatformFrontendSplitBundle.message(decryptString(365292090 - 10561, 365292090 - 21167, key)))
        // onClose runs only after showErrorDialog returns, because this dialog takes no close
        // callback of its own.
        onClose?.invoke()
      }

      ConnectionExitCode.NO_RETRIES_LEFT -> {
        GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      }

      ConnectionExitCode.INVALID_STATE -> {
        // A null message for INVALID_STATE throws IllegalArgumentException instead of showing the
        // dialog.
        val errorMessage = requireNotNull(message) { decryptString(365292090 - 10562, -365292090 - -12958, key) }
        GuestNotifications.showSessionNotFoundDialog(errorMessage, onClose)
      }

      ConnectionExitCode.CONNECTION_DECLINED -> {
        GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      }

      ConnectionExitCode.FREE_SESSION_ENDED -> {
        GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      }

      ConnectionExitCode.KICKED_FROM_SESSION -> {
        GuestNotifications.showKickedByHostDialog(onClose = onClose)
      }

      ConnectionExitCode.INVALID_SESSION -> {
        GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      }

      ConnectionExitCode.HOST_EXIT -> {
        GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      }

      ConnectionExitCode.ERROR,
      ConnectionExitCode.TOO_MANY_LOGIN_ATTEMPTS,
      -> {
        // A null message falls back to a fixed bundle text, so the error dialog always has
        // something to display.
        val errorMessage = message
          ?: CodeWithMeCommonBundle.message(decryptString(365292090 - 10559, -365292090 - -9715, key))
        GuestNotifications.showCwmErrorDialog(errorMessage, onClose = onClose)
      }

      else -> {
        // Any other exit code fails, and the error text is prefixed with this handler's
        // SESSION_KEY.
        error("$SESSION_KEY${decryptString(365292090 - 10560, 365292090 - 20586, key)}$connectionCode")
      }
    }
  }

  companion object {
    // Per-position xor keys used while unpacking the stored strings.
    private val PIECE_KEYS = intArrayOf(101, 94, 9, 62, 98, 9, 38)

    // Key chosen by the low byte of the first character of an encrypted string.
    private val FIRST_CHAR_KEYS = intArrayOf(
      13, 188, 203, 146, 88, 210, 187, 55, 157, 138,
      49, 130, 156, 244, 241, 9, 34, 27, 70, 131,
      23, 171, 11, 107, 137, 4, 160, 124, 133, 237,
      56, 3, 20, 185, 67, 85, 166, 105, 151, 71,
      63, 121, 218, 194, 234, 236, 177, 29, 99, 28,
      10, 127, 154, 129, 14, 83, 249, 134, 50, 93,
      69, 37, 213, 216, 161, 239, 232, 25, 19, 104,
      30, 66, 21, 220, 145, 170, 96, 54, 147, 201,
      229, 255, 250, 112, 128, 43, 243, 248, 26, 126,
      18, 199, 45, 38, 115, 206, 158, 192, 33, 144,
      51, 175, 122, 57, 198, 245, 207, 8, 211, 235,
      102, 6, 148, 233, 230, 174, 86, 53, 42, 109,
      41, 12, 152, 143, 212, 106, 149, 111, 2, 116,
      22, 202, 139, 180, 215, 87, 61, 167, 94, 52,
      81, 183, 46, 59, 136, 224, 190, 209, 76, 80,
      173, 204, 189, 60, 91, 208, 227, 228, 141, 214,
      48, 0, 114, 168, 163, 196, 65, 113, 225, 73,
      132, 178, 142, 84, 221, 90, 31, 117, 219, 247,
      186, 125, 253, 40, 16, 226, 97, 79, 119, 110,
      223, 176, 135, 191, 100, 95, 231, 179, 159, 74,
      120, 184, 254, 197, 98, 35, 251, 32, 92, 1,
      7, 123, 140, 162, 89, 44, 82, 150, 64, 39,
      77, 217, 17, 240, 205, 165, 103, 58, 222, 238,
      153, 15, 108, 72, 118, 252, 101, 193, 36, 24,
      172, 246, 68, 75, 181, 5, 47, 169, 78, 182,
      195, 200, 62, 242, 155, 164,
    )

    /**
     * Holds the nine unpacked strings, each still encoded. decryptString picks one by slot.
     */
    private val encryptedStrings: Array<String?>
    /**
     * Lazily filled cache that is parallel to encryptedStrings, so each slot is decoded at most
     * once.
     */
    private val decryptedStrings: Array<String?>

    init {
      // Sized for exactly nine pieces. If the chunks yielded more, strings[count++] would run past
      // the array.
      val strings = arrayOfNulls<String>(9)
      var count = 0
      // Each chunk: packed data, length of its first piece and its xor key.
      // Every following piece is prefixed by a character holding its length.
      // Placeholder data: the real strings are not part of these sources, so what the table yields is not readable.
      val chunks = listOf(Triple("--", 2, 106), Triple("------------------------------\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-\u0001-", 30, 44))
      for ((data, firstLength, chunkKey) in chunks) {
        // Starting at -1 lets the increment at the top of the loop land on index 0 for the first
        // piece. For every later piece, the same increment steps over the length character.
        var pos = -1
        var length = firstLength
        while (true) {
          pos++
          val piece = data.substring(pos, pos + length).toCharArray()
          for (j in piece.indices) {
            // The xor mask combines the chunk key with PIECE_KEYS, which repeats every seven
            // characters. For example, j = 8 uses PIECE_KEYS[1].
            piece[j] = (piece[j].code xor (chunkKey xor PIECE_KEYS[j % 7])).toChar()
          }
          strings[count++] = String(piece).intern()
          pos += length
          // A chunk ends when the position reaches its length. A two-character chunk with a first
          // length of 2 therefore yields one piece and stops.
          if (pos >= data.length) break
          length = data[pos].code
        }
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(9)
    }

    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot must fall in 0..8, otherwise the array access throws.
      val slot = (index xor key xor 0x63ce) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The starting shift depends on the first encoded character, so different strings decoded
      // with the same seed and key start from different keys.
      val shift = FIRST_CHAR_KEYS[chars[0].code and 0xff]
      val mixed = seed xor key
      // The low byte of seed xor key, minus the shift, wrapped into 0..255. For example, a low
      // byte of 10 with a shift of 13 gives -3, which becomes 253.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use two independent key streams, seeded from the low and high byte
      // of the mixed value.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by three bits within one byte and then xored with the
          // character just decoded. For example, a key of 1 rotates to 32 before the xor.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      // Storing the interned result means later calls with the same slot return it immediately,
      // without decoding again.
      decryptedStrings[slot] = decrypted
      return decrypted
    }
  }
}
