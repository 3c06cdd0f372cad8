/*
 * Builds the app's whole object graph by hand and owns it for the process lifetime: one Room
 * database, the repositories over it, the use cases, the UI controllers and a lazily created RTK
 * session engine. Startup is gated. The init coroutine migrates JSON data, seeds first-run data,
 * opens startupReady and then runs the backend sync. The public Room repositories take
 * startupReady::await, so their calls suspend until that gate opens, while seeding uses its own
 * ungated repositories. The RTK engine is built from the stored channel config on first access,
 * and reloadRtkSession drops it so the next access rebuilds it.
 */
package com.galvevan.app

import android.content.Context
import com.galvevan.app.startup.AssetReader
import com.galvevan.app.startup.FirstRunSeeder
import com.galvevan.app.startup.MasterDataRecordingSyncClient
import com.galvevan.app.startup.SharedPreferencesStartupSyncStateStore
import com.galvevan.app.startup.StartupBackendSync
import com.galvevan.app.ui.ReleaseNotesLoader
import com.galvevan.app.ui.VersionCheckController
import com.galvevan.app.ui.guide.GuideController
import com.galvevan.app.ui.guide.GuidePreferences
import com.galvevan.app.ui.guide.SharedPreferencesGuidePreferences
import com.galvevan.core.ar.api.ArRuntime
import com.galvevan.core.ar.impl.ArCoreRuntime
import com.galvevan.core.data.FileAlignmentRepository
import com.galvevan.core.data.FileAttachmentRepository
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomChangeLogRepository
import com.galvevan.core.data.RoomInspectionRepository
import com.galvevan.core.data.RoomJunctionRepository
import com.galvevan.core.data.RoomLedgerInspectionRepository
import com.galvevan.core.data.RoomLedgerRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.RoomStandardRepository
import com.galvevan.core.data.RoomSyncRepository
import com.galvevan.core.data.RoomTransactionRunner
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.migration.RoomJsonMigrator
import com.galvevan.core.data.standards.RemoteStandardSearchRepository
import com.galvevan.core.data.sync.DefaultSyncClient
import com.galvevan.core.data.sync.SharedPreferencesSyncSettingsStore
import com.galvevan.core.data.sync.SyncConfig
import com.galvevan.core.data.sync.SyncNowUseCase
import com.galvevan.core.data.sync.SyncSettingsStore
import com.galvevan.core.data.version.DefaultVersionFeedRepository
import com.galvevan.core.data.version.VersionFeedRepository
import com.galvevan.core.device.AndroidRtkChannelEnvironment
import com.galvevan.core.device.NtripCorrectionController
import com.galvevan.core.device.PlaceholderRtkTransport
import com.galvevan.core.device.RelayCorrectionController
import com.galvevan.core.device.RtkChannelDecision
import com.galvevan.core.device.RtkChannelKind
import com.galvevan.core.device.RtkChannelSelector
import com.galvevan.core.device.RtkChannelState
import com.galvevan.core.device.RtkChannelStatus
import com.galvevan.core.device.RtkChannelStore
import com.galvevan.core.device.RtkCorrectionConfig
import com.galvevan.core.device.RtkCorrectionController
import com.galvevan.core.device.RtkCorrectionDecision
import com.galvevan.core.device.RtkCorrectionSelector
import com.galvevan.core.device.RtkSessionEngine
import com.galvevan.core.device.SharedPreferencesRtkChannelStore
import com.galvevan.core.device.TrajectoryRecorder
import com.galvevan.core.domain.alignment.SolveSingleMarkerAlignmentUseCase
import com.galvevan.core.domain.contract.AlignmentRepository
import com.galvevan.core.domain.contract.AreaRepository
import com.galvevan.core.domain.contract.AttachmentRepository
import com.galvevan.core.domain.contract.ChangeLogRepository
import com.galvevan.core.domain.contract.InspectionRepository
import com.galvevan.core.domain.contract.JunctionRepository
import com.galvevan.core.domain.contract.LedgerInspectionRepository
import com.galvevan.core.domain.contract.LedgerRepository
import com.galvevan.core.domain.contract.PipelineRepository
import com.galvevan.core.domain.contract.StandardRepository
import com.galvevan.core.domain.contract.StandardSearchRepository
import com.galvevan.core.domain.contract.SyncRepository
import com.galvevan.core.domain.contract.TransactionRunner
import com.galvevan.core.domain.usecase.AddDefectUseCase
import com.galvevan.core.domain.usecase.BuildInspectionReportUseCase
import com.galvevan.core.domain.usecase.ExportInspectionUseCase
import com.galvevan.core.domain.usecase.ExportModelingSyncUseCase
import com.galvevan.core.domain.usecase.ExportTrajectoryUseCase
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase
import com.galvevan.core.domain.usecase.ImportPipelineExchangeUseCase
import com.galvevan.core.domain.usecase.RecordInspectionPointUseCase
import com.galvevan.core.domain.usecase.RecordInspectionWithDefectUseCase
import com.galvevan.core.rtk.api.RtkConfig
import com.galvevan.core.rtk.api.TransportConfig
import com.galvevan.core.rtk.impl.BluetoothSppRtkTransport
import com.galvevan.core.rtk.impl.DefaultNtripClient
import com.galvevan.core.rtk.impl.DefaultRelayCorrectionSource
import com.galvevan.core.rtk.impl.UsbSerialRtkTransport
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 轻量手动 DI 容器。真实设备栈（Room/导出/同步）装配在此。 */
class AppContainer(context: Context) {
    /** Application 级 scope：承载与 Activity 生命周期解耦的后台任务（如同步）。 */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** RTK 引擎单例：各处共享同一会话。 */
    @Volatile
    private var rtkEngine: RtkSessionEngine? = null

