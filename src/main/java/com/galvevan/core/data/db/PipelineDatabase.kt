/*
 * Declares the Room database over the listed entity classes at schema version 5, exposes one DAO
 * accessor per data area, and opens the file through build. build registers the four single-step
 * migrations, so Room can chain them from any stored version 1 to 4 up to 5. If no matching chain
 * exists, there is no destructive fallback, so opening the file throws instead of wiping its data.
 */
package com.galvevan.core.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.galvevan.core.data.db.dao.AlignmentRecordDao
import com.galvevan.core.data.db.dao.AnchorRecordDao
import com.galvevan.core.data.db.dao.AreaDao
import com.galvevan.core.data.db.dao.AttachmentDao
import com.galvevan.core.data.db.dao.ChangeLogDao
import com.galvevan.core.data.db.dao.InspectionDao
import com.galvevan.core.data.db.dao.LedgerDao
import com.galvevan.core.data.db.dao.MarkerDescriptorDao
import com.galvevan.core.data.db.dao.PipelineDao
import com.galvevan.core.data.db.dao.RecordingDatasetDao
import com.galvevan.core.data.db.dao.SegmentJunctionDao
import com.galvevan.core.data.db.dao.StandardDao
import com.galvevan.core.data.db.dao.SyncOutboxDao
import com.galvevan.core.data.db.entity.AlignmentRecordEntity
import com.galvevan.core.data.db.entity.AnchorRecordEntity
import com.galvevan.core.data.db.entity.AreaEntity
import com.galvevan.core.data.db.entity.AttachmentEntity
import com.galvevan.core.data.db.entity.DefectRecordEntity
import com.galvevan.core.data.db.entity.DefectStatusEventEntity
import com.galvevan.core.data.db.entity.GeometryChangeRecordEntity
import com.galvevan.core.data.db.entity.InspectionPointEntity
import com.galvevan.core.data.db.entity.InspectionTaskEntity
import com.galvevan.core.data.db.entity.LedgerDeviceEntity
import com.galvevan.core.data.db.entity.LedgerInspectionEntity
import com.galvevan.core.data.db.entity.MarkerDescriptorEntity
import com.galvevan.core.data.db.entity.PipelineNodeEntity
import com.galvevan.core.data.db.entity.PipelineSegmentEntity
import com.galvevan.core.data.db.entity.RecordingDatasetEntity
import com.galvevan.core.data.db.entity.SegmentJunctionEntity
import com.galvevan.core.data.db.entity.StandardEntity
import com.galvevan.core.data.db.entity.SyncOutboxEntity

/**
 * 应用主库 [PipelineDatabase.NAME]（`pipeline.db`）。版本演进只走显式迁移（见 [Migrations]），
 * 不使用 fallbackToDestructiveMigration。
 */
@Database(
    entities = [
        AreaEntity::class,
        PipelineNodeEntity::class,
        InspectionTaskEntity::class,
        InspectionPointEntity::class,
        DefectRecordEntity::class,
        DefectStatusEventEntity::class,
        AttachmentEntity::class,
        SyncOutboxEntity::class,
        PipelineSegmentEntity::class,
        LedgerDeviceEntity::class,
        LedgerInspectionEntity::class,
        StandardEntity::class,
        RecordingDatasetEntity::class,
        AnchorRecordEntity::class,
        MarkerDescriptorEntity::class,
        AlignmentRecordEntity::class,
        GeometryChangeRecordEntity::class,
        SegmentJunctionEntity::class,
    ],
    version = 5,
    exportSchema = true,
)
/**
 * Room generates the concrete subclass. version must equal the endVersion of the last registered
 * migration, which is 5 in MIGRATION_4_5. exportSchema makes Room write each version's schema to a
 * JSON file at build time.
 */
abstract class PipelineDatabase : RoomDatabase() {
    /**
     * The generated class implements these accessors, and each returns a DAO bound to this
     * database instance.
     */
    abstract fun pipelineDao(): PipelineDao
    abstract fun ledgerDao(): LedgerDao
    abstract fun standardDao(): StandardDao
    abstract fun recordingDatasetDao(): RecordingDatasetDao
    abstract fun anchorRecordDao(): AnchorRecordDao
    abstract fun markerDescriptorDao(): MarkerDescriptorDao
    abstract fun alignmentRecordDao(): AlignmentRecordDao
    abstract fun inspectionDao(): InspectionDao
    abstract fun changeLogDao(): ChangeLogDao
    abstract fun syncOutboxDao(): SyncOutboxDao
    abstract fun areaDao(): AreaDao
    abstract fun segmentJunctionDao(): SegmentJunctionDao
    abstract fun attachmentDao(): AttachmentDao

    /**
     * build passes applicationContext, so the database never holds an Activity or Service context
     * for its lifetime. Each call builds a new instance over the same file.
     */
    companion object {
        /** 库文件名。 */
        const val NAME = "pipeline.db"

        /**
         * 构建数据库，按序注册 [Migrations.MIGRATION_1_2] 到 [Migrations.MIGRATION_4_5] 的显式迁移。
         */
        fun build(context: Context): PipelineDatabase =
            Room.databaseBuilder(context.applicationContext, PipelineDatabase::class.java, NAME)
                .addMigrations(
                    Migrations.MIGRATION_1_2,
                    Migrations.MIGRATION_2_3,
                    Migrations.MIGRATION_3_4,
                    Migrations.MIGRATION_4_5,
                )
                .build()
    }
}
