/*
 * PaywallCacheStore that keeps one file per key in a folder, the key URL-encoded as its file name.
 */
package io.beltefen.purchases

import java.io.File
import java.net.URLEncoder

class FilePaywallCacheStore(private val dir: File) : PaywallCacheStore {
    private fun file(key: String) = File(dir, URLEncoder.encode(key, "UTF-8"))

    /** Null when no file holds the key; a file that can't be read throws. */
    override fun read(key: String): String? = file(key).takeIf { it.exists() }?.readText()

    override fun write(key: String, value: String) {
        dir.mkdirs()
        file(key).writeText(value)
    }

    override fun remove(key: String) {
        file(key).delete()
    }

    override fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
