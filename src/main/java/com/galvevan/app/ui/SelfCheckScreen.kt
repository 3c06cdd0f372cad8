/*
 * Renders the self-check page: it reads state from SelfCheckViewModel, then shows a loading or
 * empty hint, or the report as an overall summary card, a static antenna advice card and one card
 * per check item. Item buttons either open the system app details page or set the local infoItem
 * state, which shows a guidance dialog over the page. The copy button pulls text from the view
 * model, puts it on the clipboard and then calls markCopied. Guide anchors "sc_overall" and
 * "sc_items" are attached only when a report exists.
 */
package com.galvevan.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.guideTarget
import com.galvevan.core.ui.theme.AppShapes

/**
 * 自检页：逐项展示检测结果（通过/警告/失败/未知 + 处理指引），可复制诊断摘要，
 * 并可一键前往对应的处理。
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun SelfCheckScreen(
    viewModel: SelfCheckViewModel,
    onBack: () -> Unit,
    scope: PageGuideScope? = null,
) {
    // Lifecycle-aware collection stops reading the flow while the screen is below STARTED, so
    // recomposition follows message, running and report changes only while visible.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Holds the item whose guidance dialog is open, and null means no dialog; plain remember keeps
    // it only for this composition, so it is lost if the activity is recreated.
    var infoItem by remember { mutableStateOf<CheckItem?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("自检 / 答疑") }, navigationIcon = {
                TextButton(onClick = onBack) { Text("返回") }
            }, actions = {
                TextButton(onClick = { viewModel.runChecks() }) { Text("重新检测") }
            })
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The message row appears only when the view model sets a message, and it repeats the
            // recheck action next to it so the user need not reach the top bar.
            state.message?.let { msg ->
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(text = msg, color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.runChecks() }) { Text("重新检测") }
                }
            }

            val report = state.report
            // With no report yet, a spinner shows while a check is running; otherwise a hint
            // points to the top-right recheck button.
            if (report == null) {
                if (state.running) CircularProgressIndicator()
                else Text("尚未取得检测结果，点击右上角「重新检测」。")
            } else {
                OverallCard(report, scope)

                AntennaAdviceCard()

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The index is used only to tag the first card as a guide anchor, so an empty
                    // item list leaves "sc_items" untargeted.
                    report.items.forEachIndexed { index, item ->
                        CheckCard(
                            item = item,
                            onHandle = { action ->
                                when (action) {
                                    // Only APP_SETTINGS leaves the app; both guidance actions open
                                    // the same dialog by storing this item in infoItem.
                                    SelfCheckAction.APP_SETTINGS -> openAppDetailsSettings(context)
                                    SelfCheckAction.AR_CORE_GUIDANCE,
                                    SelfCheckAction.INSTRUCTIONS -> infoItem = item
                                }
                            },
                            // 教程锚点：自检项列表首项。
                            modifier = if (index == 0) {
                                // Attaches the "sc_items" tutorial anchor to the first card only;
                                // every other card gets a bare Modifier.
                                Modifier.guideTarget(scope, "sc_items")
                            } else {
                                Modifier
                            },
                        )
                    }
                }

                // If diagnosticText returns null, nothing is copied and markCopied is not called;
                // the button is disabled while a check is running.
                Button(
                    onClick = {
                        viewModel.diagnosticText()?.let { text ->
                            copyToClipboard(context, "管线 AR 自检诊断摘要", text)
                            viewModel.markCopied()
                        }
                    },
                    enabled = !state.running,
                    shape = AppShapes.control,
                ) { Text("复制诊断摘要（给 AI 排查）") }
            }
        }
    }

    // The dialog sits outside the Scaffold and draws over the whole page; both a dismissal and the
    // confirm button clear infoItem to close it.
    infoItem?.let { item ->
        AlertDialog(
            onDismissRequest = { infoItem = null },
            confirmButton = { TextButton(onClick = { infoItem = null }) { Text("知道了") } },
            title = { Text("处理指引：${item.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(item.detail)
                    // A null or blank action is dropped, so the dialog then shows only the detail
                    // text.
                    item.action?.takeIf { it.isNotBlank() }?.let {
                        Text(text = "处理建议：$it", fontWeight = FontWeight.SemiBold)
                    }
                }
            },
        )
    }
}

/**
 * 天线协助中心说明卡片。
 */
