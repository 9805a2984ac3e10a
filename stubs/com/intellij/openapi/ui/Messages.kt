// Stand-in for the host IDE platform (not rebuilt): prints a dialog's title and message as one line
// to standard output instead of opening a window.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) {
    println("$title: $message")
  }
}