    /**
     * The application context is captured by lambdas below (asset reader, release notes loader,
     * RTK transport factories) that run long after the constructor returns.
     */
    private val appContext: Context = context.applicationContext
    /** 应用版本号 → 导出数据集 exporter 标识（如 "galvevan/1.1.9"）。 */
    private val exporterVersion: String by lazy {
        // runCatching turns a failed package lookup into null. A null or blank version name
        // becomes "0.0.0", so a missing versionName yields "galvevan/0.0.0".
        val name = runCatching { appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName }.getOrNull()
        "galvevan/${name.orEmpty().ifBlank { "0.0.0" }}"
    }
    /**
     * This single database instance backs every Room repository, the transaction runner and the
     * migrator, so they all see the same data.
     */
    private val database = PipelineDatabase.build(context)
    private val roomMigrator = RoomJsonMigrator(context, database)
    /**
     * It is completed only in the finally block of the init coroutine. A failed migration or seed
     * therefore still releases the callers suspended in the gated repositories.
     */
    private val startupReady = CompletableDeferred<Unit>()

    /** 不等待启动就绪的仓库：仅供首启种子导入使用（种子在 startupReady 完成前执行）。 */
    private val seedAreaRepository = RoomAreaRepository(database)
    private val seedPipelineRepository = RoomPipelineRepository(database)
    private val seedLedgerRepository = RoomLedgerRepository(database)
    private val seedLedgerInspectionRepository = RoomLedgerInspectionRepository(database)
    private val seedStandardRepository = RoomStandardRepository(database)

