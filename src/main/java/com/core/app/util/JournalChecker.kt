/*
 * Probes whether a directory accepts new files by opening an output stream to a fixed file name
 * inside it and closing it straight away.
 */
package com.core.app.util

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object JournalChecker {
    /**
     * Tests whether a file can be created in the given directory.
     */
    fun isWritable(fileDir: File): Boolean {
        val journalTest = File(fileDir, "journal.tmp")
        var output: FileOutputStream? = null
        try {
            output = FileOutputStream(journalTest)
        } catch (e: FileNotFoundException) {
            // The constructor throws this when the file cannot be created or opened, for example
            // when the directory is missing or read-only. The probe file is not deleted after a
            // successful open.
            return false
        } finally {
            try {
                output?.close()
            } catch (ignored: IOException) {
                // ignored
            }
        }

        return true
    }
}
