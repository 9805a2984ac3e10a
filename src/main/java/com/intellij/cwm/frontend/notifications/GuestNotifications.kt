/*
 * Shows modal error dialogs whose title and default text come from CodeWithMeCommonBundle. Each
 * public function passes a dialog name to show. show builds the keys "dialog.<name>.text" and
 * "dialog.<name>.title", uses the caller's message in place of the default text when one is given,
 * and calls onClose only after showErrorDialog has returned.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)? = null) = show("guest.limit.reached", null, onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)? = null) = show("no.retries.left", null, onClose)

  /**
   * errorMessage is non-null here and in showCwmErrorDialog, so these two dialogs never read their
   * default text key.
   */
  fun showSessionNotFoundDialog(errorMessage: String, onClose: (() -> Unit)? = null) = show("session.not.found", errorMessage, onClose)

  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)? = null) = show("connection.declined", message, onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)? = null) = show("free.session.ended", null, onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)? = null) = show("kicked.by.host", null, onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)? = null) = show("session.ended.by.host", message, onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)? = null) = show("host.exiting", message, onClose)

  fun showCwmErrorDialog(errorMessage: String, onClose: (() -> Unit)? = null) = show("error", errorMessage, onClose)

  // Shows the dialog's title, with the message handed in or else the dialog's default text, then calls onClose.
  private fun show(dialog: String, message: String?, onClose: (() -> Unit)?) {
    // Example: show("kicked.by.host", null, …) reads the key "dialog.kicked.by.host.text". With a
    // message, that key is never looked up, so it may be absent; a missing key that is looked up
    // throws MissingResourceException.
    val text = message ?: CodeWithMeCommonBundle.message("dialog.$dialog.text")
    Messages.showErrorDialog(text, CodeWithMeCommonBundle.message("dialog.$dialog.title"))
    // A null onClose is skipped.
    onClose?.invoke()
  }
}
