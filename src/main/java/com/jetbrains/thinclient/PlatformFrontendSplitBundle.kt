/*
 * Looks up frontend text by key in one resource bundle, loaded on first use.
 */
package com.jetbrains.thinclient

import java.util.ResourceBundle

object PlatformFrontendSplitBundle {
  private val bundle = ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle")

  fun message(key: String): String = bundle.getString(key)
}
