package com.galvevan.core.data.sync

import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.usecase.FullImportSummary

/** Import a pulled master-data exchange. */
internal suspend fun importPulledExchange(
    useCase: SyncNowUseCase,
    pulled: Outcome.Ok<String>,
): Outcome<FullImportSummary> = useCase.importFullExchange.import(pulled.value)
