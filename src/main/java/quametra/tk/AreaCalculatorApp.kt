/*
 * Creates, at application start, a Saved_Areas folder under the app's internal files directory and
 * exposes it through the companion's saveFolder.
 */
package quametra.tk

import android.app.Application

import java.io.File

class AreaCalculatorApp : Application() {

    override fun onCreate() {
        super.onCreate()
        saveFolder = File(filesDir.absolutePath + File.separator + areasFolder)
        if (!saveFolder.exists())
            saveFolder.mkdirs()
    }

    companion object {
        private const val areasFolder = "Saved_Areas"
        lateinit var saveFolder: File
    }
}
