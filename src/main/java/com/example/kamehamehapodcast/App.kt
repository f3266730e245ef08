package com.example.kamehamehapodcast

import android.app.Application
import androidx.work.Configuration
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()

        // Built once and installed as Coil's singleton loader, so every Coil request shares these
        // caches and this client.
        val imageLoader = ImageLoader.Builder(this)
            .crossfade(true)
            // Memory Cache (z.B. 25% des App-RAMs)
            .memoryCache {
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            // Disk Cache (z.B. 300 MB)
            .diskCache {
                // 300L * 1024 * 1024 = 314 572 800 bytes, kept under cacheDir/image_cache, which
                // the system may clear.
                DiskCache.Builder()
                    .directory(File(cacheDir, "image_cache"))
                    .maxSizeBytes(300L * 1024L * 1024L) // 300 MB
                    .build()
            }
            // OkHttp mit sinnvollen Defaults (Timeouts, Retry)
            .okHttpClient {
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()
            }
            .build()

        // Weltweit setzen:
        Coil.setImageLoader(imageLoader)
    }

    // No content provider initialises WorkManager, so it starts on demand with this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