    /**
     * Each gated repository suspends its calls on startupReady.await(), so screens that query
     * early wait for migration and seeding instead of reading a half-prepared database.
     */
    val areaRepository: AreaRepository = RoomAreaRepository(database, startupReady::await)
    val pipelineRepository: PipelineRepository = RoomPipelineRepository(database, startupReady::await)
    val junctionRepository: JunctionRepository = RoomJunctionRepository(database, startupReady::await)
    val changeLogRepository: ChangeLogRepository = RoomChangeLogRepository(database, startupReady::await)
    val inspectionRepository: InspectionRepository = RoomInspectionRepository(database, startupReady::await)
    /**
     * The file-backed repositories get no startup gate and can be used immediately.
     */
    val alignmentRepository: AlignmentRepository = FileAlignmentRepository(context)
    val attachmentRepository: AttachmentRepository = FileAttachmentRepository(context)
    val ledgerRepository: LedgerRepository = RoomLedgerRepository(database, startupReady::await)
    val ledgerInspectionRepository: LedgerInspectionRepository = RoomLedgerInspectionRepository(database, startupReady::await)
    val standardRepository: StandardRepository = RoomStandardRepository(database, startupReady::await)
    val syncRepository: SyncRepository = RoomSyncRepository(database, startupReady::await)
    /** 同步服务设置：在线标准查询、启动同步与手动同步共用。 */
    val syncSettingsStore: SyncSettingsStore = SharedPreferencesSyncSettingsStore(context)
    /** 在线标准查询。 */
    val standardSearchRepository: StandardSearchRepository = RemoteStandardSearchRepository(syncSettingsStore)
    /**
     * The transaction runner is not gated. The seeder's import use case shares it and must work
     * before the gate opens.
     */
    val transactionRunner: TransactionRunner = RoomTransactionRunner(database)
    /** RTK 通道配置存储。 */
    val rtkChannelStore: RtkChannelStore = SharedPreferencesRtkChannelStore(context)

    /**
     * Pipeline-exchange import works through the gated area and pipeline repositories, so it waits
     * for startup before writing.
     */
    val importPipelineUseCase = ImportPipelineExchangeUseCase(areaRepository, pipelineRepository)
    val importFullExchangeUseCase =
        ImportFullExchangeUseCase(
            areaRepository = areaRepository,
            pipelineRepository = pipelineRepository,
            ledgerRepository = ledgerRepository,
            ledgerInspectionRepository = ledgerInspectionRepository,
            transactionRunner = transactionRunner,
        )
    /** 启动时后台拉取全量包落库。 */
    val startupBackendSync =
        StartupBackendSync(
            settingsStore = syncSettingsStore,
            importFullExchange = importFullExchangeUseCase,
            stateStore = SharedPreferencesStartupSyncStateStore(context),
        )
    /**
     * The seeder gets its own ImportFullExchangeUseCase over the ungated seed repositories.
     * seedIfNeeded runs before startupReady completes, so gated repositories here would suspend
     * forever.
     */
    private val firstRunSeeder = FirstRunSeeder(
        importFullExchange = ImportFullExchangeUseCase(
            areaRepository = seedAreaRepository,
            pipelineRepository = seedPipelineRepository,
            ledgerRepository = seedLedgerRepository,
            ledgerInspectionRepository = seedLedgerInspectionRepository,
            transactionRunner = transactionRunner,
        ),
        assetReader = AssetReader {
            // The asset is read fresh on each invocation. use closes the reader even when reading
            // throws.
            appContext.assets.open("exchange/pipeline-full-v2.json").bufferedReader().use { it.readText() }
        },
        ledgerRepository = seedLedgerRepository,
        standardRepository = seedStandardRepository,
        areaRepository = seedAreaRepository,
        filesDir = appContext.filesDir,
    )
    /**
     * These use cases are single shared instances. The combined record-with-defect use case reuses
     * these exact two instances.
     */
    val recordInspectionPointUseCase = RecordInspectionPointUseCase(inspectionRepository)
    val solveMarkerAlignmentUseCase = SolveSingleMarkerAlignmentUseCase()
    val addDefectUseCase = AddDefectUseCase(inspectionRepository)

    val recordInspectionWithDefectUseCase =
        RecordInspectionWithDefectUseCase(recordInspectionPointUseCase, addDefectUseCase)

    /**
     * Passing exporterVersion here forces its lazy value during construction. Inspection exports
     * go to filesDir/exports.
     */
    val exportInspectionUseCase =
        ExportInspectionUseCase(
            inspectionRepository = inspectionRepository,
            attachmentRepository = attachmentRepository,
            exportRoot = File(context.filesDir, "exports"),
            exporterVersion = exporterVersion,
        )
    /**
     * Trajectory exports are written under filesDir/reports, separate from inspection exports.
     */
    val exportTrajectoryUseCase = ExportTrajectoryUseCase(
        reportsDir = java.io.File(context.filesDir, "reports"),
        appVersion = exporterVersion,
    )

