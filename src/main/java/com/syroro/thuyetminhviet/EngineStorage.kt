/*
 * Key-value storage for the engine, in two areas: "local" is kept in a JSON file under dir and
 * read back by the next instance, "session" lives in memory for this run only. Values are the
 * strings the pages send. Every change returns the keys that really changed, with their old and
 * new values, so EngineHost can broadcast them.
 */
package com.syroro.thuyetminhviet

import android.util.Log
import java.io.File
import java.io.IOException
import org.json.JSONObject

/** Kho dữ liệu engine: vùng "local" lưu ra tệp, vùng "session" chỉ trong phiên chạy. */
class EngineStorage(dir: File) {
    /** Một thay đổi: giá trị cũ/mới, null khi không có. */
    data class Change(val oldValue: String?, val newValue: String?)

    private val file = File(dir, "engine-storage.json")
    private val local = load()
    private val session = LinkedHashMap<String, String>()
    private var dirty = false

    private fun load(): LinkedHashMap<String, String> {
        val out = LinkedHashMap<String, String>()
        if (!file.isFile) return out
        try {
            val o = JSONObject(file.readText())
            for (key in o.keys()) out[key] = o.optString(key)
        } catch (e: Exception) {
            Log.w("TMV", "Không đọc được kho dữ liệu: ${e.javaClass.simpleName}")
        }
        return out
    }

    /** Vùng lạ bị từ chối. */
    private fun area(name: String): MutableMap<String, String> = when (name) {
        "local" -> local
        "session" -> session
        else -> throw IllegalArgumentException("Không có vùng $name")
    }

    /** keys null: mọi mục của vùng. */
    fun get(area: String, keys: List<String>?): JSONObject {
        val items = area(area)
        val out = JSONObject()
        for (key in keys ?: items.keys) items[key]?.let { out.put(key, it) }
        return out
    }

    fun set(area: String, items: Map<String, String>): Map<String, Change> {
        val target = area(area)
        val changes = LinkedHashMap<String, Change>()
        for ((key, value) in items) {
            val old = target.put(key, value)
            if (old != value) changes[key] = Change(old, value)
        }
        return saved(area, changes)
    }

    fun remove(area: String, keys: List<String>): Map<String, Change> {
        val target = area(area)
        val changes = LinkedHashMap<String, Change>()
        for (key in keys) target.remove(key)?.let { changes[key] = Change(it, null) }
        return saved(area, changes)
    }

    fun clear(area: String): Map<String, Change> = remove(area, area(area).keys.toList())

    /** Ghi vùng local ra tệp nếu còn thay đổi chưa ghi. */
    fun flush() {
        if (!dirty) return
        try {
            val tmp = File(file.path + ".tmp")
            tmp.writeText(JSONObject(local).toString())
            if (!tmp.renameTo(file)) throw IOException("rename")
            dirty = false
        } catch (e: IOException) {
            Log.w("TMV", "Không ghi được kho dữ liệu: ${e.message}")
        }
    }

    private fun saved(area: String, changes: Map<String, Change>): Map<String, Change> {
        if (area == "local" && changes.isNotEmpty()) { dirty = true; flush() }
        return changes
    }
}