@Composable
private fun AntennaAdviceCard() {
    // Fixed explanatory text that does not depend on the report; it is shown whenever a report
    // exists.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "天线协助中心",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "本卡片只回答“AR 标线 / 已打点 / 中点是不是正中？”，顺便澄清天线两个常见误解。更多答疑见本页的「自检 / 答疑」入口；线控 / 热点 等手机能力走「设备适配清单」。",
                style = MaterialTheme.typography.bodySmall,
            )

            Text(
                text = "怎么判断 AR 标线是不是正中？",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "左右方向：看盒总线是不是横平竖直——要点是让“盒里轴线投到管道上的点”和“待打孔的管道中心点”重合。" +
                    "垂直 / 倾角方向：看设置里实测的角度值，把它调到设计开孔角，比“差不多”准得多。" +
                    "主页「算参数」会给出设计值，对比即可。",
                style = MaterialTheme.typography.bodySmall,
            )

            Text(
                text = "天线信号为啥这么差？",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "误解 1：穿厚衣服 / 戴安全帽 = 干扰信号。事实：盒子体积不大、材质单一，密度和形状都没到对信号有可测影响的量级。" +
                    "更可能的真因：手机还够不到 / 没朝向施工点 —— 挨近一点、机身朝向施工点基本就够用了。" +
                    "误解 2：手机型号差一点 = 天线强度差几十倍。事实：天线强度差别在 1.5 倍以内（约 1.5 dB），属测量噪声级。" +
                    "真要硬指标可到「设置 → AR 诊断 → 天线增益」录入官网规格，APP 只原样展示不替你判定，仅作个参考。",
                style = MaterialTheme.typography.bodySmall,
            )

            // 圆角 control 小块 + tertiaryContainer 浅填充。
            Surface(
                shape = AppShapes.control,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiaryContainer,
            ) {
                // The third point is set apart in a tertiaryContainer block so it stands out from
                // the plain body text above it.
                Text(
                    text = "误解 3：次卡天线要插改装卡 → 这相当于常见手机改机，可能触碰运营商 / 平台相关规则；基石功能不发射基带变动类指令，不应假设次要天线始终可用或可开放。",
                    modifier = Modifier.padding(10.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Summarises the report: the overall status label in its status colour, then per-status counts.
 */
@Composable
private fun OverallCard(report: SelfCheckReport, scope: PageGuideScope? = null) {
    Card(modifier = Modifier.fillMaxWidth().guideTarget(scope, "sc_overall")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "总体：${report.overall.label}",
                color = statusColor(report.overall),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Each figure comes from report.count for one status; for example, 5 items with 3
            // passed, 1 warning and 1 failure read "共 5 项：通过 3 · 警告 1 · 失败 1 · 未知 0".
            Text(
                text = "共 ${report.items.size} 项：通过 ${report.count(CheckStatus.PASS)} · 警告 ${report.count(CheckStatus.WARN)} · 失败 ${report.count(CheckStatus.FAIL)} · 未知 ${report.count(CheckStatus.UNKNOWN)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun CheckCard(item: CheckItem, onHandle: (SelfCheckAction) -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so a guide anchor passed in covers the full-width card.
    Card(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "[${item.status.label}] ${item.name}",
                color = statusColor(item.status),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(text = item.detail, style = MaterialTheme.typography.bodyMedium)
            // The suggestion line is skipped when action is null or blank, matching the dialog's
            // rule.
            item.action?.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = "建议：$it",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The "去处理" button appears only when resolveSelfCheckAction yields an action, and the
            // screen's onHandle decides what that action does.
            resolveSelfCheckAction(item)?.let { itemAction ->
                TextButton(onClick = { onHandle(itemAction) }) { Text("去处理") }
            }
        }
    }
}

@Composable
private fun statusColor(status: CheckStatus): Color = when (status) {
    CheckStatus.PASS -> MaterialTheme.colorScheme.primary
    CheckStatus.WARN -> MaterialTheme.colorScheme.tertiary
    CheckStatus.FAIL -> MaterialTheme.colorScheme.error
    CheckStatus.UNKNOWN -> MaterialTheme.colorScheme.onSurfaceVariant
}

private fun copyToClipboard(context: Context, label: String, text: String) {
    // The safe cast with an early return means a missing clipboard service skips the copy without
    // an error.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    // The label is the clip's description; the clipboard receives the text as plain text.
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** 打开本应用的应用详情系统页（一键前往处理）。 */
private fun openAppDetailsSettings(context: Context) {
    // runCatching swallows any failure to start the settings screen, such as no activity handling
    // the intent, so the tap then does nothing visible.
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