    /**
     * The report reads from four repositories. The three Room-backed ones wait for startup, and
     * the attachment store does not.
     */
    val buildInspectionReportUseCase = BuildInspectionReportUseCase(
        inspectionRepository = inspectionRepository,
        pipelineRepository = pipelineRepository,
        areaRepository = areaRepository,
        attachmentRepository = attachmentRepository,
    )

    /** 导出 modeling 同步包。 */
    val exportModelingSyncUseCase =
        ExportModelingSyncUseCase(syncRepository = syncRepository, areaRepository = areaRepository, exporterVersion = exporterVersion)

    /**
     * 按次同步用例。同步客户端工厂在 [DefaultSyncClient] 外包一层
     * [MasterDataRecordingSyncClient]，把收到的原文交给 [StartupBackendSync.rememberManualSyncContent] 记录。
     */
    val syncNowUseCase =
        SyncNowUseCase(
            syncClientFactory = { config: SyncConfig ->
                MasterDataRecordingSyncClient(delegate = DefaultSyncClient(config)) { startupBackendSync.rememberManualSyncContent(it) }
            },
            exportInspection = exportInspectionUseCase,
            exportModelingSync = exportModelingSyncUseCase,
            importFullExchange = importFullExchangeUseCase,
            syncRepository = syncRepository,
        )

    /** 版本源：供版本检测使用。 */
    private val versionFeedRepository: VersionFeedRepository = DefaultVersionFeedRepository()
    /**
     * The feed is compared against the fixed local version string. Release notes are read from
     * assets on the IO dispatcher, and the controller's work runs in appScope. The system property
     * "versionfeed.url", when set, points the feed elsewhere (e.g. the backend stand-in).
     */
    val versionCheckController =
        VersionCheckController(
            repository = versionFeedRepository,
            currentVersion = "1.1.9",
            localNotesProvider = { withContext(Dispatchers.IO) { ReleaseNotesLoader.load(appContext.assets) } },
            scope = appScope,
            overrideFeedUrl = System.getProperty("versionfeed.url"),
        )

    /** ARCore 设备能力识别。 */
    val arRuntime: ArRuntime = ArCoreRuntime(context)

    /** 新手引导偏好与控制器（见 [GuideController]）。 */
    val guidePreferences: GuidePreferences = SharedPreferencesGuidePreferences(context)
    /**
     * The guide controller reads and writes the same preference store exposed above.
     */
    val guideController: GuideController = GuideController(guidePreferences)

    /**
     * Kotlin runs property initializers and init blocks in declaration order. So every repository
     * and use case above already exists when this coroutine starts.
     */
    init {
        // With Dispatchers.Main.immediate, a container constructed on the main thread starts this
        // body at once, up to its first suspension.
        appScope.launch {
            try {
                // Migration runs before seeding, so the seeder works against the migrated
                // database.
                roomMigrator.migrateIfNeeded()
                firstRunSeeder.seedIfNeeded()
            } finally {
                // Because this sits in finally, an exception from migration or seeding still opens
                // the gate, then propagates and skips the backend sync. SupervisorJob keeps that
                // failure from cancelling other appScope jobs.
                startupReady.complete(Unit)
            }
            // Backend sync starts only after the gate opens, since it imports through the gated
            // repositories.
            startupBackendSync.syncIfNeeded()
        }
    }

    /** 轨迹录制器：订阅 RTK 引擎状态；懒加载，每次开始录制时取用当前引擎。 */
    val trajectoryRecorder: TrajectoryRecorder by lazy {
        // The flow reads rtkSessionEngine each time recording starts, creating the engine if none
        // exists yet, so after reloadRtkSession the recorder follows the new engine.
        TrajectoryRecorder(stateFlow = flow { rtkSessionEngine.state.collect(this) }, scope = appScope)
    }

    /**
     * Double-checked creation: the volatile field is read without locking on the fast path. The
     * second check inside synchronized makes two concurrent first callers share one engine.
     */
    val rtkSessionEngine: RtkSessionEngine
        get() =
            rtkEngine ?: synchronized(this) {
                rtkEngine ?: createRtkSessionEngine().also { rtkEngine = it }
            }

