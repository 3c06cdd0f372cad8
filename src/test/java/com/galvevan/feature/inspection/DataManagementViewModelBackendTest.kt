/*
 * Runs DataManagementViewModel against a local StubServer that serves the seed data in stubs/data.
 * The server keeps its state in a per-test temp directory, and the app side uses in-memory Room,
 * sync settings and RTK channel stores. The main dispatcher is Unconfined, so view-model
 * coroutines start on the calling thread. await blocks on the state flow until a picked value
 * exists. The tests cover report cleanup across a refresh, one-click sync through the Compose
 * screen with a good and then a wrong token, and pulling an NTRIP config that conflicts with the
 * local one.
 */
package com.galvevan.feature.inspection

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.app.ui.applyNtripConfigDto
import com.galvevan.app.ui.loadNtripConfigDto
import com.galvevan.core.common.Outcome
import com.galvevan.core.data.FileAttachmentRepository
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomInspectionRepository
import com.galvevan.core.data.RoomLedgerInspectionRepository
import com.galvevan.core.data.RoomLedgerRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.RoomSyncRepository
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.sync.DefaultSyncClient
import com.galvevan.core.data.sync.InMemorySyncSettingsStore
import com.galvevan.core.data.sync.NtripConfigDto
import com.galvevan.core.data.sync.SyncConfig
import com.galvevan.core.data.sync.SyncNowUseCase
import com.galvevan.core.data.sync.SyncPhase
import com.galvevan.core.device.InMemoryRtkChannelStore
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask
import com.galvevan.core.domain.usecase.ExportInspectionUseCase
import com.galvevan.core.domain.usecase.ExportModelingSyncUseCase
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase
import com.galvevan.testing.StubServer
import com.galvevan.testing.click
import com.galvevan.testing.node
import com.galvevan.testing.type
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Data management against the stand-in backend (stubs/Backend.java) on its seed data. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataManagementViewModelBackendTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test gets its own server state directory,
     * which tearDown deletes.
     */
    private val state = Files.createTempDirectory("backend").toFile()
    /**
     * The server accepts the token "tok"; the sync test relies on "wrong" being refused.
     */
    private val backend = StubServer("Backend", "tok", "stubs/data", state.path)
    private val baseUrl = "http://127.0.0.1:${backend.port}"
    private val db = Room.inMemoryDatabaseBuilder(app, PipelineDatabase::class.java).build()
    private val inspections = RoomInspectionRepository(db)
    private val attachments = FileAttachmentRepository(app)
    private val export = ExportInspectionUseCase(inspections, attachments, File(app.filesDir, "exports"), "test")
    /**
     * Export, import and the sync bookkeeping all use the same database as the view model, so data
     * pulled from the server lands where the view model reads it.
     */
    private val syncNow = SyncNowUseCase(
        syncClientFactory = { DefaultSyncClient(it) },
        exportInspection = export,
        exportModelingSync = ExportModelingSyncUseCase(RoomSyncRepository(db), RoomAreaRepository(db), "test"),
        importFullExchange = ImportFullExchangeUseCase(RoomAreaRepository(db), RoomPipelineRepository(db), RoomLedgerRepository(db), RoomLedgerInspectionRepository(db)),
        syncRepository = RoomSyncRepository(db),
    )
    private val settings = InMemorySyncSettingsStore()
    private val rtk = InMemoryRtkChannelStore()
    /**
     * Keeps every phase that one-click sync reports, in order, so the test can check the whole
     * sequence after the view model has seen only the latest one.
     */
    private val phases = mutableListOf<SyncPhase>()

    init {
        // Set per instance and reset in tearDown, so each test starts with an Unconfined main
        // dispatcher.
        Dispatchers.setMain(Dispatchers.Unconfined)
    }

    @After fun tearDown() {
        db.close()
        backend.close()
        state.deleteRecursively()
        Dispatchers.resetMain()
    }

    private fun model() = DataManagementViewModel(
        inspectionRepository = inspections,
        attachmentRepository = attachments,
        exportInspection = export::export,
        syncSettingsStore = settings,
        exportsDir = File(app.filesDir, "exports"),
        reportsDir = File(app.filesDir, "reports"),
        syncDefaults = null,
        oneClickSync = { config, onPhase -> syncNow.syncNow(config, null) { phases += it; onPhase(it) } },
        ntripConfigProvider = { rtk.loadNtripConfigDto() },
        ntripConfigApplier = { rtk.applyNtripConfigDto(it) },
    )

    /**
     * Takes the first state for which pick returns non-null and applies pick to it again to return
     * the value. The 30 s timeout fails the test instead of letting it hang.
     */
    private fun <T> await(vm: DataManagementViewModel, pick: (DataManagementViewModel.UiState) -> T?): T =
        runBlocking { withTimeout(30_000) { vm.state.first { pick(it) != null } }.let(pick)!! }

    @Test
    fun cleanupKeepsWhatWasUntickedAcrossARefresh() {
        // Three reports: the newest is kept, the other two are listed and ticked.
        val (a, b, c) = listOf("a.pdf", "b.pdf", "c.pdf").mapIndexed { i, name ->
            File(app.filesDir, "reports/$name").apply { parentFile!!.mkdirs(); writeText(name); setLastModified(1_000_000L * (i + 1)) }
        }
        val vm = model()
        // Waits for the initial load so the cleanup list exists before an item is toggled.
        await(vm) { it.takeUnless { s -> s.loading } }
        vm.toggleCleanupItem(a.absolutePath)
        vm.refresh()
        await(vm) { it.takeUnless { s -> s.loading } }
        vm.cleanupSelected()
        await(vm) { it.message?.takeIf { m -> m.startsWith("已清理") } }
        assertEquals(listOf(true, false, true), listOf(a, b, c).map { it.exists() })
    }

    @Test
    fun oneClickSyncPushesPullsAndReportsAWrongToken() {
        runBlocking {
            RoomAreaRepository(db).upsert(Area("a1", "North", createdAt = 1, updatedAt = 1))
            inspections.createTask(InspectionTask("t1", "a1", "巡检任务", createdAt = 1, updatedAt = 1))
            inspections.addPoint(InspectionPoint("p1", "t1", poseJson = "{}", inspectedAt = 10))
        }
        val vm = model()
        await(vm) { it.takeUnless { s -> s.loading } }
        Robolectric.buildActivity(ComponentActivity::class.java).use { screen ->
            val activity = screen.setup().get().apply { setContent { DataManagementScreen(vm, onBack = {}) } }
            activity.node("token（留空沿用当前）").type("tok")
            activity.node("保存配置").click()
            // Saving with only a token fails because the base URL is empty. The token field then
            // shows the masked "•••".
            assertEquals("配置无效：baseUrl 不能为空", vm.state.value.message)
            assertEquals("•••", activity.node("token（留空沿用当前）").config[SemanticsProperties.EditableText].text)
            activity.node("服务器地址").type(baseUrl)
            activity.node("保存配置").click()
            assertEquals("同步配置已保存", vm.state.value.message)
            activity.node("连接：在线")
        }
        // Draining the main looper after the activity closes runs any pending UI work before the
        // sync starts.
        shadowOf(Looper.getMainLooper()).idle()
        vm.oneClickSyncNow()
        val done = await(vm) { (it.oneClickStatus as? DataManagementViewModel.OneClickStatus.Done)?.summary }
        // A clean run has no errors, ends in DONE, and passes through both uploads and the pull.
        assertEquals(listOf<String>(), done.errors)
        assertEquals(SyncPhase.DONE, phases.last())
        assertTrue(phases.containsAll(listOf(SyncPhase.UPLOADING_INSPECTIONS, SyncPhase.UPLOADING_MODELING, SyncPhase.PULLING)))
        // Point p1 gives the push something to upload, and the server's seed data gives the pull
        // segments to update.
        assertTrue(done.inspectionsPushed > 0)
        assertTrue(done.segmentsUpdatedDown > 0)
        assertNotNull(await(vm) { it.lastSyncAtMs })

        // Dismissing clears the previous Done summary. Otherwise the next await would return it
        // immediately instead of the new run's summary.
        vm.dismissSyncSummary()
        vm.saveSyncConfig(baseUrl, "wrong")
        vm.oneClickSyncNow()
        val refused = await(vm) { (it.oneClickStatus as? DataManagementViewModel.OneClickStatus.Done)?.summary }
        // With the token "wrong", the inspection upload fails. That failure is the only error, and
        // nothing is pushed.
        assertTrue(refused.errors.single(), refused.errors.single().startsWith("巡检上行失败"))
        assertEquals(0, refused.inspectionsPushed)
    }

    @Test
    fun pulledNtripConfigAppliesOnlyAfterConfirmOnConflict() {
        val vm = model()
        vm.saveSyncConfig(baseUrl, "tok")
        vm.pullRemoteNtripConfig()
        // The server has no CORS account yet, so the pull only reports that. The wait ends when
        // pullingNtrip turns false.
        assertEquals("服务器尚未配置 CORS 账号", await(vm) { it.message?.takeIf { _ -> !it.pullingNtrip } })

        val remote = NtripConfigDto(NtripConfigDto.MODE_DIRECT_NTRIP, "127.0.0.1", 2101, "RTCM32", "user", "pw")
        // Pushes a config to the server directly with the valid token, so the next pull finds one.
        runBlocking { assertEquals(Outcome.Ok(Unit), DefaultSyncClient(SyncConfig(baseUrl, "tok")).pushNtripConfig(remote)) }
        // The local config differs from the server's only in its host, which creates the conflict.
        rtk.applyNtripConfigDto(remote.copy(ntripHost = "10.0.0.9"))
        vm.pullRemoteNtripConfig()
        // On conflict the server config is only held as pending, and the local host stays as it
        // was.
        assertEquals(remote, await(vm) { it.pendingRemoteNtrip })
        assertEquals("10.0.0.9", rtk.load().correction.ntripHost)

        // Confirming overwrites the local config with the pending one and clears the pending
        // value.
        vm.confirmApplyRemoteNtrip()
        assertEquals("已应用服务器 CORS 配置（已覆盖本地）", await(vm) { it.message?.takeIf { _ -> it.pendingRemoteNtrip == null } })
        assertEquals("127.0.0.1", rtk.load().correction.ntripHost)
        // A third pull finds local and server configs equal and reports that they match.
        vm.pullRemoteNtripConfig()
        assertEquals("本地与服务器 CORS 配置一致", await(vm) { it.message?.takeIf { m -> m.startsWith("本地") } })
    }
}
