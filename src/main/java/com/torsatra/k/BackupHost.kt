/*
 * Mirrors the app's non-empty string preferences into a JSON file in the shared Downloads
 * collection, and offers to restore them when local data is empty. markDirty debounces writes on
 * the main looper, flush writes at once, and both hand the actual work to one background thread.
 * install has to run first, because writes and restore checks do nothing until the application
 * context is stored. scheduleRestoreCheck reads the backup and shows a dialog. Accepting copies
 * the values back and recreates the activity; declining stores a skip signature. Writing and
 * restoring run only on Android 10 (API Q) and above.
 */
package com.torsatra.k

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log

import androidx.appcompat.app.AlertDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * 数据兜底备份。Downloads 集合里的文件独立于应用生命周期，卸载也在。
 *
 * 本地数据有变动就把关键用户数据镜像一份到「下载/道家小六壬/卦台备份.json」，
 * 检查时：本地空、但备份里有内容 → 询问要不要恢复。
 */
object BackupHost {

    private const val FILE_NAME = "卦台备份.json"
    private const val DIR_HINT  = "道家小六壬"
    private const val K_CASES = "xlr-cases"
    private const val K_SKIP = "backup.skipSig"

    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs backup writes one after another, so two writes never overlap on
     * the same file.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "xlr-backup").apply { isDaemon = true } }
    /**
     * Holds the pending debounced write and is cleared when that write runs or is cancelled.
     */
    private var timer: Runnable? = null
    private var appCtx: Context? = null

    /** 保存应用级 Context */
    fun install(ctx: Context) { appCtx = ctx.applicationContext }

    /** 数据变了调这里，3 秒防抖后落盘 */
    fun markDirty() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (appCtx == null) return
        // Each call cancels the previous pending write, so a burst of changes produces one write
        // 3000 ms after the last call.
        timer?.let { ui.removeCallbacks(it) }
        val r = Runnable {
            timer = null
            // Errors are swallowed here so a failed backup never throws out of the main-looper
            // callback.
            runCatching { writeNow() }
        }
        timer = r
        ui.postDelayed(r, 3000)
    }

    /** 取消防抖，立即落一次盘 */
    fun flush() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        timer?.let { ui.removeCallbacks(it) }
        timer = null
        runCatching { writeNow() }
    }

    private fun writeNow() {
        // Returns at once; the preferences are read only when the io task runs, so the backup
        // holds whatever is stored at that moment.
        val c = appCtx ?: return
        io.execute {
            try {
                val sp = c.getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)
                val data = JSONObject()
                // The API key stays out: the Downloads file is readable by other apps and outlives
                // the app.
                sp.all.forEach { (k, v) ->
                    if (v is String && v.isNotEmpty() && k != "llm.key") data.put(k, v)
                }
                // 防呆：空库就别写烂文件
                val casesRaw = data.optString(K_CASES, "")
                // A value of "[]" also counts as empty, so clearing every case leaves the last
                // non-empty backup file in place.
                if (casesRaw.isEmpty() || casesRaw == "[]") return@execute

                val packet = JSONObject()
                // checkRestore reads _at back for display and for the skip signature, and uses
                // _pkg to reject a backup written by another package.
                packet.put("_v", 1)
                packet.put("_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
                packet.put("_pkg", c.packageName)
                packet.put("data", data)
                LlmHost.saveToDownloads(c, FILE_NAME, packet.toString())
            } catch (e: Throwable) {
                Log.w("XLRBAK", "写备份失败：${e.message}")
            }
        }
    }

    /** 1.6 秒后检查，本地空但备份里有卦 → 问要不要恢复 */
    fun scheduleRestoreCheck(act: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (appCtx == null) return
        ui.postDelayed({ runCatching { checkRestore(act) } }, 1600)
    }

    private fun checkRestore(act: Activity) {
        if (act.isFinishing || act.isDestroyed) return
        val sp = act.getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)
        val localCases = sp.getString(K_CASES, "") ?: ""
        // Local cases count only when they parse as a JSON array with at least one element, so
        // unparseable text still lets the backup be offered.
        if (localCases.isNotEmpty() && localCases != "[]" && countCases(localCases) > 0) return

        val packet = readBackup(act) ?: return
        val from = packet.optString("_pkg", "")
        // A backup without _pkg is accepted.
        if (from.isNotEmpty() && from != act.packageName) return

        val data = packet.optJSONObject("data") ?: return
        val cases = data.optString(K_CASES, "")
        val casesCount = countCases(cases)
        val hasKey = data.optString("llm.key", "").isNotEmpty()
        if (casesCount <= 0 && !hasKey) return

        // For a backup time T and 5 keys in data, the signature is "T|5". Declining stores it, and
        // the dialog comes back only once a newer write changes the time or the key count.
        val sig = packet.optString("_at", "") + "|" + data.length()
        val skip = sp.getString(K_SKIP, "") == sig
        if (skip) return

        val bits = mutableListOf<String>()
        if (casesCount > 0) bits.add("· 卦例 $casesCount 条")
        if (hasKey)        bits.add("· 已配好的模型与 API Key")
        val rulesRaw = data.optString("xlr-rules", "")
        if (countCases(rulesRaw) > 0) bits.add("· 复盘准则 ${countCases(rulesRaw)} 条")

        // The dialog cannot be dismissed without a choice, so either the data is restored or the
        // skip signature is saved.
        AlertDialog.Builder(act)
            .setTitle("找到上次的备份")
            .setMessage(
                "这台设备上现在没有数据，但「下载/$DIR_HINT/」里还留着上一次卸载前的备份：\n\n" +
                    bits.joinToString("\n") + "\n\n" +
                    "备份时间：${packet.optString("_at", "未知")}\n\n" +
                    "要恢复到这台设备吗？"
            )
            .setPositiveButton("恢复") { _, _ -> restore(act, data) }
            .setNegativeButton("不用了") { _, _ ->
                sp.edit().putString(K_SKIP, sig).apply()
            }
            .setCancelable(false)
            .show()
    }

    private fun restore(act: Activity, data: JSONObject) {
        val sp = act.getSharedPreferences(LlmHost.SP_NAME, Context.MODE_PRIVATE)
        val e = sp.edit()
        // Only non-empty values are written, each as a string, and local keys missing from the
        // backup stay as they are.
        for (k in data.keys()) {
            val v = data.optString(k, "")
            if (v.isNotEmpty()) e.putString(k, v)
        }
        e.apply()
        // Clears any earlier skip, so a later backup can be offered again.
        sp.edit().remove(K_SKIP).apply()
        // After 250 ms the activity is recreated, unless it is finishing, so its UI is rebuilt
        // from the restored preferences.
        ui.postDelayed({ if (!act.isFinishing) act.recreate() }, 250)
    }

    private fun readBackup(c: Context): JSONObject? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val resolver = c.contentResolver
        val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val proj = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH)
        return try {
            // Returns the first Downloads row whose name equals FILE_NAME and whose relative path
            // contains DIR_HINT. Columns 0, 1 and 2 follow the order in proj.
            val cursor = resolver.query(uri, proj, null, null, null) ?: return null
            cursor.use {
                while (it.moveToNext()) {
                    val name = it.getString(1) ?: ""
                    val rel = it.getString(2) ?: ""
                    if (name == FILE_NAME && rel.contains(DIR_HINT)) {
                        val inUri = ContentUris.withAppendedId(uri, it.getLong(0))
                        val raw = resolver.openInputStream(inUri)?.bufferedReader()?.use { r -> r.readText() }
                            ?: return null
                        // Malformed JSON yields null instead of an exception.
                        return runCatching { JSONObject(raw) }.getOrNull()
                    }
                }
            }
            null
        } catch (e: Throwable) {
            Log.w("XLRBAK", "读备份失败：${e.message}"); null
        }
    }

    /**
     * Text that does not parse as a JSON array counts as zero entries.
     */
    private fun countCases(raw: String): Int = runCatching { JSONArray(raw).length() }.getOrDefault(0)
}