    /** 停止可能正在运行的 RTK 会话；失败被忽略。 */
    fun pauseRtkSession() {
        // The stop runs asynchronously in appScope. If no engine exists yet, reading
        // rtkSessionEngine first creates one and then stops it.
        appScope.launch {
            runCatching { rtkSessionEngine.stop() }
        }
    }

    /**
     * This re-reads the saved channel config on every call. Calling it directly returns a new
     * engine that is not stored in rtkEngine.
     */
    fun createRtkSessionEngine(): RtkSessionEngine {
        val config = rtkChannelStore.load()
        // The correction controller is built before the channel choice, but only the Bluetooth and
        // USB branches pass it to the engine.
        val correctionController = buildCorrectionController(config.correction)
        // The selector weighs the stored config against what the Android environment offers. Each
        // decision yields an engine whose initial channel status names that kind.
        return when (val decision = RtkChannelSelector.select(config, AndroidRtkChannelEnvironment(appContext))) {
            is RtkChannelDecision.UseBluetoothSpp ->
                RtkSessionEngine(
                    transportFactory = { BluetoothSppRtkTransport(context = appContext) },
                    config = RtkConfig(transport = TransportConfig(baudRate = config.baudRate, deviceName = decision.deviceName)),
                    correctionController = correctionController,
                    initialChannel = RtkChannelStatus(kind = RtkChannelKind.BLUETOOTH_SPP, state = RtkChannelState.IDLE),
                    scope = appScope,
                )
            is RtkChannelDecision.UseUsbSerial ->
                RtkSessionEngine(
                    transportFactory = { UsbSerialRtkTransport(context = appContext) },
                    config =
                        RtkConfig(
                            transport =
                                TransportConfig(
                                    baudRate = config.baudRate,
                                    deviceName = decision.selector.takeIf { it.isNotBlank() },
                                ),
                        ),
                    correctionController = correctionController,
                    initialChannel = RtkChannelStatus(kind = RtkChannelKind.USB_SERIAL, state = RtkChannelState.IDLE),
                    scope = appScope,
                )
            is RtkChannelDecision.UsePlaceholder -> {
                // The transport is created once outside the factory, so every factory call returns
                // the same placeholder instance. The engine starts as NOT_CONFIGURED and carries
                // the selector's reason.
                val transport = PlaceholderRtkTransport(decision.reason)
                RtkSessionEngine(
                    transportFactory = { transport },
                    initialChannel =
                        RtkChannelStatus(
                            kind = RtkChannelKind.PLACEHOLDER,
                            state = RtkChannelState.NOT_CONFIGURED,
                            detail = decision.reason,
                        ),
                    scope = appScope,
                )
            }
        }
    }

    /**
     * Chooses between connecting directly to an NTRIP caster and pulling corrections from a server
     * relay. A null result means the engine runs without corrections.
     */
    private fun buildCorrectionController(config: RtkCorrectionConfig): RtkCorrectionController? =
        when (val decision = RtkCorrectionSelector.decide(config)) {
            is RtkCorrectionDecision.DirectNtrip ->
                NtripCorrectionController(client = DefaultNtripClient { rtkEngine?.latestGga }, config = decision.config)
            is RtkCorrectionDecision.ServerRelay ->
                RelayCorrectionController(source = DefaultRelayCorrectionSource(), config = decision.config)
            // A disabled config and an invalid config are treated alike: no correction controller
            // is created.
            RtkCorrectionDecision.Disabled,
            is RtkCorrectionDecision.Invalid,
            -> null
        }

    /**
     * 停止旧会话；下次访问 [rtkSessionEngine] 时按当前配置重新创建。
     * 旧会话的停止在 [appScope] 中异步进行，失败被忽略。
     */
    fun reloadRtkSession() {
        // The old engine is captured before the field is cleared. The next rtkSessionEngine access
        // then builds a fresh engine from the current config while the old one stops in the
        // background.
        val old = rtkEngine
        rtkEngine = null
        appScope.launch { runCatching { old?.stop() } }
    }
}
