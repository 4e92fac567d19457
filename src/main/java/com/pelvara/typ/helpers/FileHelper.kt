/*
 * Builds absolute paths for PNG and PDF files inside a folder named by the app_name string at the
 * root of external storage. Each method creates that folder and its "Images" or "PDFs" subfolder
 * when they are missing. Only the PNG name gets a timestamp suffix. The methods return a path and
 * never create the file itself.
 */
package com.pelvara.typ.helpers

import android.os.Environment
import com.pelvara.typ.ApplicationLoader
import com.pelvara.typ.R
import java.io.File

object FileHelper {

    /**
     * Read once, when the object is first used, and shared by both methods.
     */
    private val filePath = Environment.getExternalStorageDirectory()

    fun getPngFilePath(name: String): String {

        val folder =
            File(
                filePath,
                ApplicationLoader.getInstance().resources.getString(R.string.app_name)
            )
        if (!folder.isDirectory) {
            folder.mkdir()
        }

        // The app folder is made first because mkdir creates only the last level of a path.
        val subFolder = File(folder, "Images")
        if (!subFolder.isDirectory) {
            subFolder.mkdir()
        }

        // For example, name "scan" gives ".../Images/scan_<millis>.png", so repeated calls give
        // distinct names.
        return File(
            subFolder, "${name}_${System.currentTimeMillis()}.png"
        ).absolutePath

    }

    fun getPdfFilePath(name: String): String {

        val folder =
            File(
                filePath,
                ApplicationLoader.getInstance().resources.getString(R.string.app_name)
            )
        if (!folder.isDirectory) {
            folder.mkdir()
        }

        val subFolder = File(folder, "PDFs")

        if (!subFolder.isDirectory) {
            subFolder.mkdir()
        }

        // The name is used exactly as given, so the caller supplies the extension, and the same
        // name always maps to the same path.
        return File(
            subFolder, name
        ).absolutePath

    }
}
