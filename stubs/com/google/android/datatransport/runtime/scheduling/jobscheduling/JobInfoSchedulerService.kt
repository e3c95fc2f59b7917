// Stand-in for the data transport's job service (its real package is served only as an AAR).
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    override fun onStartJob(params: JobParameters) = false

    override fun onStopJob(params: JobParameters) = false
}
