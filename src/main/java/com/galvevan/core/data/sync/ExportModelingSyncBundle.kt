package com.galvevan.core.data.sync

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.usecase.ModelingSyncBundle

/** Export the modeling sync bundle to be pushed. */
internal suspend fun exportModelingSyncBundle(useCase: SyncNowUseCase): Outcome<ModelingSyncBundle> =
    useCase.exportModelingSync.export()
