/*
 * Builds the self-check report on a real Android device by running eight independent probes: ABI,
 * ARCore, camera permission, motion sensors, internal storage, local data migration, the RTK
 * session and the bundled exchange asset. Each probe turns its findings into one CheckItem with a
 * status, a detail string and, when needed, an action hint. The only suspending probe is the
 * ARCore check. The RTK probe reads the current value of the injected state flow and never
 * subscribes to it.
 */
package com.galvevan.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.StatFs
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.galvevan.core.ar.api.ArCoreAvailability
import com.galvevan.core.ar.api.ArCoreAvailabilityMappings
import com.galvevan.core.ar.impl.ArCoreAvailabilityChecker
import com.galvevan.core.common.Outcome
import com.galvevan.core.device.SessionState
import com.galvevan.core.device.toSignalSnapshot
import com.galvevan.core.domain.drift.PositionQuality
import com.galvevan.core.domain.exchange.PipelineExchangeV2Parser
import com.galvevan.core.domain.field.SignalQuality
import com.galvevan.core.rtk.api.RtkLinkState
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * [SelfCheckProbes] 的 Android 真机实现。**产品代码**，非测试替身。
 *
 * ARCore、存储与资产探测把自身异常折叠为 UNKNOWN/FAIL 条目。
 */
class AndroidSelfCheckProbes(
    private val context: Context,
    activity: Activity?,
    private val rtkState: StateFlow<SessionState>,
    private val availabilityChecker: ArCoreAvailabilityChecker = ArCoreAvailabilityChecker(),
) : SelfCheckProbes {

    // Held weakly: the self-check view model that keeps these probes outlives a recreated activity.
    private val activityRef = WeakReference(activity)

    /**
     * If getPackageInfo throws, runCatching catches it, and a null versionName also ends at the
     * same fallback label.
     */
    override val appVersion: String
        get() = runCatching {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "未知"

    /**
     * The probes run one after another in this order, and each adds exactly one item. The call
     * suspends only while the ARCore check runs.
     */
    override suspend fun collect(): List<CheckItem> = listOf(
        checkDevice(),
        checkArCore(),
        checkCameraPermission(),
        checkSensors(),
        checkStorage(),
        checkMigration(),
        checkRtk(),
        checkAssets(),
    )

    // -------- 设备与系统 --------

    private fun checkDevice(): CheckItem {
        val abis = Build.SUPPORTED_ABIS.toList()
        // Only an exact "arm64-v8a" entry passes. A device that lists only "armeabi-v7a" and
        // "x86_64" gets FAIL.
        val arm64 = abis.contains("arm64-v8a")
        // Null or blank parts are dropped so the label has no stray spaces. A blank manufacturer
        // with model "X1" gives just "X1".
        val model = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNullOrBlank().not() }
            .joinToString(" ")
        return CheckItem(
            id = "device",
            name = "设备与系统",
            status = if (arm64) CheckStatus.PASS else CheckStatus.FAIL,
            detail = "型号 $model · Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）· ABI ${abis.joinToString()}",
            action = if (arm64) null else "当前设备不含 arm64-v8a，本应用仅支持 64 位 ARM；请更换目标机型",
        )
    }

    private suspend fun checkArCore(): CheckItem {
        // Any exception from the checker is folded into UNKNOWN, so a crashing check reports
        // UNKNOWN instead of FAIL.
        val availability = runCatching { availabilityChecker.check(context) }
            .getOrDefault(ArCoreAvailability.UNKNOWN)
        val guidance = ArCoreAvailabilityMappings.guidanceFor(availability)
        // Only SUPPORTED passes. Every other known availability value counts as FAIL.
        val status = when (availability) {
            ArCoreAvailability.SUPPORTED -> CheckStatus.PASS
            ArCoreAvailability.UNKNOWN -> CheckStatus.UNKNOWN
            else -> CheckStatus.FAIL
        }
        return CheckItem(
            id = "arcore",
            name = "ARCore 运行时",
            status = status,
            detail = guidance.detail,
            action = guidance.action,
        )
    }

    private fun checkCameraPermission(): CheckItem {
        // The permission is checked against the context, so this branch works even when no
        // activity is supplied.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            return CheckItem(
                id = "camera",
                name = "相机权限",
                status = CheckStatus.PASS,
                detail = "已授予相机权限",
            )
        }
        // 三态：FAIL=此前曾拒绝（系统建议展示理由）；WARN=其余情况（如尚未询问）
        val previouslyDenied = activityRef.get()?.let {
            // With no activity (none given, or one already collected) the let yields null, the
            // comparison with true is false, and the result falls into the WARN branch.
            ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA)
        } == true
        return if (previouslyDenied) {
            CheckItem(
                id = "camera",
                name = "相机权限",
                status = CheckStatus.FAIL,
                detail = "相机权限已被拒绝",
                action = "设置 → 应用 → 本应用 → 权限 → 相机「允许」",
            )
        } else {
            CheckItem(
                id = "camera",
                name = "相机权限",
                status = CheckStatus.WARN,
                detail = "相机权限尚未询问",
                action = "进入 AR 巡检时系统会请求相机权限，请允许",
            )
        }
    }

    private fun checkSensors(): CheckItem {
        // A null SensorManager makes both lookups false through the safe calls, which gives FAIL.
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val hasAccel = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
        val hasGyro = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
        // Having exactly one of the two sensors gives WARN. Both give PASS and neither gives FAIL.
        val status = when {
            hasAccel && hasGyro -> CheckStatus.PASS
            hasAccel || hasGyro -> CheckStatus.WARN
            else -> CheckStatus.FAIL
        }
        return CheckItem(
            id = "sensors",
            name = "传感器",
            status = status,
            detail = "加速度计：${if (hasAccel) "有" else "无"} · 陀螺仪：${if (hasGyro) "有" else "无"}",
            action = if (hasAccel && hasGyro) null else
                "AR 跟踪需要加速度计与陀螺仪；缺失将导致会话不可用",
        )
    }

    private fun checkStorage(): CheckItem {
        // If StatFs throws, the free space counts as 0 bytes, which forces FAIL.
        val free = runCatching { StatFs(context.filesDir.absolutePath).availableBytes }.getOrDefault(0L)
        val status = when {
            // Worked example: 300 MiB free is below 524,288,000 bytes but at least 104,857,600, so
            // it gives WARN. 50 MiB free gives FAIL.
            free >= STORAGE_PASS_BYTES -> CheckStatus.PASS
            free >= STORAGE_WARN_BYTES -> CheckStatus.WARN
            else -> CheckStatus.FAIL
        }
        return CheckItem(
            id = "storage",
            name = "存储",
            status = status,
            detail = "应用内部存储可用 ${formatBytes(free)}（阈值：≥500MB 通过 / ≥100MB 警告）",
            action = if (status == CheckStatus.PASS) null
            else "清理旧导出/报告，或释放设备存储空间（至少保留 500MB）",
        )
    }

    private fun checkMigration(): CheckItem {
        // The marker file takes precedence. Once it exists the result is PASS even if files remain
        // under store/.
        val done = File(context.filesDir, "room-migration-v1.done").isFile
        val legacyDir = File(context.filesDir, "store")
        // listFiles returns null when the directory is missing or is not a directory, so that case
        // counts as no legacy data. Subdirectories alone do not count either.
        val hasLegacy = legacyDir.listFiles()?.any { it.isFile } == true
        return when {
            done -> CheckItem(
                id = "migration",
                name = "数据迁移",
                status = CheckStatus.PASS,
                detail = "本地数据迁移已完成",
            )
            hasLegacy -> CheckItem(
                id = "migration",
                name = "数据迁移",
                status = CheckStatus.FAIL,
                detail = "检测到待迁移 JSON 数据（store/）但迁移未完成：fail-open 放行，数据可能未导入",
                action = "重启应用重试迁移；若反复失败请检查存储空间与数据完整性（旧文件只读保留，未丢失）",
            )
            else -> CheckItem(
                id = "migration",
                name = "数据迁移",
                status = CheckStatus.PASS,
                detail = "无历史 JSON 数据，无需迁移",
            )
        }
    }

    // -------- RTK 会话 --------

    private fun checkRtk(): CheckItem {
        // The flow value is read once, so the pose, link, signal and running flag below all come
        // from the same snapshot.
        val state = rtkState.value
        val pose = state.pose
        val link = linkLabel(state.linkState)
        val session = if (state.running) {
            "会话：已启动 · 链路：$link"
        } else {
            "会话：未启动 · 链路：$link"
        }
        val poseText = if (pose == null) {
            "最近位姿：无数据"
        } else {
            val quality = qualityLabel(pose.quality)
            val time = formatTime(pose.timestampMs)
            // East and north offsets are shown with two decimals.
            val e = "%.2f".format(pose.eastM)
            val n = "%.2f".format(pose.northM)
            "最近位姿：$quality @ $time（平面 E $e / N $n m）"
        }
        // 信号：无信号数据（或无法转换为快照）时以 EMPTY 描述
        val signalText = SignalQuality.describe(state.signal?.toSignalSnapshot() ?: SignalQuality.EMPTY)
        // When the session is not running the result is UNKNOWN whatever the link state is.
        // SEARCHING and WAITING_FIX both map to WARN.
        val status = when {
            !state.running -> CheckStatus.UNKNOWN
            state.linkState == RtkLinkState.FIXED -> CheckStatus.PASS
            state.linkState == RtkLinkState.LOST -> CheckStatus.FAIL
            else -> CheckStatus.WARN
        }
        // FIXED matches no branch here, so a passing RTK item carries no action.
        val action = when {
            !state.running ->
                "RTK 会话由 AR 巡检流程启动；未接入接收机时为占位通道"
            state.linkState == RtkLinkState.LOST ->
                "检查接收机供电、串口/蓝牙连接与差分链路后重启会话"
            state.linkState == RtkLinkState.WAITING_FIX ->
                "等待固定解：确认差分源已连接、天线开阔无遮挡"
            state.linkState == RtkLinkState.SEARCHING ->
                "确认接收机与差分源连接；搜索中持续等待"
            else -> null
        }
        return CheckItem(
            id = "rtk",
            name = "RTK 会话",
            status = status,
            detail = "$session · $poseText · 信号：$signalText",
            action = action,
        )
    }

    // -------- 数据资产 --------

    private fun checkAssets(): CheckItem {
        // use closes the asset stream after reading. Any failure to open or read turns into null
        // and is reported below as a missing asset.
        val bytes = runCatching {
            context.assets.open(ASSET_FULL_EXCHANGE).use { it.readBytes() }
        }.getOrNull()
        if (bytes == null) {
            return CheckItem(
                id = "assets",
                name = "数据资产",
                status = CheckStatus.FAIL,
                detail = "全量交换资产缺失（$ASSET_FULL_EXCHANGE）",
                action = "重新安装或更新应用以恢复内置资产",
            )
        }
        // The bytes are decoded as UTF-8 before parsing. The when covers only Ok and Failure and
        // has no else branch.
        return when (val result = PipelineExchangeV2Parser().parse(String(bytes, Charsets.UTF_8))) {
            is Outcome.Ok -> {
                val ex = result.value
                CheckItem(
                    id = "assets",
                    name = "数据资产",
                    status = CheckStatus.PASS,
                    detail = "资产在位（${formatBytes(bytes.size.toLong())}）：管段 ${ex.segments.size} / 管点 ${ex.nodes.size} / " +
                        "台账 ${ex.ledger?.size ?: 0} / 巡检 ${ex.inspections?.size ?: 0} / 标准：服务端检索（不随包）",
                )
            }
            is Outcome.Failure -> CheckItem(
                id = "assets",
                name = "数据资产",
                status = CheckStatus.FAIL,
                detail = "资产存在但解析失败：${result.reason.code}",
                action = "资产文件可能损坏；重新安装或更新应用",
            )
        }
    }

    // -------- 文案工具 --------

    private fun linkLabel(state: RtkLinkState): String = when (state) {
        // This when is used as an expression over the enum and has no else, so adding a link state
        // will not compile until it gets a label here.
        RtkLinkState.SEARCHING -> "搜索中"
        RtkLinkState.WAITING_FIX -> "等待固定解"
        RtkLinkState.FIXED -> "固定解"
        RtkLinkState.LOST -> "已丢失"
    }

    private fun qualityLabel(quality: PositionQuality): String = when (quality) {
        // Like linkLabel, this when is exhaustive over the enum, so every position quality must be
        // given a label.
        PositionQuality.FIXED -> "固定解"
        PositionQuality.FLOAT -> "浮动解"
        PositionQuality.SINGLE -> "单点解"
        PositionQuality.INVALID -> "无效"
    }

    /**
     * Locale.ROOT keeps the digits stable across locales. The time zone is the device default that
     * SimpleDateFormat uses.
     */
    private fun formatTime(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(epochMs))

    /**
     * The storage thresholds are binary megabytes. The PASS threshold is 500 × 1024 × 1024 =
     * 524,288,000 bytes and the WARN threshold is 104,857,600 bytes, which match the "500MB" and
     * "100MB" values shown in the storage detail text.
     */
    private companion object {
        const val ASSET_FULL_EXCHANGE = "exchange/pipeline-full-v2.json"
        const val STORAGE_PASS_BYTES = 500L * 1024 * 1024
        const val STORAGE_WARN_BYTES = 100L * 1024 * 1024
    }
}
