/*
 * Keeps an editable form for the RTK connection and correction settings and writes it to
 * RtkChannelStore only after it passes validation. The state starts from store.load() when the
 * view model is built, and each setter replaces one field through setState. save() reads one
 * snapshot, checks the numeric fields, asks RtkCorrectionSelector to judge the correction
 * settings, and then persists. Every outcome, good or bad, is reported through the message field,
 * which clearMessage() resets. clear() deletes the stored config and reloads the form from the
 * store.
 */
package com.galvevan.app.ui

import androidx.lifecycle.ViewModel
import com.galvevan.core.device.RtkChannelConfig
import com.galvevan.core.device.RtkChannelMode
import com.galvevan.core.device.RtkChannelStore
import com.galvevan.core.device.RtkCorrectionConfig
import com.galvevan.core.device.RtkCorrectionDecision
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.core.device.RtkCorrectionSelector
import com.galvevan.core.device.maskSecret
import com.galvevan.core.rtk.api.NtripProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// RTK 配置 ViewModel：连接方式 + 差分配置的表单状态与持久化操作。
class RtkConfigViewModel(
    private val store: RtkChannelStore,
) : ViewModel() {

    /**
     * Numeric fields are kept as raw strings so the form can hold partial or invalid text. They
     * are parsed only in save(), so a value such as "12a" stays in the state until a save is
     * attempted.
     */
    data class UiState(
        val mode: RtkChannelMode = RtkChannelMode.PLACEHOLDER,
        val deviceName: String = "",
        val usbDevice: String = "",
        val baudRate: String = "115200",

        val correctionMode: RtkCorrectionMode = RtkCorrectionMode.NONE,
        val ntripHost: String = "",
        val ntripPort: String = "2101",
        val ntripMountPoint: String = "",
        val ntripUser: String = "",
        val ntripPassword: String = "",
        val relayBaseUrl: String = "",
        val relayToken: String = "",
        val ntripProtocol: NtripProtocol = NtripProtocol.V2,
        val sendGga: Boolean = false,
        val ggaIntervalMs: String = "5000",
        val reconnectBaseDelayMs: String = "1000",
        val reconnectMaxDelayMs: String = "30000",
        val message: String? = null,
        /** 「收起全部分组」：只显示摘要。 */
        val collapsed: Boolean = false,
    ) {
        /** NTRIP 密码脱敏展示用。 */
        val maskedNtripPassword: String get() = maskSecret(ntripPassword)
        val maskedRelayToken: String get() = maskSecret(relayToken)
    }

    /**
     * load() runs synchronously while the view model is being built, so the first emitted state
     * already reflects the store or the placeholder.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /** 从存储加载（失败回默认占位）。 */
    private fun load(): UiState {
        // Any exception from store.load(), or a null result, falls back to
        // RtkChannelConfig.PLACEHOLDER. Loading therefore never fails, for example the first time
        // the form is opened with nothing stored.
        val cfg = runCatching { store.load() }.getOrNull() ?: RtkChannelConfig.PLACEHOLDER
        val corr = cfg.correction
        return UiState(
            mode = cfg.mode,
            deviceName = cfg.deviceName.orEmpty(),
            usbDevice = cfg.usbDevice.orEmpty(),
            baudRate = cfg.baudRate.toString(),
            correctionMode = corr.mode,
            ntripHost = corr.ntripHost.orEmpty(),
            ntripPort = corr.ntripPort.toString(),
            ntripMountPoint = corr.ntripMountPoint.orEmpty(),
            ntripUser = corr.ntripUser.orEmpty(),
            ntripPassword = corr.ntripPassword.orEmpty(),
            relayBaseUrl = corr.relayBaseUrl.orEmpty(),
            relayToken = corr.relayToken.orEmpty(),
            ntripProtocol = corr.ntripProtocol,
            sendGga = corr.sendGga,
            ggaIntervalMs = corr.ggaIntervalMs.toString(),
            reconnectBaseDelayMs = corr.reconnectBaseDelayMs.toString(),
            reconnectMaxDelayMs = corr.reconnectMaxDelayMs.toString(),
        )
    }

    /**
     * The setters store input as typed and do no validation. All checking is left to save().
     */
    fun setMode(mode: RtkChannelMode) = setState { it.copy(mode = mode) }
    fun setDeviceName(value: String) = setState { it.copy(deviceName = value) }
    fun setUsbDevice(value: String) = setState { it.copy(usbDevice = value) }
    fun setBaudRate(value: String) = setState { it.copy(baudRate = value) }

    fun setCorrectionMode(mode: RtkCorrectionMode) = setState { it.copy(correctionMode = mode) }
    fun setNtripHost(value: String) = setState { it.copy(ntripHost = value) }
    fun setNtripPort(value: String) = setState { it.copy(ntripPort = value) }
    fun setNtripMountPoint(value: String) = setState { it.copy(ntripMountPoint = value) }
    fun setNtripUser(value: String) = setState { it.copy(ntripUser = value) }
    fun setNtripPassword(value: String) = setState { it.copy(ntripPassword = value) }
    fun setRelayBaseUrl(value: String) = setState { it.copy(relayBaseUrl = value) }
    fun setRelayToken(value: String) = setState { it.copy(relayToken = value) }
    fun setNtripProtocol(value: NtripProtocol) = setState { it.copy(ntripProtocol = value) }
    fun setSendGga(value: Boolean) = setState { it.copy(sendGga = value) }
    fun setGgaIntervalMs(value: String) = setState { it.copy(ggaIntervalMs = value) }
    fun setReconnectBaseDelayMs(value: String) = setState { it.copy(reconnectBaseDelayMs = value) }
    fun setReconnectMaxDelayMs(value: String) = setState { it.copy(reconnectMaxDelayMs = value) }

    /**
     * Clears only the message, leaving every form field as it is.
     */
    fun clearMessage() = setState { it.copy(message = null) }

    /** 收起 / 展开全部分组。 */
    fun collapseAll() = setState { it.copy(collapsed = !it.collapsed) }

    /** 校验后保存；非法值先报错不落盘。差分选定策略（mode→decision）经 RtkCorrectionSelector 校验。 */
    fun save() {
        // Works on one snapshot of the state, so an edit made during save() is not mixed into this
        // config.
        val s = _state.value
        // The baud rate is checked first and stops the save on its own. " 0 " trims to "0", parses
        // to 0, fails takeIf { it > 0 }, and sets the message without reaching the later checks.
        val baud = s.baudRate.trim().toIntOrNull()?.takeIf { it > 0 } ?: run {
            setState { st -> st.copy(message = "波特率必须为正整数") }; return
        }
        // A value that does not parse or is not positive becomes null. For example, "abc" or "-5"
        // makes interval null.
        val interval = s.ggaIntervalMs.trim().toLongOrNull()?.takeIf { it > 0 }
        val baseDelay = s.reconnectBaseDelayMs.trim().toLongOrNull()?.takeIf { it > 0 }
        val maxDelay = s.reconnectMaxDelayMs.trim().toLongOrNull()?.takeIf { it > 0 }
        // All three timing values share one error message, so a single bad field rejects the whole
        // save.
        if (interval == null || baseDelay == null || maxDelay == null) {
            setState { st -> st.copy(message = "GGA 周期与重连退避须为正整数（毫秒）") }; return
        }

        // Text fields are trimmed and blank ones become null. The password and relay token are not
        // trimmed, so surrounding spaces are kept. An unparsable port falls back to 2101.
        val correction = RtkCorrectionConfig(
            mode = s.correctionMode,
            ntripHost = s.ntripHost.trim().ifEmpty { null },
            ntripPort = s.ntripPort.trim().toIntOrNull() ?: 2101,
            ntripMountPoint = s.ntripMountPoint.trim().ifEmpty { null },
            ntripUser = s.ntripUser.trim().ifEmpty { null },
            ntripPassword = s.ntripPassword.ifEmpty { null },
            relayBaseUrl = s.relayBaseUrl.trim().ifEmpty { null },
            relayToken = s.relayToken.ifEmpty { null },
            ntripProtocol = s.ntripProtocol,
            sendGga = s.sendGga,
            ggaIntervalMs = interval,
            reconnectBaseDelayMs = baseDelay,
            reconnectMaxDelayMs = maxDelay,
        )
        // Only an Invalid decision blocks the save. Any other decision lets the config be stored.
        val decision = RtkCorrectionSelector.decide(correction)
        if (decision is RtkCorrectionDecision.Invalid) {
            // Shows the reason detail when there is one, otherwise the reason code.
            setState { st -> st.copy(message = "差分配置无效：${decision.reason.detail ?: decision.reason.code}") }
            return
        }

        val config = RtkChannelConfig(
            mode = s.mode,
            deviceName = s.deviceName.trim().ifEmpty { null },
            usbDevice = s.usbDevice.trim().ifEmpty { null },
            baudRate = baud,
            correction = correction,
        )
        // Exceptions from store.save() are caught and turned into a message. If the exception has
        // no message, the fixed fallback text is shown.
        runCatching { store.save(config) }
            .onSuccess { setState { st -> st.copy(message = "配置已保存（重启会话/应用后生效）") } }
            .onFailure { e -> setState { st -> st.copy(message = "保存失败：${e.message ?: "未知错误"}") } }
    }

    /** 清除配置。 */
    fun clear() {
        // After a successful clear the whole state is replaced, not merged. The form shows
        // whatever load() now returns, which is the placeholder when the store is empty or throws,
        // and the confirmation message is added to it.
        runCatching { store.clear() }
            .onSuccess {
                _state.value = load().copy(message = "配置已清除")
            }
            .onFailure { e -> setState { st -> st.copy(message = "清除失败：${e.message ?: "未知错误"}") } }
    }

    // 串行复合更新（compareAndSet 重试）。
    private fun setState(transform: (UiState) -> UiState) =
        _state.update(transform)
}
