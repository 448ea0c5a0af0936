package com.example.ebook.util

import com.example.ebook.interface_.unZipinterface
import java.io.File
import java.util.zip.ZipInputStream

class FileHelper {
    private var callBack: unZipinterface? = null

    fun setZipCallBack(callBack: unZipinterface) {
        this.callBack = callBack
    }

    // Extracts every entry of the archive into destDir; an absent archive (a part the book lacks) is passed over
    fun unzip(zipPath: String, destDir: String) {
        val zipFile = File(zipPath)
        if (!zipFile.exists()) return
        ZipInputStream(zipFile.inputStream().buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(destDir, entry.name)
                // The trailing separator stops a sibling such as destDir2 from passing the prefix
                // test; destDir itself also fails it.
                if (!file.canonicalPath.startsWith(File(destDir).canonicalPath + File.separator)) {
                    // an entry that climbs out of destDir is passed over
                } else if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    // copyTo reads only the current entry, because the zip stream ends at each
                    // entry's end.
                    file.outputStream().use { zip.copyTo(it) }
                }
                // Reported for every entry, including one that was passed over.
                callBack?.getUnzipprocess(entry.name)
                entry = zip.nextEntry
            }
        }
    }
}
