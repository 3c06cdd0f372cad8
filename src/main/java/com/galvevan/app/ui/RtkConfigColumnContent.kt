/*
 * Renders the body of the RTK setup card: a channel choice row bound to the view model's mode,
 * then a panel that depends on that mode. Values are read from the passed State on each
 * recomposition, and edits go back only through setter objects that wrap the view model. Bluetooth
 * gets an address field, a permission button and a debug card. USB gets device and baud fields
 * plus a debug card, and the placeholder channel gets only a hint.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.guideTarget
import com.galvevan.core.device.RtkChannelMode
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.core.ui.theme.AppShapes

// Card body of the RTK config screen: channel picker plus the settings of the chosen channel.
@Composable
internal fun ColumnScope.RtkConfigColumnContent(
	guide: PageGuideScope?,
	viewModel: RtkConfigViewModel,
	onRequestBluetoothPermission: () -> Unit,
	onPauseSession: () -> Unit,
	state: State<RtkConfigViewModel.UiState>,
) {
	Column(
		modifier = Modifier.padding(16.dp),
		verticalArrangement = Arrangement.spacedBy(8.dp),
		horizontalAlignment = Alignment.Start,
	) {
		SectionTitle(
			text = "设备通道",
			modifier = Modifier.guideTarget(guide, "rtk_channel"),
		)
		// Pairs each channel mode with the label shown for it in the choice row.
		val channelOptions = listOf<Pair<RtkChannelMode, String>>(RtkChannelMode.PLACEHOLDER to "占位", RtkChannelMode.BT_SPP to "蓝牙", RtkChannelMode.USB_SERIAL to "USB")
		val selected = state.value.mode
		// remember keyed on viewModel keeps one setter instance across recompositions and builds a
		// new one only when a different view model is passed.
		val onSelect = remember(viewModel) { ChannelModeSetter(viewModel) }
		ChoiceRow(options = channelOptions, selected = selected, onSelected = onSelect)
		// Reading state.value here subscribes this composable to UiState, so a mode change
		// recomposes it and swaps the panel below.
		when (state.value.mode) {
			RtkChannelMode.BT_SPP -> {
				// The address field and the debug card below both read deviceName, so the debug
				// card gets whatever text was typed here.
				val btAddr = state.value.deviceName
				val onBtAddrChange = remember(viewModel) { BtDeviceSetter(viewModel) }
				Field(value = btAddr, onValueChange = onBtAddrChange, label = "蓝牙设备地址/名称", placeholder = "如 6U-88888 或 AA:BB:CC:DD:EE:FF")
				val control = AppShapes.control
				OutlinedButton(
					onClick = onRequestBluetoothPermission,
					modifier = Modifier.semantics { contentDescription = "申请蓝牙权限" },
					shape = control,
					content = { Text("申请蓝牙权限") },
				)
				val deviceName = state.value.deviceName
				val onDeviceNameChange = remember(viewModel) { BtDebugRefresher(viewModel) }
				BtRtkDebugCard(deviceName, onDeviceNameChange)
			}
			RtkChannelMode.USB_SERIAL -> {
				val usbDeviceSpec = state.value.usbDevice
				val onDeviceChange = remember(viewModel) { UsbDeviceSetter(viewModel) }
				Field(value = usbDeviceSpec, onValueChange = onDeviceChange, label = "USB 设备（vid:pid 或设备名）", placeholder = "如 1a86:7523；留空自动选首个")
				val baudRate = state.value.baudRate
				val onRateChange = remember(viewModel) { BaudRateSetter(viewModel) }
				Field(value = baudRate, onValueChange = onRateChange, label = "波特率", placeholder = "115200")
				// These re-read the same UiState fields as the inputs above, so the debug card
				// shows the values currently entered.
				val usbDeviceSpec1 = state.value.usbDevice
				val baudRate1 = state.value.baudRate
				val onUsbDeviceChange2 = remember(viewModel) { UsbDebugRefresher(viewModel) }
				val correctionMode = state.value.correctionMode
				// The when covers every RtkCorrectionMode entry with no else, so adding an enum
				// entry fails compilation until a label is added here.
				val correctionModeLabel = when (correctionMode) {
					RtkCorrectionMode.NONE -> "无"
					RtkCorrectionMode.DIRECT_NTRIP -> "NTRIP"
					RtkCorrectionMode.SERVER_RELAY -> "中继"
				}
				val channelModeLabel = "USB"
				// Stopping debug from the USB card reuses the caller's pause-session callback.
				val onStopDebug = onPauseSession
				UsbRtkDebugCard(usbDeviceSpec1, baudRate1, onUsbDeviceChange2, channelModeLabel, correctionModeLabel, onStopDebug)
			}
			// The placeholder channel has no settings, only a hint that it runs without real
			// hardware.
			RtkChannelMode.PLACEHOLDER -> HintText(text = "占位通道：不接真实硬件，仅供无设备时运行。")
		}
	}
}
