/*
 * Exercises InspectionViewModel over in-memory Room and file attachments. ShadowPdfDocument stands
 * in for PdfDocument here so that reports render under Robolectric. seedPoint adds one area, one
 * task and point p1 at plan 1000, 2000. await blocks on the state flow until a picked value
 * exists. One test adds two defects with photos, exports and builds a PDF report; the other enters
 * a negative measurement through the Compose screen and checks that nothing was stored.
 */
package com.galvevan.feature.inspection

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.FileAttachmentRepository
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomInspectionRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.AttachmentOwnerType
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask
import com.galvevan.core.domain.entity.Severity
import com.galvevan.core.domain.usecase.AddDefectUseCase
import com.galvevan.core.domain.usecase.BuildInspectionReportUseCase
import com.galvevan.core.domain.usecase.DefectInput
import com.galvevan.core.domain.usecase.ExportInspectionUseCase
import com.galvevan.feature.inspection.report.InspectionReportPdfRenderer
import com.galvevan.testing.ShadowPdfDocument
import com.galvevan.testing.click
import com.galvevan.testing.node
import com.galvevan.testing.type
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowPdfDocument::class])
class InspectionViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, PipelineDatabase::class.java).build()
    private val inspections = RoomInspectionRepository(db)
    private val attachments = FileAttachmentRepository(app)

    init {
        // Unconfined main makes view-model coroutines start on the calling thread; tearDown resets
        // it.
        Dispatchers.setMain(Dispatchers.Unconfined)
    }

    @After fun tearDown() {
        db.close()
        Dispatchers.resetMain()
    }

    private fun model() = InspectionViewModel(
        inspectionRepository = inspections,
        pipelineRepository = RoomPipelineRepository(db),
        attachmentRepository = attachments,
        addDefectUseCase = AddDefectUseCase(inspections),
        exportInspectionUseCase = ExportInspectionUseCase(inspections, attachments, File(app.filesDir, "exports"), "test"),
        buildInspectionReportUseCase = BuildInspectionReportUseCase(inspections, RoomPipelineRepository(db), RoomAreaRepository(db), attachments),
        pdfRenderer = InspectionReportPdfRenderer(),
        ledgerExportDirectory = app.filesDir,
        reportDirectory = File(app.filesDir, "reports"),
        connectRtkSession = null,
    )

    private fun seedPoint() = runBlocking {
        RoomAreaRepository(db).upsert(Area("a1", "North", createdAt = 1, updatedAt = 1))
        inspections.createTask(InspectionTask("t1", "a1", "巡检任务", createdAt = 1, updatedAt = 1))
        inspections.addPoint(InspectionPoint("p1", "t1", poseJson = "{}", planXmm = 1000, planYmm = 2000, inspectedAt = 10))
    }

    private fun <T> await(vm: InspectionViewModel, pick: (InspectionViewModel.UiState) -> T?): T =
        runBlocking { withTimeout(20_000) { vm.state.first { pick(it) != null } }.let(pick)!! }

    @Test
    fun addDefectWithPhotoThenExportAndReport() {
        seedPoint()
        val vm = model()
        // The row only exists after the view model's first load. Selecting it makes
        // selectedDefects follow p1.
        val row = await(vm) { it.rows.firstOrNull() }
        vm.select(row)
        // The 12 in this input is read back below as measuredValueMm. Each photo is passed as a
        // lambda that opens its own stream.
        vm.addDefect("p1", DefectInput(DefectCategory.LEAK, Severity.HIGH, "接口渗水", 12, 300), listOf({ "jpeg".byteInputStream() }))
        assertEquals("已添加缺陷（照片 1 张）", await(vm) { it.message?.takeIf { m -> m.startsWith("已添加") } })
        val defect = await(vm) { it.selectedDefects.firstOrNull() }
        assertEquals(12, defect.measuredValueMm)
        val photos = runBlocking { attachments.byOwner(AttachmentOwnerType.DEFECT, defect.id) }
        // The single stored photo must hold exactly the bytes that were supplied.
        assertEquals("jpeg", attachments.resolve(photos.single()).readText())
        vm.addDefect("p1", DefectInput(DefectCategory.OTHER, Severity.LOW), listOf({ "a".byteInputStream() }, { "b".byteInputStream() }))
        // The second defect brings two photos, so the row shows two defects and 1 + 2 = 3
        // attachments.
        assertEquals(3, await(vm) { it.rows.firstOrNull()?.takeIf { r -> r.defectCount == 2 } }.attachmentCount)

        vm.exportAll()
        val export = await(vm) { it.lastExportFile }
        // The export must carry the first defect's description text.
        assertTrue(export.readText().contains("接口渗水"))

        vm.buildReport()
        val report = await(vm) { it.lastReportFile }
        assertEquals(File(app.filesDir, "reports"), report.parentFile)
        // Every PDF file starts with the four bytes "%PDF", so this checks a real PDF was written
        // into the reports directory.
        assertEquals("%PDF", report.readBytes().copyOf(4).decodeToString())
    }

    @Test
    fun invalidMeasurementIsReportedAndNothingStored() {
        seedPoint()
        val vm = model()
        await(vm) { it.rows.firstOrNull() }
        Robolectric.buildActivity(ComponentActivity::class.java).use { screen ->
            val activity = screen.setup().get().apply { setContent { InspectionScreen(vm, onBack = {}) } }
            activity.node("编号 p1").click()
            activity.node("添加缺陷").click()
            // The message below names distanceMm, so this field feeds that input and -40 is
            // rejected as negative.
            activity.node("测距 (mm)").type("-40")
            activity.node("保存").click()
            assertEquals("添加失败：distanceMm 不能为负：-40", await(vm) { it.message })
        }
        // Draining the main looper after the activity closes lets any pending work finish before
        // the defects are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, runBlocking { inspections.allDefects() }.size)
    }
}
