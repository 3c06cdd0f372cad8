/*
 * Holds the Room schema upgrades as ordered lists of raw SQL, one list per version step, each
 * wrapped in a Migration whose migrate body passes the list to execSQL one entry at a time. Each
 * step expects the schema left by the step before it. A version 1 file therefore reaches version 5
 * only by running 1→2, 2→3, 3→4 and 4→5 in turn; for example, the 4→5 step alters
 * segment_junctions, which only 2→3 creates. Every entry holds exactly one statement because
 * execSQL runs one statement per call. CREATE entries use IF NOT EXISTS, so a table or index that
 * already exists is skipped, while ALTER TABLE ADD COLUMN has no such guard and fails if the
 * column is already present.
 */
package com.galvevan.core.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * 数据库迁移清单：每个版本区间一份 SQL 列表及对应的 [Migration]，迁移时按序逐句执行该列表。
 */
object Migrations {

    /** v1 → v2：新增台账三张表与三个索引。 */
    val SQL_1_2: List<String> = listOf(
        // ── 台账设备 ──
        """
        CREATE TABLE IF NOT EXISTS `ledger_devices` (
            `id` TEXT NOT NULL,
            `circuit` TEXT NOT NULL,
            `seq` INTEGER NOT NULL,
            `no` TEXT,
            `manufacturer` TEXT,
            `model` TEXT,
            `name` TEXT NOT NULL,
            `cablePath` TEXT,
            `location` TEXT,
            `lat` REAL,
            `lon` REAL,
            `cableModel` TEXT,
            `length` REAL,
            `commissionDate` TEXT,
            `remark` TEXT,
            `deviceType` TEXT,
            PRIMARY KEY(`id`)
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS `index_ledger_devices_circuit` ON `ledger_devices` (`circuit`)",

        // ── 缺陷台账 ──
        """
        CREATE TABLE IF NOT EXISTS `ledger_inspections` (
            `id` TEXT NOT NULL,
            `ledgerId` TEXT NOT NULL,
            `xMm` INTEGER,
            `yMm` INTEGER,
            `altMm` INTEGER,
            `faultType` TEXT,
            `severity` TEXT,
            `description` TEXT,
            `reporter` TEXT,
            `status` TEXT,
            `inspectionType` TEXT,
            `inspectionDate` INTEGER,
            `photos` TEXT NOT NULL,
            `createdAt` INTEGER,
            `updatedAt` INTEGER,
            PRIMARY KEY(`id`)
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS `index_ledger_inspections_ledgerId` ON `ledger_inspections` (`ledgerId`)",

        // ── 标准库 ──
        """
        CREATE TABLE IF NOT EXISTS `standards` (
            `id` TEXT NOT NULL,
            `category` TEXT NOT NULL,
            `title` TEXT NOT NULL,
            `content` TEXT NOT NULL,
            `tags` TEXT NOT NULL,
            `source` TEXT,
            PRIMARY KEY(`id`)
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS `index_standards_category` ON `standards` (`category`)",
    )

    /** 1 → 2：逐句执行 [SQL_1_2]。 */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        // Room calls this when the stored file is at version 1. It runs inside the upgrade
        // transaction, so if any statement throws, the whole step rolls back and the file stays at
        // version 1.
        override fun migrate(db: SupportSQLiteDatabase) {
            // Order within SQL_1_2 matters because each CREATE INDEX names the table created by
            // the entry just before it; moving an index ahead of its table makes execSQL fail on a
            // missing table.
            for (sql in SQL_1_2) db.execSQL(sql)
        }
    }

    // ── 2 → 3：空间建模表 ──
    private val MODELING_TABLES: List<String> = listOf(
        // ── 管段交汇 ──
        """
        CREATE TABLE IF NOT EXISTS `segment_junctions` (
            `id` TEXT NOT NULL,
            `areaId` TEXT NOT NULL,
            `hostSegmentId` TEXT NOT NULL,
            `chainageM` REAL NOT NULL,
            `type` TEXT NOT NULL,
            `branchSegmentId` TEXT,
            `nodeId` TEXT,
            `diameterMm` INTEGER,
            `note` TEXT,
            `source` TEXT NOT NULL,
            `createdAt` INTEGER NOT NULL,
            `updatedAt` INTEGER NOT NULL,
            PRIMARY KEY(`id`)
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS `index_segment_junctions_hostSegmentId` ON `segment_junctions` (`hostSegmentId`)",
        "CREATE INDEX IF NOT EXISTS `index_segment_junctions_branchSegmentId` ON `segment_junctions` (`branchSegmentId`)",

        // ── 几何变更记录 ──
        """
        CREATE TABLE IF NOT EXISTS `geometry_change_records` (
            `id` TEXT NOT NULL,
            `areaId` TEXT NOT NULL,
            `segmentId` TEXT NOT NULL,
            `operation` TEXT NOT NULL,
            `beforeJson` TEXT,
            `afterJson` TEXT NOT NULL,
            `rtkTier` TEXT,
            `hdop` REAL,
            `satellites` INTEGER,
            `calibrationRef` TEXT,
            `operator` TEXT,
            `deviceFingerprint` TEXT,
            `appVersion` TEXT,
            `appliedAt` INTEGER NOT NULL,
            `syncState` TEXT NOT NULL,
            `note` TEXT,
            PRIMARY KEY(`id`)
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS `index_geometry_change_records_segmentId` ON `geometry_change_records` (`segmentId`)",
        "CREATE INDEX IF NOT EXISTS `index_geometry_change_records_segmentId_appliedAt` ON `geometry_change_records` (`segmentId`, `appliedAt`)",
    )

    /** 管段几何来源列：NOT NULL 新列带默认值，老行取默认。 */
    private val SEGMENT_GEOMETRY_COLUMNS: List<String> = listOf(
        "ALTER TABLE `pipeline_segments` ADD COLUMN `geometrySource` TEXT NOT NULL DEFAULT 'IMPORT'",
        "ALTER TABLE `pipeline_segments` ADD COLUMN `revision` INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE `pipeline_segments` ADD COLUMN `surveyedAt` INTEGER",
    )

    /** 巡检结构化列，全部可空。 */
    private val INSPECTION_COLUMNS: List<String> = listOf(
        // inspection_tasks
        "ALTER TABLE `inspection_tasks` ADD COLUMN `patrolType` TEXT",
        "ALTER TABLE `inspection_tasks` ADD COLUMN `weather` TEXT",
        "ALTER TABLE `inspection_tasks` ADD COLUMN `lineName` TEXT",
        "ALTER TABLE `inspection_tasks` ADD COLUMN `terminalRange` TEXT",
        "ALTER TABLE `inspection_tasks` ADD COLUMN `patrolScope` TEXT",
        "ALTER TABLE `inspection_tasks` ADD COLUMN `handlingOpinion` TEXT",
        "ALTER TABLE `inspection_tasks` ADD COLUMN `remark` TEXT",
        // defect_records
        "ALTER TABLE `defect_records` ADD COLUMN `defectGrade` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `gradeSource` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `defectBasis` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `stateQuantity` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `stateQuantityValue` REAL",
        "ALTER TABLE `defect_records` ADD COLUMN `stateQuantityUnit` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `equipmentBrand` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `equipmentModel` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `componentCode` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `componentPath` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `status` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `foundAt` INTEGER",
        "ALTER TABLE `defect_records` ADD COLUMN `plannedFixAt` INTEGER",
        "ALTER TABLE `defect_records` ADD COLUMN `fixedAt` INTEGER",
        "ALTER TABLE `defect_records` ADD COLUMN `fixResult` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `acceptance` TEXT",
        "ALTER TABLE `defect_records` ADD COLUMN `updatedAt` INTEGER",
        "ALTER TABLE `defect_records` ADD COLUMN `deadlineAt` INTEGER",
        // inspection_points
        "ALTER TABLE `inspection_points` ADD COLUMN `componentCode` TEXT",
        "ALTER TABLE `inspection_points` ADD COLUMN `componentPath` TEXT",
        "ALTER TABLE `inspection_points` ADD COLUMN `positionSource` TEXT",
        "ALTER TABLE `inspection_points` ADD COLUMN `positionQuality` TEXT",
        "ALTER TABLE `inspection_points` ADD COLUMN `calibrationRef` TEXT",
        "ALTER TABLE `inspection_points` ADD COLUMN `correctionSource` TEXT",
        "ALTER TABLE `inspection_points` ADD COLUMN `rtkSigmaHM` REAL",
        "ALTER TABLE `inspection_points` ADD COLUMN `rtkSigmaVM` REAL",
        "ALTER TABLE `inspection_points` ADD COLUMN `hdop` REAL",
        "ALTER TABLE `inspection_points` ADD COLUMN `pdop` REAL",
        "ALTER TABLE `inspection_points` ADD COLUMN `satCount` INTEGER",
        "ALTER TABLE `inspection_points` ADD COLUMN `epochs` INTEGER",
        "ALTER TABLE `inspection_points` ADD COLUMN `coordSystem` TEXT",
        // attachments
        "ALTER TABLE `attachments` ADD COLUMN `latDeg` REAL",
        "ALTER TABLE `attachments` ADD COLUMN `lonDeg` REAL",
        "ALTER TABLE `attachments` ADD COLUMN `planXmm` INTEGER",
        "ALTER TABLE `attachments` ADD COLUMN `planYmm` INTEGER",
        "ALTER TABLE `attachments` ADD COLUMN `bearingDeg` REAL",
        "ALTER TABLE `attachments` ADD COLUMN `capturedAt` INTEGER",
        "ALTER TABLE `attachments` ADD COLUMN `deviceLabel` TEXT",
        "ALTER TABLE `attachments` ADD COLUMN `positionQuality` TEXT",
    )

    /** 老数据一次性回填。 */
    private val INSPECTION_BACKFILL: List<String> = listOf(
        // 旧 severity(HIGH/MEDIUM/LOW) 映射到 defectGrade。
        """
        UPDATE `defect_records`
        SET `defectGrade` = CASE `severity`
                WHEN 'HIGH'   THEN 'CRITICAL'
                WHEN 'MEDIUM' THEN 'SERIOUS'
                WHEN 'LOW'    THEN 'GENERAL'
                ELSE NULL END
        WHERE `severity` IS NOT NULL
        """.trimIndent(),
        // 已得到等级的行标记等级来源。
        "UPDATE `defect_records` SET `gradeSource` = 'LEGACY_MAPPED' WHERE `defectGrade` IS NOT NULL",
        // 无状态的老缺陷标为 LEGACY_NOT_TRACKED。
        """
        UPDATE `defect_records`
        SET `status` = 'LEGACY_NOT_TRACKED'
        WHERE `status` IS NULL
        """.trimIndent(),
        // foundAt / updatedAt 缺省取 createdAt。
        "UPDATE `defect_records` SET `foundAt` = `createdAt` WHERE `foundAt` IS NULL",
        "UPDATE `defect_records` SET `updatedAt` = `createdAt` WHERE `updatedAt` IS NULL",
        // 有位姿的老点位标记来源为 AR_ALIGN。
        """
        UPDATE `inspection_points`
        SET `positionSource` = 'AR_ALIGN'
        WHERE `poseJson` IS NOT NULL AND `positionSource` IS NULL
        """.trimIndent(),
    )

    // 缺陷状态变更事件表。
    private val DEFECT_STATUS_EVENTS: List<String> = listOf(
        """
        CREATE TABLE IF NOT EXISTS `defect_status_events` (
            `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
            `defectId` TEXT NOT NULL,
            `fromStatus` TEXT,
            `toStatus` TEXT NOT NULL,
            `at` INTEGER NOT NULL,
            `actor` TEXT,
            `note` TEXT
        )
        """.trimIndent(),
        "CREATE INDEX IF NOT EXISTS `index_defect_status_events_defectId_at` " +
            "ON `defect_status_events` (`defectId`, `at`)",
    )

    /** 2 → 3 的完整 SQL：建模表、管段几何列、巡检列、缺陷状态事件表，最后回填老数据。 */
    val SQL_2_3: List<String> = MODELING_TABLES + SEGMENT_GEOMETRY_COLUMNS +
        INSPECTION_COLUMNS + DEFECT_STATUS_EVENTS + INSPECTION_BACKFILL

    /** 2 → 3：逐句执行 [SQL_2_3]。 */
    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        // SQL_2_3 must keep INSPECTION_BACKFILL last, because its UPDATEs write defectGrade,
        // gradeSource, status, foundAt, updatedAt and positionSource, which exist only after
        // INSPECTION_COLUMNS has run. Inside the backfill, the gradeSource update depends on the
        // defectGrade mapping before it. A row with severity 'HIGH' gets defectGrade 'CRITICAL'
        // and then gradeSource 'LEGACY_MAPPED'. A row with severity 'URGENT' falls to ELSE NULL
        // and keeps a null gradeSource.
        override fun migrate(db: SupportSQLiteDatabase) {
            // geometrySource and revision are NOT NULL, so they carry DEFAULT values: SQLite
            // rejects adding a NOT NULL column without a non-null default. Existing segments then
            // read 'IMPORT' and 0. foundAt and updatedAt copy createdAt, so they stay null on any
            // row whose createdAt is null.
            for (sql in SQL_2_3) db.execSQL(sql)
        }
    }

    /** 3 → 4：管段加同步基线版本列，老行取 0。 */
    val SQL_3_4: List<String> = listOf(
        "ALTER TABLE `pipeline_segments` ADD COLUMN `syncBaseRevision` INTEGER NOT NULL DEFAULT 0",
    )

    /** 3 → 4：逐句执行 [SQL_3_4]。 */
    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        // After the last step of the path, Room compares the resulting tables with the declared
        // entities and throws if a column, type, nullability or index differs. The column added
        // here must therefore match the definition in PipelineSegmentEntity exactly, including NOT
        // NULL and the default.
        override fun migrate(db: SupportSQLiteDatabase) {
            // Running this again on a file that already has syncBaseRevision fails with a
            // duplicate column error, since ADD COLUMN has no IF NOT EXISTS form.
            for (sql in SQL_3_4) db.execSQL(sql)
        }
    }

    /** 4 → 5：节点与管段交汇加同步基线版本列，老行取 0。 */
    val SQL_4_5: List<String> = listOf(
        "ALTER TABLE `pipeline_nodes` ADD COLUMN `syncBaseRevision` INTEGER NOT NULL DEFAULT 0",
        "ALTER TABLE `segment_junctions` ADD COLUMN `syncBaseRevision` INTEGER NOT NULL DEFAULT 0",
    )

    /** 4 → 5：逐句执行 [SQL_4_5]。 */
    val MIGRATION_4_5: Migration = object : Migration(4, 5) {
        // This step alters segment_junctions, which only MIGRATION_2_3 creates through
        // MODELING_TABLES. It works only on a file that has already been through 2→3, which Room
        // guarantees by chaining the steps in order.
        override fun migrate(db: SupportSQLiteDatabase) {
            // Both ALTERs run in list order within one step; if the second fails, the upgrade
            // transaction also undoes the first, and the file stays at version 4.
            for (sql in SQL_4_5) db.execSQL(sql)
        }
    }
}
