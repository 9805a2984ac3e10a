/*
 * Looks up text by key in one resource bundle, loaded once.
 */
package com.intellij.cwm.plugin.common

import java.util.ResourceBundle

object CodeWithMeCommonBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle")

  /**
   * A missing key throws MissingResourceException.
   */
  fun message(key: String): String = bundle.getString(key)
}
