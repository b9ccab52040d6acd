/*
 * WorkManager is built lazily, using this default configuration on first use.
 */
package com.example.webapp

import android.app.Application
import androidx.work.Configuration

// Lets WorkManager start on demand, with no startup provider.
class WebApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
