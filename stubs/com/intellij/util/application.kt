// Stand-in for the host IDE platform (not rebuilt): the running application.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()
