/*
 * A function object with no parameters that asks the held basemap controller to retry and returns
 * nothing.
 */
package com.galvevan.app.ui.index

import com.galvevan.core.map.BasemapController

// 转发到 BasemapController.retry。
internal class HomeFieldBasemapRetry(
  private val controller: BasemapController,
) : () -> Unit {
  override fun invoke() {
    controller.retry()
  }
}
