/*
 * Backs the page layer's Platform hooks with Android services: preference storage, HTTP calls to
 * model endpoints, the clipboard, link opening, and file import and export. install must run
 * first, because it captures the SharedPreferences instance and application context that later
 * helpers reach through sp() and appCtx. File pickers are asynchronous. Each start method parks
 * its callback in a field and launches a system activity with a request code, and the matching
 * on*Result method takes the callback out and answers it once. Streaming requests run on
 * background threads that append text into a numbered box, which streamRead polls by id.
 */
package com.torsatra.k

import android.content.Context
import android.provider.MediaStore
import android.util.Log
import com.torsatra.k.pages.Platform
import com.torsatra.k.pages.StreamSnap
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * K 的手机宿主：①把模型请求搬到原生；②把配置落盘（跨重启不丢）；
 * ③把系统能力接给页面层（剪贴板、外链、文件）。
 */
object LlmHost {
    /**
     * Preference file name shared by the Platform get/put hooks and the remembered export
     * directory, so both live in one store.
     */
    const val SP_NAME = "xlr-k-llm"

    /**
     * Must be set from outside before any picker or openDir call; while it is null, those paths
     * answer null or do nothing.
     */
    var activity: android.app.Activity? = null

    /**
     * These request codes tell the three picker results apart when results come back through the
     * activity.
     */
    private const val PICK_REQ = 4711
    private const val CREATE_REQ = 4712
    private const val DIR_REQ = 4713
    /**
     * Keys for the remembered document-tree URI string and its display label; both are written
     * together in onDirResult and removed together in resetExportDir.
     */
    private const val K_TREE = "export.tree"
    private const val K_TREE_LABEL = "export.treeLabel"

    private var appCtx: Context? = null
    /**
     * Only one pending callback per picker kind exists; starting a new pick stores the new
     * callback in place of the earlier one.
     */
    private var pickCb: ((String?) -> Unit)? = null
    private var dirCb: ((String?) -> Unit)? = null
    private var createCb: ((String?) -> Unit)? = null
    /**
     * Holds the export text between launching the create dialog and its result, because the picker
     * activity cannot carry it.
     */
    private var createText = ""

    /**
     * The worker thread appends to sb under a lock on sb. err is always written before done, so a
     * poller that sees done=true also sees the final error.
     */
    private class SBox {
        val sb = StringBuilder()
        @Volatile var done = false
        @Volatile var err = ""
    }
    /**
     * Maps stream ids to their boxes; a concurrent map, because the UI side reads while new
     * streams are added.
     */
    private val boxes = ConcurrentHashMap<Int, SBox>()
    /**
     * incrementAndGet makes the first stream id 1, and each later call gets a unique id even
     * across threads.
     */
    private val seq = AtomicInteger(0)

    /**
     * Returns null until install has set appCtx, and every caller then falls back to null or to
     * doing nothing.
     */
    private fun sp(): android.content.SharedPreferences? =
        appCtx?.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    fun install(ctx: Context) {
        val sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        appCtx = ctx.applicationContext
        BackupHost.install(ctx)
        // The lambdas capture this local sp, so get/put keep working on the context passed here.
        Platform.get = { k -> sp.getString(k, null) }
        // apply() writes asynchronously, and each put also flags BackupHost through markDirty.
        Platform.put = { k, v -> sp.edit().putString(k, v).apply(); BackupHost.markDirty() }
        // chat and list block on network I/O, so callers must not invoke them on the main thread.
        Platform.chat = { url, hdrs, body -> post(url, hdrs, body) }
        Platform.list = { url, hdrs -> get(url, hdrs) }
        Platform.streamStart = { url, hdrs, body -> streamStart(url, hdrs, body) }
        Platform.streamRead = { id -> streamRead(id) }
        Platform.version = "2.261126.3"
        Platform.versionCode = BuildConfig.VERSION_CODE
        Platform.pkgName = BuildConfig.APPLICATION_ID
        Platform.lite = BuildConfig.LITE
        // Screen size is read once at install time and is not refreshed later.
        val dm = ctx.resources.displayMetrics
        Platform.screenW = dm.widthPixels
        Platform.screenH = dm.heightPixels
        // Uses the passed ctx, which must stay valid for as long as the hook is called.
        Platform.copy = { t ->
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            cm.setPrimaryClip(android.content.ClipData.newPlainText("卦辞", t))
        }
        // 落到 下载/道家小六壬；返回最终留档名
        Platform.saveFile = { name, text -> saveToDownloads(ctx, name, text) }
        // 选目录导出：有记得的目录就直写（无弹窗），没有就弹建档
        Platform.saveFileAs = { name, text, cb -> startExport(name, text, cb) }
        // Export-directory hooks delegate to the private helpers below, which share the K_TREE
        // preference.
        Platform.exportDirLabel = { exportDirLabel() }
        Platform.pickExportDir = { cb -> startPickDir(cb) }
        Platform.openExportDir = { openDir() }
        Platform.resetExportDir = { resetExportDir() }
        // 导入补录：原生开系统选档（OPEN_DOCUMENT）→ 读文本 → 回调
        Platform.pickText = { cb -> startPick(cb) }
        // 优先系统浏览器，没有才回落内置 WebView
        Platform.openUrl = { url ->
            try {
                // FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a non-Activity context.
                val i = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
                i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                // resolveActivity returns null when no installed app handles the URL, and the
                // in-app WebView is used instead.
                if (i.resolveActivity(ctx.packageManager) != null) ctx.startActivity(i)
                else ctx.startActivity(WebViewActivity.intentFor(ctx, url))
            } catch (e: Exception) {
                Log.w("XLRLINK", "openUrl failed: $url / ${e.message}")
                // Second attempt for the case where the browser launch itself threw; a failure
                // here is only logged.
                try { ctx.startActivity(WebViewActivity.intentFor(ctx, url)) }
                catch (e2: Exception) { Log.w("XLRLINK", "fallback failed: ${e2.message}") }
            }
        }
    }

