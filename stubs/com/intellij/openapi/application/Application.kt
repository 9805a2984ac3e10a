// Stand-in for the host IDE platform (not rebuilt): the application type, the UI dispatcher and modality.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class Application

val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

class ModalityState {
  companion object {
    fun any(): ModalityState = ModalityState()
  }
}

fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
