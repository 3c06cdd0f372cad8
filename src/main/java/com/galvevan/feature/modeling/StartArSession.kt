/*
 * Starts AR in a launched coroutine by creating a session with a default config and then resuming
 * it. Only when both succeed is arActive set, a prompt shown and the overlay refreshed. If either
 * step fails, arActive is left unchanged and a toast reports which step failed.
 */
package com.galvevan.feature.modeling

import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.ar.api.ArSessionConfig
import com.galvevan.core.common.Outcome

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun kotlinx.coroutines.CoroutineScope.startArSession(runtime: ArRuntime, viewModel: ModelingViewModel) {
  launch {
    when (val created = runtime.create(ArSessionConfig())) {
      is Outcome.Ok -> when (val resumed = runtime.resume()) {
        is Outcome.Ok -> {
          viewModel._state.update {
            it.copy(
              arSessionStarted = true,
              message = "AR 纠偏：点按地面建立段起点对齐",
            )
          }
          viewModel.refreshArOverlay()
        }
        is Outcome.Failure -> viewModel._state.update {
          // Failure toasts use the reason's detail and fall back to its code when detail is null.
          it.copy(message = "AR 会话恢复失败：${resumed.reason.detail ?: resumed.reason.code}")
        }
      }
      is Outcome.Failure -> viewModel._state.update {
        it.copy(message = "AR 会话启动失败：${created.reason.detail ?: created.reason.code}")
      }
    }
  }
}
