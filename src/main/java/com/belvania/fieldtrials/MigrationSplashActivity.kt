package com.belvania.fieldtrials

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.belvania.fieldtrials.backend.db.LegacyToSharedDatabaseMigrationWorker
import com.belvania.fieldtrials.databinding.ActivityMigrationSplashBinding

import java.util.UUID

/**
 * Enqueues [LegacyToSharedDatabaseMigrationWorker] and waits for it to finish before returning
 * with RESULT_OK. On a FAILED or CANCELLED state, shows a Retry button instead of dismissing.
 */
class MigrationSplashActivity : AppCompatActivity() {

  private lateinit var binding: ActivityMigrationSplashBinding

  private val uniqueWorkName = "legacy_to_shared"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityMigrationSplashBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.actionButton.setOnClickListener { retryMigration(it) }

    // Runs on every onCreate, recreation included; KEEP in enqueueMigration prevents a second copy
    // while one is pending or running.
    enqueueMigration()

    // Finish once the unique migration work reports a finished state.
    WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(uniqueWorkName).observe(this) { workInfos -> onWorkInfosUpdated(workInfos) }
  }

  private fun enqueueMigration(): UUID {
    binding.messageView.setText(R.string.migration_in_progress)
    val request =
      OneTimeWorkRequest.Builder(LegacyToSharedDatabaseMigrationWorker::class.java)
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        .addTag("legacy_db_migration")
        .build()
    // KEEP ignores this request while same-named work is unfinished; after failure or
    // cancellation, a retry enqueues fresh work.
    WorkManager.getInstance(this).enqueueUniqueWork(uniqueWorkName, ExistingWorkPolicy.KEEP, request)
    return request.id
  }

  private fun onWorkInfosUpdated(workInfos: List<WorkInfo>?) {
    // A null or empty list means the enqueued work is not visible yet, so keep waiting.
    if (workInfos.isNullOrEmpty() || !handleWorkInfos(workInfos)) return
    finishWithResult()
  }

  /**
   * Returns true if the MigrationSplashActivity should finish, false otherwise.
   *
   * Returns false while any work is not yet finished. A FAILED or CANCELLED state shows the Retry
   * button and keeps the splash up.
   */
  private fun handleWorkInfos(workInfos: List<WorkInfo>): Boolean {
    for (workInfo in workInfos) {
      // Entries are checked in order, so an unfinished entry keeps the splash up before any later
      // failure is shown.
      if (!workInfo.state.isFinished) return false
      if (workInfo.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED) {
        binding.actionButton.visibility = View.VISIBLE
        binding.messageView.setText(R.string.migration_failed)
        return false
      }
    }

    return true
  }

  private fun finishWithResult() {
    setResult(Activity.RESULT_OK)
    finish()
  }

  private fun retryMigration(@Suppress("UNUSED_PARAMETER") v: View) {
    binding.actionButton.visibility = View.GONE
    enqueueMigration()
  }
}
