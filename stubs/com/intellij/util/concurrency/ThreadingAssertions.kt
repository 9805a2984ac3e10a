// Stand-in for the host IDE platform (not rebuilt): threading checks.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  fun assertEventDispatchThread() {
    check(EventQueue.isDispatchThread()) { "Not on the event dispatch thread" }
  }
}
