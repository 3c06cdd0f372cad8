/*
 * Draws the RTK correction-source settings form inside an existing column, as a stateless view
 * over a view model snapshot. Every field value is read from state.value on each recomposition,
 * and every edit is handed to a matching view model setter rather than stored here. The selected
 * correction mode decides which group of fields appears: none, direct NTRIP, or server relay. The
 * only link to the page guide is the section title, which is tagged so the guide can point at it.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.guideTarget
import com.galvevan.core.device.RtkCorrectionMode
import com.galvevan.core.rtk.api.NtripProtocol

/**
 * Holds the guide scope, the view model that receives edits, and the observed UI state that
 * supplies the values to display. Because state is a Compose State, reading state.value inside
 * Content makes the form recompose whenever the view model publishes a new UiState.
 */
internal class RtkConfigColumnContent(
    private val guide: PageGuideScope?,
    private val viewModel: RtkConfigViewModel,
    private val state: State<RtkConfigViewModel.UiState>
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column. It adds
     * its own padded inner Column with 8 dp between rows.
     */
    @Composable
    fun ColumnScope.Content(
    ) {

        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The guideTarget key "rtk_correction" is how the page guide finds this title, so
            // renaming the key detaches the guide step.
            SectionTitle(
                "差分源",
                Modifier.guideTarget(guide, "rtk_correction"),
            )
            // List order is the order the options are shown. Each pair maps a mode to its label,
            // and ChoiceRow marks the pair whose mode equals the current correctionMode.
            val modes = listOf(
                RtkCorrectionMode.NONE to "无",
                RtkCorrectionMode.DIRECT_NTRIP to "NTRIP",
                RtkCorrectionMode.SERVER_RELAY to "中继",
            )
            ChoiceRow(
                modes,
                state.value.correctionMode,
                viewModel::setCorrectionMode
            )

            // Exhaustive over the three modes, so adding a RtkCorrectionMode value fails to
            // compile until it gets a branch here. Changing the mode swaps the field group that is
            // shown.
            when (state.value.correctionMode) {
                RtkCorrectionMode.NONE -> HintText("不启用差分（单点解）。")
                RtkCorrectionMode.DIRECT_NTRIP -> {
                    Field(
                        state.value.ntripHost,
                        viewModel::setNtripHost,
                        "CORS 主机",
                        "如 gnss.ytcors.cn"
                    )
                    HintText("公网 CORS 服务器域名/地址（烟台 CORS 为 gnss.ytcors.cn）。")
                    Field(
                        state.value.ntripPort,
                        viewModel::setNtripPort,
                        "端口",
                        "8003（CGCS2000）/ 8002（WGS84）/ 8001（ITRF）"
                    )
                    HintText("端口决定坐标框架：8003=CGCS2000、8002=WGS84、8001=ITRF（relay 源码同款三选一）。")
                    Field(
                        state.value.ntripMountPoint,
                        viewModel::setNtripMountPoint,
                        "挂载点",
                        "如 RTCM33GRCEJpro（五星）"
                    )
                    HintText("挂载点=数据流方案：RTCM33GRCEJpro 五星 / RTCM33GREJ 4星老设备优先 / RTCM33GRC3EJpro 去B2 / RTCM32GRCpro 三星。")
                    Field(
                        state.value.ntripUser,
                        viewModel::setNtripUser,
                        "账号",
                        "由 CORS 服务商分配"
                    )
                    HintText("CORS 登录账号；可空（上游不校验时）。")
                    // The password goes through the same Field as plain text entries, and the next
                    // hint shows only maskedNtripPassword.
                    Field(
                        state.value.ntripPassword,
                        viewModel::setNtripPassword,
                        "密码",
                        ""
                    )
                    HintText("密码明文存储于私有 SharedPreferences，展示掩码 ${state.value.maskedNtripPassword}，不入日志。")
                    // selectableGroup lets accessibility services treat the two choices as one
                    // radio group. Each choice is selected by comparing ntripProtocol with its own
                    // value, so only the matching version appears selected.
                    Row(
                        modifier = Modifier.selectableGroup(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Choice(
                            "NTRIP V1",
                            state.value.ntripProtocol == NtripProtocol.V1
                        ) { viewModel.setNtripProtocol(NtripProtocol.V1) }
                        Choice(
                            "NTRIP V2",
                            state.value.ntripProtocol == NtripProtocol.V2
                        ) { viewModel.setNtripProtocol(NtripProtocol.V2) }
                    }
                    HintText("协议版本：V1（HTTP/1.0 请求行，relay 源码即此）/ V2（默认，带 Ntrip-Version 头）。")
                    // The GGA interval field below is shown whether or not this box is ticked.
                    LabeledCheckbox(
                        state.value.sendGga,
                        viewModel::setSendGga,
                        "周期上报 GGA 保活"
                    )
                    HintText("勾选后按下方周期上报最近 GGA 位置：VRS 类网络 CORS 必需，relay 源码恒发（15 秒）。")
                    Field(
                        state.value.ggaIntervalMs,
                        viewModel::setGgaIntervalMs,
                        "GGA 周期（毫秒）",
                        "15000（relay 源码值）"
                    )
                    HintText("GGA 上报间隔；relay 源码为 15 秒，App 默认 5 秒。")
                    // The base and cap delays go to separate setters. The hint after them
                    // describes backoff that rises from the base toward the cap.
                    Field(
                        state.value.reconnectBaseDelayMs,
                        viewModel::setReconnectBaseDelayMs,
                        "重连退避基值（毫秒）",
                        "5000（relay 源码值）"
                    )
                    Field(
                        state.value.reconnectMaxDelayMs,
                        viewModel::setReconnectMaxDelayMs,
                        "重连退避上限（毫秒）",
                        "30000"
                    )
                    HintText("断线指数退避：基值→上限；relay 为固定 5 秒最多重试 10 次，App 以退避上限替代次数上限。")
                }
                // The relay branch asks only for a base address and a token. The token hint
                // interpolates maskedRelayToken instead of relayToken.
                RtkCorrectionMode.SERVER_RELAY -> {
                    Field(
                        state.value.relayBaseUrl,
                        viewModel::setRelayBaseUrl,
                        "中继基址",
                        "如 https://relay.example/rtcm"
                    )
                    Field(
                        state.value.relayToken,
                        viewModel::setRelayToken,
                        "Bearer token",
                        ""
                    )
                    HintText("token 明文存储于私有 SharedPreferences，展示掩码 ${state.value.maskedRelayToken}。")
                }
            }

        }
    }
}
