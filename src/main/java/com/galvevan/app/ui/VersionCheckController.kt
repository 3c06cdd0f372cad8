/*
 * Runs version checks on the given scope and publishes the status and release notes as StateFlows
 * for observers. Each check loads the local notes once, resets the status to Checking, fetches the
 * feed (from overrideFeedUrl when set), and maps the outcome through resolveVersionStatus.
 */
package com.galvevan.app.ui

import com.galvevan.core.data.version.VersionFeedRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class VersionCheckController(
    private val repository: VersionFeedRepository,
    private val currentVersion: String,
    private val localNotesProvider: suspend () -> ReleaseNotes,
    private val scope: CoroutineScope,
    private val overrideFeedUrl: String? = null,
) {
    private val _status = MutableStateFlow<VersionStatus>(VersionStatus.Checking)
    val status: StateFlow<VersionStatus> = _status.asStateFlow()

    private val _notes = MutableStateFlow(ReleaseNotes.EMPTY)
    val notes: StateFlow<ReleaseNotes> = _notes.asStateFlow()

    private var job: Job? = null
    private var notesLoaded = false

    fun check() {
        // Cancelling the previous job makes a repeated call restart the check, so an older fetch
        // cannot overwrite a newer status.
        job?.cancel()
        job = scope.launch {
            loadNotesOnce()
            _status.value = VersionStatus.Checking
            val version = currentVersion
            val outcome = repository.fetch(overrideFeedUrl)
            _status.value = resolveVersionStatus(version, outcome)
        }
    }

    private suspend fun loadNotesOnce() {
        if (notesLoaded) return
        _notes.value = localNotesProvider()
        // The flag is set only after the provider returns, so a failed or cancelled load is
        // retried on the next check.
        notesLoaded = true
    }
}
