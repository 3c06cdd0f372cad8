/*
 * Holds ledger devices and the inspections recorded against them, linked by the inspection's
 * deviceId column. Both tables are written in batches with replace-on-conflict, so re-importing a
 * device or inspection id overwrites the earlier row. devicesByCircuit compares circuits through
 * lower(), ignoring ASCII case, and orders by id.
 */
package com.galvevan.core.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvevan.core.data.db.entity.LedgerDeviceEntity
import com.galvevan.core.data.db.entity.LedgerInspectionEntity

@Dao
interface LedgerDao {
    /**
     * The id tiebreaker keeps devices imported at the same instant in a stable order between
     * calls.
     */
    @Query("SELECT * FROM ledger_devices ORDER BY importedAt DESC, id")
    suspend fun listDevices(): List<LedgerDeviceEntity>

    @Query("SELECT * FROM ledger_devices WHERE id = :id")
    suspend fun deviceById(id: String): LedgerDeviceEntity?

    @Query("SELECT * FROM ledger_devices WHERE lower(circuit) = lower(:circuit) ORDER BY id")
    suspend fun devicesByCircuit(circuit: String): List<LedgerDeviceEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDevices(items: List<LedgerDeviceEntity>)

    @Query("SELECT COUNT(*) FROM ledger_devices")
    suspend fun deviceCount(): Int

    @Query("SELECT * FROM ledger_inspections ORDER BY capturedAt DESC")
    suspend fun allInspections(): List<LedgerInspectionEntity>

    /**
     * The ledgerId argument is compared against the deviceId column, so it takes a device's id;
     * results are newest capture first.
     */
    @Query("SELECT * FROM ledger_inspections WHERE deviceId = :ledgerId ORDER BY capturedAt DESC")
    suspend fun inspectionsOfDevice(ledgerId: String): List<LedgerInspectionEntity>

    @Query("SELECT * FROM ledger_inspections ORDER BY capturedAt DESC LIMIT :limit")
    suspend fun recentInspections(limit: Int): List<LedgerInspectionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertInspections(items: List<LedgerInspectionEntity>)

    @Query("SELECT COUNT(*) FROM ledger_inspections")
    suspend fun inspectionCount(): Int
}