    // —— 导出落点：下载/道家小六壬/ ——
    // 同组（同名旧档 + 名加 " (N)" 的重复档）只留排头那份原位覆盖、保名更新，其余删掉；
    // 没有同组就新建。Q 以下直接写传统下载目录
    internal fun saveToDownloads(ctx: Context, name: String, text: String): String? {
        return try {
            // Before API 29 the method writes a plain File in the public Downloads folder and
            // skips the MediaStore family logic entirely.
            if (android.os.Build.VERSION.SDK_INT < 29) {
                val dir = java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS), "道家小六壬")
                if (!dir.exists()) dir.mkdirs()
                java.io.File(dir, name).writeText(text)
                return "下载/道家小六壬/$name"
            }
            // The family is the exact name plus its " (N)" duplicates, found by familyRows with
            // the exact match sorted first.
            val rows = familyRows(ctx, name)
            if (rows.isEmpty()) {
                val cv = android.content.ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, "application/json")
                    put(MediaStore.Downloads.RELATIVE_PATH, "Download/道家小六壬")
                }
                // A null insert, for example when the provider refuses, gives null, which means
                // failure to callers.
                val uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) ?: return null
                // MediaStore may rename the row on a collision, so the shown name is read back
                // afterward instead of assuming name.
                ctx.contentResolver.openOutputStream(uri)?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
                "下载/道家小六壬/${shownName(ctx, uri, name)}"
            } else {
                // Mode "wt" truncates, so a shorter text leaves no tail of the older content, and
                // the first row keeps its existing display name.
                rows[0].second.let { uri ->
                    ctx.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
                }
                // Rows from index 1 on are the duplicates. Each delete failure is ignored on its
                // own, so one stubborn row doesn't stop the rest.
                for (i in 1 until rows.size) {
                    try { ctx.contentResolver.delete(rows[i].second, null, null) } catch (t: Throwable) {}
                }
                "下载/道家小六壬/${rows[0].first}"
            }
        } catch (t: Throwable) { null }
    }

    /**
     * Queries the display name MediaStore actually assigned; a null cursor, empty cursor, null
     * column or exception all give fallback.
     */
    private fun shownName(ctx: Context, uri: android.net.Uri, fallback: String): String = try {
        ctx.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) ?: fallback else fallback } ?: fallback
    } catch (t: Throwable) { fallback }

    // 同组：本组 base＋可选" (N)"＋可选扩展名，且在 道家小六壬 目录下；与原名相同的排最前
    private fun familyRows(ctx: Context, name: String): List<Pair<String, android.net.Uri>> {
        val out = mutableListOf<Pair<String, android.net.Uri>>()
        // The extension is taken only when the dot is past index 0. ".json" therefore has base
        // ".json" and no extension, while "a.b.json" splits into "a.b" and ".json".
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        // base and ext are escaped so dots and brackets in names match literally. For "a.json" the
        // pattern accepts "a", "a.json", "a (3)" and "a (3).json".
        val re = Regex("^" + Regex.escape(base) + "( \\(\\d+\\))?(" + Regex.escape(ext) + ")?$")
        try {
            ctx.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH),
                null, null, null)?.use { c ->
                while (c.moveToNext()) {
                    val nm = c.getString(1) ?: ""
                    val rp = c.getString(2) ?: ""
                    // The relative path is checked by substring, so subfolders whose path contains
                    // the folder name also count.
                    if (rp.contains("道家小六壬") && re.matches(nm)) {
                        out += nm to android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getLong(0))
                    }
                }
            }
        } catch (t: Throwable) { android.util.Log.w("XLRCHECK", "查导出同族文件失败：$t") }
        // The exact name sorts under "" and comes first, and the rest sort by name. "a (2).json",
        // "a.json", "a (1).json" become "a.json", "a (1).json", "a (2).json".
        if (out.size > 1) out.sortBy { if (it.first == name) "" else it.first }
        return out
    }

    // —— 补录导入：系统文件选择器（OPEN_DOCUMENT）→ 读文本 ——
    private fun startPick(cb: (String?) -> Unit) {
        // Without an activity there is no way to launch the picker, so the callback gets null at
        // once.
        val act = activity ?: return cb(null)
        // The callback is stored before launching so onPickResult can find it, and it is cleared
        // again if the launch throws.
        pickCb = cb
        try {
            val i = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(android.content.Intent.CATEGORY_OPENABLE); type = "*/*"
            }
            act.startActivityForResult(i, PICK_REQ)
        } catch (t: Throwable) { pickCb = null; cb(null) }
    }

    fun onPickResult(resultCode: Int, data: android.content.Intent?) {
        // The callback is taken and cleared first, so a repeated or stray result is ignored.
        val cb = pickCb ?: return; pickCb = null
        val uri = data?.data
        // A cancelled dialog or missing URI both report null, the same as a read failure.
        if (resultCode != android.app.Activity.RESULT_OK || uri == null) return cb(null)
        try {
            val txt = activity?.contentResolver?.openInputStream(uri)
                ?.use { it.bufferedReader(Charsets.UTF_8).readText() }
            cb(txt)
        } catch (t: Throwable) { cb(null) }
    }

    // —— 导出："选择文件夹"——记忆目录直写；没有则弹建档；写不下兜底进下载 ——

    private fun startCreate(name: String, text: String, cb: (String?) -> Unit) {
        val act = activity ?: run { cb(null); return }
        createCb = cb; createText = text
        // If the create intent cannot be launched, the text still lands in Downloads through
        // saveToDownloads.
        try {
            val i = android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT).apply {
                addCategory(android.content.Intent.CATEGORY_OPENABLE)
                type = "application/json"; putExtra(android.content.Intent.EXTRA_TITLE, name)
            }
            act.startActivityForResult(i, CREATE_REQ)
        } catch (t: Throwable) { createCb = null; createText = ""; cb(saveToDownloads(act, name, text)) }
    }

    fun onCreateResult(resultCode: Int, data: android.content.Intent?) {
        // The text is read and then cleared along with the callback, so the next export starts
        // from an empty buffer.
        val cb = createCb ?: return; createCb = null
        val text = createText; createText = ""
        val uri = data?.data
        if (resultCode != android.app.Activity.RESULT_OK || uri == null) return cb(null)
        try {
            val cr = activity?.contentResolver ?: return cb(null)
            cr.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            // The picker may change the suggested title, so the real name is queried; a generic
            // label is the fallback.
            cb(shownNameOf(uri) ?: "已保存")
        } catch (t: Throwable) { cb(null) }
    }

    private fun shownNameOf(uri: android.net.Uri): String? = try {
        val cr = activity?.contentResolver ?: return null
        cr.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    } catch (t: Throwable) { null }

    // 记得的导出目录 → 显示用路径；解不出就用记下的标签
    private fun exportDirLabel(): String? {
        // Returns null when nothing is remembered. When the stored URI cannot be parsed into a
        // tree label, the label saved at pick time is used instead.
        val sp = sp() ?: return null
        sp.getString(K_TREE, null) ?: return null
        return treeLabel(android.net.Uri.parse(sp.getString(K_TREE, null)!!)) ?: sp()?.getString(K_TREE_LABEL, null)
    }

    private fun startExport(name: String, text: String, cb: (String?) -> Unit) {
        // The remembered tree decides the path: write directly with no dialog, fall back to
        // Downloads, or open a create dialog when no tree is remembered.
        val remembered = sp()?.getString(K_TREE, null)
        val ctx = appCtx
        if (remembered != null && ctx != null) {
            val tree = android.net.Uri.parse(remembered)
            // writeToTree returns null on failure, for example a revoked permission, and only then
            // is the Downloads fallback tried.
            writeToTree(ctx, tree, name, text)?.let { return cb(it) }
            // 记得的目录写不下 → 进公用下载兜底
            return cb(saveToDownloads(ctx, name, text))
        }
        startCreate(name, text, cb)   // 没选过目录：回落建档
    }

    private fun startPickDir(cb: (String?) -> Unit) {
        val act = activity ?: return cb(null)
        // The callback is parked before launching and cleared on a launch failure, as in
        // startPick.
        dirCb = cb
        try {
            val i = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                // PERSISTABLE is requested so that onDirResult can keep the grant across restarts.
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    android.content.Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            act.startActivityForResult(i, DIR_REQ)
        } catch (t: Throwable) { dirCb = null; cb(null) }
    }

    fun onDirResult(resultCode: Int, data: android.content.Intent?) {
        // Clearing before any work means a duplicate delivery cannot call the callback twice.
        val cb = dirCb ?: return; dirCb = null
        val uri = data?.data
        if (resultCode != android.app.Activity.RESULT_OK || uri == null) return cb(null)
        try {
            // A failure to persist the grant is ignored and the URI is still saved; later writes
            // then fail and fall back to Downloads.
            activity?.contentResolver?.takePersistableUriPermission(uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } catch (t: Throwable) {}
        // The label is stored next to the URI so exportDirLabel has a fallback when the URI no
        // longer parses.
        val label = treeLabel(uri) ?: "已选目录"
        sp()?.edit()?.putString(K_TREE, uri.toString())?.putString(K_TREE_LABEL, label)?.apply()
        cb(label)
    }

    // —— 树 URI → 显示路径（常见目录换中文名；非主存储且卷名不像编号时前缀卷名）——
    private fun treeLabel(uri: android.net.Uri): String? {
        // A URI that is not a document tree makes getTreeDocumentId throw, and that yields no
        // label.
        val docId = try {
            android.provider.DocumentsContract.getTreeDocumentId(uri)
        } catch (t: Throwable) { return null }
        // A tree document id looks like "volume:relative/path". Missing colons give empty strings,
        // not the whole id.
        val vol = docId.substringBefore(':', "")
        val rel = docId.substringAfter(':', "")
        // An empty relative path means the volume root; "primary" or an unknown volume counts as
        // internal storage.
        if (rel.isEmpty()) return if (vol == "primary" || vol.isEmpty()) "内部存储" else "存储"
        // The lookahead replaces only a whole first segment, so "Download/x" is rewritten but
        // "Downloads" is not.
        val human = rel.replace(Regex("^Download(?=/|$)"), "下载")
            .replace(Regex("^Documents(?=/|$)"), "文档")
            .replace(Regex("^DCIM(?=/|$)"), "相机")
            .replace(Regex("^Pictures(?=/|$)"), "图片")
            .replace(Regex("^Movies(?=/|$)"), "视频")
            .replace(Regex("^Music(?=/|$)"), "音乐")
        // Volumes of 8 or more hex digits and dashes, like "1A2B-3C4D", count as ids and get no
        // prefix, while a volume "usbdisk" with "Music" gives "usbdisk/" followed by the
        // translated folder.
        val isId = vol.length >= 8 && vol.all { it.isDigit() || it in 'A'..'F' || it in 'a'..'f' || it == '-' }
        return if (vol != "primary" && vol.isNotEmpty() && !isId) "$vol/$human" else human
    }

    private fun resetExportDir() {
        // Afterwards startExport falls back to the create dialog, and exportDirLabel returns null.
        sp()?.edit()?.remove(K_TREE)?.remove(K_TREE_LABEL)?.apply()
    }

    // —— 打开目录：用系统文件管理器看 ——
    private fun openDir() {
        val remembered = sp()?.getString(K_TREE, null) ?: return
        val act = activity ?: return
        val tree = android.net.Uri.parse(remembered)
        // If the stored string is no longer a tree URI, the method does nothing.
        val docId = try { android.provider.DocumentsContract.getTreeDocumentId(tree) }
            catch (t: Throwable) { null } ?: return
        val docUri = android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, docId)
        // 先让系统文件管理器直接打开到该目录；不行就退回文件选择器以该目录起手
        try {
            // The tree URI is turned into a document URI first, since viewers expect a document,
            // not the tree itself.
            val v = android.content.Intent(android.content.Intent.ACTION_VIEW).apply {
                setDataAndType(docUri, android.provider.DocumentsContract.Document.MIME_TYPE_DIR)
                addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            if (v.resolveActivity(act.packageManager) != null) { act.startActivity(v); return }
        } catch (t: Throwable) {}
        // This fallback runs when no app handles the VIEW intent or its launch threw; it opens the
        // tree picker positioned at the saved directory.
        try {
            val p = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI, docUri)
            }
            act.startActivity(p)
        } catch (t: Throwable) {}
    }

    // 在树目录里找同名先删（覆盖）再创建写入；返回文件名，失败 null
    private fun writeToTree(c: Context, tree: android.net.Uri, name: String, text: String): String? { return try {
        val resolver = c.contentResolver
        // Any exception from here on, including a lost permission, makes the whole method return
        // null.
        val pickedDocId = android.provider.DocumentsContract.getTreeDocumentId(tree)
        val pickedUri = android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, pickedDocId)
        // 同名旧档先删
        try {
            // Children are listed through the tree so that the grant from onDirResult covers the
            // query.
            val childUri = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(tree, pickedDocId)
            resolver.query(childUri, arrayOf(
                android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { cur ->
                while (cur.moveToNext()) {
                    // Only exact display-name matches are deleted, so createDocument can use the
                    // plain name instead of a provider-chosen variant.
                    if (cur.getString(1) == name) {
                        try {
                            android.provider.DocumentsContract.deleteDocument(resolver,
                                android.provider.DocumentsContract.buildDocumentUriUsingTree(tree, cur.getString(0)))
                        } catch (t: Throwable) {}
                    }
                }
            }
        } catch (t: Throwable) {}
        // A null result from createDocument means the directory refused the file, and the caller
        // then uses the Downloads fallback.
        val created = android.provider.DocumentsContract.createDocument(resolver, pickedUri, "application/json", name)
            ?: return null
        resolver.openOutputStream(created, "wt")?.use { it.write(text.toByteArray(Charsets.UTF_8)) } ?: return name
        name
    } catch (t: Throwable) {
        android.util.Log.w("XLREXP", "写默认目录失败：${t.message}"); null
    } }

    // —— 流式：SSE 边读边攒进 box，由 streamRead 轮询取 ——
    private fun streamStart(url: String, hdrs: Map<String, String>, body: String): Int {
        // The box is registered before the thread starts, so an immediate streamRead already finds
        // it.
        val id = seq.incrementAndGet()
        val box = SBox()
        boxes[id] = box
        // The thread is a daemon so an unfinished stream doesn't keep the process alive.
        Thread {
            try {
                // Each delta is appended under the same lock that streamRead uses, so a snapshot
                // never sees a half-written append.
                postStream(url, hdrs, body) { d -> synchronized(box.sb) { box.sb.append(d) } }
            } catch (e: Throwable) { box.err = e.message ?: "流式请求失败" }
            finally { box.done = true }
        }.apply { isDaemon = true; start() }
        return id
    }

    /**
     * An unknown id reports done with an error text, so a poller stops instead of waiting forever.
     */
    private fun streamRead(id: Int): StreamSnap {
        val box = boxes[id] ?: return StreamSnap("", true, "请求不存在")
        // done is read before the text, so a done snapshot holds the last delta; a finished box is
        // dropped, as its poller stops at done.
        val done = box.done
        if (done) boxes.remove(id)
        val t: String
        // Each call returns the whole text so far, not only new pieces, and the caller must diff
        // against earlier snapshots.
        synchronized(box.sb) { t = box.sb.toString() }
        return StreamSnap(t, done, box.err)
    }

    private fun postStream(url: String, hdrs: Map<String, String>, body: String, onDelta: (String) -> Unit) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // The long read timeout is for gaps between SSE events; connect still fails after 20
            // seconds.
            requestMethod = "POST"; connectTimeout = 20000; readTimeout = 180000; doOutput = true
            for ((k, v) in hdrs) setRequestProperty(k, v)
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // A non-2xx status becomes an exception whose message is caught by the thread and
            // stored in box.err.
            if (code !in 200..299) {
                val es = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                throw RuntimeException(errText(code, es))
            }
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
                while (true) {
                    val line = r.readLine() ?: break
                    // Only SSE "data:" lines are used. Event names, comments and blank separators
                    // are skipped.
                    if (!line.startsWith("data:")) continue
                    val data = line.substring(5).trim()
                    if (data.isEmpty()) continue
                    if (data == "[DONE]") break
                    val o = try { JSONObject(data) } catch (e: Throwable) { null } ?: continue
                    // Two delta shapes are accepted. For data
                    // {"choices":[{"delta":{"content":"Hi"}}]}, dc is "Hi", and a top-level
                    // delta.text is used only when dc is absent or empty.
                    val dc = o.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.opt("content")
                    val rt = o.optJSONObject("delta")?.opt("text")
                    // Non-JSON data is skipped, and so are chunks with neither field, such as
                    // role-only or usage chunks.
                    val piece = when {
                        dc is String && dc.isNotEmpty() -> dc
                        rt is String && rt.isNotEmpty() -> rt
                        else -> ""
                    }
                    if (piece.isNotEmpty()) onDelta(piece)
                }
            }
        } finally { conn.disconnect() }
    }

    // —— 拉模型清单：GET，解析出排好序的模型 id 列表 ——
    private fun get(url: String, hdrs: Map<String, String>): List<String> {
        // The 30-second read timeout covers the whole list response, which is read in one piece.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"; connectTimeout = 20000; readTimeout = 30000
            for ((k, v) in hdrs) setRequestProperty(k, v)
        }
        try {
            val code = conn.responseCode
            // The error body is read too, so errText can show the server's message.
            val txt = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) throw RuntimeException(errText(code, txt))
            val root = JSONObject(txt)
            // The list may sit under "data" or "models"; neither, or a list that yields no ids,
            // raises an error.
            val arr = root.optJSONArray("data") ?: root.optJSONArray("models")
                ?: throw RuntimeException("清单是空的")
            // A sorted set removes duplicate ids and returns them alphabetically.
            val ids = sortedSetOf<String>()
            for (i in 0 until arr.length()) {
                when (val o = arr.opt(i)) {
                    is String -> if (o.isNotEmpty()) ids.add(o)
                    is JSONObject -> {
                        // Object entries use id first, then name, then model. optString gives ""
                        // for a missing key, so each fallback moves on to the next.
                        val raw = o.optString("id").ifEmpty { o.optString("name").ifEmpty { o.optString("model") } }
                        if (raw.isNotEmpty()) ids.add(raw)
                    }
                }
            }
            if (ids.isEmpty()) throw RuntimeException("清单是空的")
            return ids.toList()
        } finally { conn.disconnect() }
    }

    private fun post(url: String, hdrs: Map<String, String>, body: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            // A 90-second read timeout for non-streamed replies, which arrive only once the whole
            // answer is ready.
            requestMethod = "POST"; connectTimeout = 20000; readTimeout = 90000; doOutput = true
            for ((k, v) in hdrs) setRequestProperty(k, v)
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val txt = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) throw RuntimeException(errText(code, txt))
            return extract(txt)
        } finally { conn.disconnect() }
    }

    /**
     * For 401 with {"error":{"message":"bad key"}} the result is "HTTP 401 · bad key"; without
     * such a message, the first 200 characters of the body follow the code.
     */
    private fun errText(code: Int, raw: String): String {
        val msg = try { JSONObject(raw).optJSONObject("error")?.optString("message") } catch (e: Throwable) { null }
        return if (!msg.isNullOrBlank()) "HTTP $code · $msg" else "HTTP $code · ${raw.take(200)}"
    }

    // OpenAI choices[].message.content 为主；含 Anthropic 原生 content 数组兜底
    private fun extract(raw: String): String {
        // A body that is not JSON is returned as text, cut to 4000 characters.
        val root = try { JSONObject(raw) } catch (e: Throwable) { return raw.take(4000) }
        // A blank message content falls through to the next shape instead of returning an empty
        // reply.
        root.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
            ?.let { if (it.isNotBlank()) return it }
        // Concatenates every block whose type is "text" in order, so
        // [{"type":"text","text":"A"},{"type":"text","text":"B"}] gives "AB".
        root.optJSONArray("content")?.let { arr ->
            val sb = StringBuilder()
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                if (b.optString("type") == "text") sb.append(b.optString("text"))
            }
            if (sb.isNotEmpty()) return sb.toString()
        }
        // An error object inside a 2xx body is raised as an exception; otherwise the raw JSON, cut
        // to 4000 characters, is returned.
        root.optJSONObject("error")?.optString("message")?.let { if (it.isNotBlank()) throw RuntimeException(it) }
        return raw.take(4000)
    }
}
