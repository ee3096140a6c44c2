package eu.cyrilor.miniscore.util

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.core.content.FileProvider
import eu.cyrilor.miniscore.R
import eu.cyrilor.miniscore.data.Game
import eu.cyrilor.miniscore.data.MiniScoreRepo
import eu.cyrilor.miniscore.data.Player
import eu.cyrilor.miniscore.ui.screens.nextUnusedColor
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.Json

object ExportUtils {

    /**
     * The name has a resolution of one second, so two exports of the same type within one second
     * write the same file and the later one replaces the earlier.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

    /** Writes a CSV file into the app cache and returns a shareable content URI. */
    fun exportCsv(context: Context, game: Game): Uri {
        val ruleSetName = MiniScoreRepo.ruleSets.value.firstOrNull { it.id == game.ruleSetId }?.name.orEmpty()
        val sb = StringBuilder()
        sb.append(context.getString(R.string.hole))
        game.players.forEach { sb.append(",").append(csvEscape(it.name)) }
        sb.append("\n")
        for (h in 0 until game.holes) {
            sb.append((h + 1).toString())
            game.players.indices.forEach { pi ->
                val v = game.scores.getOrNull(h)?.getOrNull(pi) ?: 0
                sb.append(",").append(v)
            }
            sb.append("\n")
        }
        // totals row
        sb.append(context.getString(R.string.total))
        game.players.indices.forEach { pi ->
            var total = 0
            // Sums every row in game.scores, not only the first game.holes rows, and a player with
            // no cell in a row adds 0.
            for (h in game.scores) total += h.getOrNull(pi) ?: 0
            sb.append(",").append(total)
        }
        sb.append("\n")

        // Metadata header
        val meta = context.getString(
            R.string.csv_header_full,
            csvEscape(game.title),
            csvEscape(ruleSetName),
            game.holes.toString()
        )
        // The metadata header comes first, then the table and totals row.
        val full = meta + sb.toString()

    val dir = context.cacheDir
        val file = File(dir, "minigolf_${timestamp()}.csv")
        file.writeText(full)
        // The authority is the package name plus ".fileprovider". A provider must be declared
        // under exactly this authority, and the cache directory must be among its shared paths.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
    }

    private fun csvEscape(s: String): String {
        // A field with a comma, quote or newline is wrapped in quotes with inner quotes doubled.
        // For example, a"b becomes "a""b".
        return if (s.contains(',') || s.contains('"') || s.contains('\n')) {
            "\"${s.replace("\"", "\"\"")}\""
        } else s
    }

    /**
     * Reads a CSV in the layout that exportCsv writes back into a new game, not yet added, or
     * returns null when the text is not such a CSV. The rule set is the one named in the file,
     * else [fallbackRuleSetId]. A 0 is an empty cell, as exportCsv writes one, and the totals row
     * is left out, since the table computes it.
     */
    fun parseCsv(context: Context, text: String, fallbackRuleSetId: String?): Game? {
        val rows = csvRows(text)
        val labels = csvRows(context.getString(R.string.csv_header_full, "", "", "")).map { it[0] }
        if (rows.size < labels.size + 2) return null
        if (labels.indices.any { rows[it].size != 2 || rows[it][0] != labels[it] }) return null
        val (title, ruleSetName, holesText) = rows.take(3).map { it[1] }
        val holes = holesText.toIntOrNull() ?: return null
        val header = rows[3]
        val holeRows = rows.drop(4).dropLast(1)
        if (header.size < 2 || header[0] != context.getString(R.string.hole) || holeRows.size != holes ||
            rows.last()[0] != context.getString(R.string.total)) return null
        val scores = holeRows.mapIndexed { h, row ->
            if (row.size != header.size || row[0] != (h + 1).toString()) return null
            row.drop(1).map { (it.toIntOrNull() ?: return null).takeIf { v -> v != 0 } }
        }
        val players = mutableListOf<Player>()
        header.drop(1).forEachIndexed { i, name ->
            val color = MiniScoreRepo.getColorForName(name) ?: nextUnusedColor(players.map { it.color }.toSet(), i)
            players += Player(number = i + 1, name = name, color = color)
        }
        return Game(
            title = title.ifBlank { "Game" },
            ruleSetId = MiniScoreRepo.ruleSets.value.firstOrNull { it.name == ruleSetName }?.id ?: fallbackRuleSetId,
            holes = holes,
            players = players,
            scores = scores,
        )
    }

    /** Splits CSV text into rows of fields, reading quoted fields as csvEscape writes them. */
    private fun csvRows(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < text.length) {
            val c = text[i++]
            when {
                quoted && c == '"' && text.getOrNull(i) == '"' -> { field.append(c); i++ }
                c == '"' -> quoted = !quoted
                quoted || (c != ',' && c != '\n' && c != '\r') -> field.append(c)
                c == ',' -> { row += field.toString(); field.clear() }
                c == '\n' -> { row += field.toString(); field.clear(); rows += row; row = mutableListOf() }
            }
        }
        if (field.isNotEmpty() || row.isNotEmpty()) rows += row + field.toString()
        return rows
    }

    /** Builds a simple scorecard PDF and returns a shareable URI. */
    fun exportPdf(context: Context, game: Game): Uri {
        val doc = PdfDocument()
        // 595x842 ~ A4 portrait at 72 dpi
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = doc.startPage(pageInfo)
        val canvas = page.canvas
        val paint = Paint().apply {
            color = 0xFF000000.toInt()
            textSize = 12f
            isAntiAlias = true
        }
        val headerPaint = Paint().apply {
            color = 0xFF000000.toInt()
            textSize = 18f
            isFakeBoldText = true
        }
        val gridPaint = Paint().apply {
            color = 0xFFCCCCCC.toInt()
            strokeWidth = 1f
        }

        var x = 24; var y = 34
        canvas.drawText(game.title, x.toFloat(), y.toFloat(), headerPaint); y += 20
        val ruleSetName = MiniScoreRepo.ruleSets.value.firstOrNull { it.id == game.ruleSetId }?.name.orEmpty()
        // This step and the one below move y down by 16 in total before the table starts.
        canvas.drawText("Rule set: $ruleSetName", x.toFloat(), y.toFloat(), paint); y += 8

        // Table
        y += 8
        // Usable width is 595 minus two 24-point margins, or 547, split evenly over the hole
        // column plus one column per player. With 3 players that is 547 / 4 = 136 by integer
        // division.
        val colW = (595 - 2*24) / (1 + game.players.size)
        drawCell(x, colW, canvas, 18, gridPaint, paint, "Hole", 0, y, true)
        game.players.forEachIndexed { i, p -> drawCell(x, colW, canvas, 18, gridPaint, paint, p.name, i+1, y, true) }
        y += 18
        for (h in 0 until game.holes) {
            drawCell(x, colW, canvas, 18, gridPaint, paint, (h+1).toString(), 0, y, false)
            game.players.indices.forEach { pi ->
                val v = game.scores.getOrNull(h)?.getOrNull(pi) ?: 0
                drawCell(x, colW, canvas, 18, gridPaint, paint, v.toString(), pi+1, y, false)
            }
            y += 18
        }
        // totals
        drawCell(x, colW, canvas, 18, gridPaint, paint, "Total", 0, y, true)
        game.players.indices.forEach { pi ->
            var total = 0
            for (h in game.scores) total += h.getOrNull(pi) ?: 0
            drawCell(x, colW, canvas, 18, gridPaint, paint, total.toString(), pi+1, y, true)
        }

        // The page must be finished before writeTo, or it is not part of the written document.
        doc.finishPage(page)
        val dir = context.cacheDir
        val file = File(dir, "minigolf_${timestamp()}.pdf")
        // The stream is closed by use before the document is closed. The document is closed only
        // after writing, so its pages are still available to writeTo.
        FileOutputStream(file).use { doc.writeTo(it) }
        doc.close()
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    private fun drawCell(x: Int, w: Int, canvas: Canvas, h: Int, grid: Paint, p: Paint, text: String, col: Int, y: Int, header: Boolean=false) {
        val cx = x + col * w
        // Fills the cell white before the borders and text are drawn over it.
        canvas.drawRect(cx.toFloat(), y.toFloat(), (cx + w).toFloat(), (y + h).toFloat(), Paint().apply { color = 0xFFFFFFFF.toInt() })
        // top and bottom borders only
        canvas.drawLine(cx.toFloat(), y.toFloat(), (cx + w).toFloat(), y.toFloat(), grid)
        canvas.drawLine(cx.toFloat(), (y + h).toFloat(), (cx + w).toFloat(), (y + h).toFloat(), grid)
    // The header paint is copied, so making it bold does not change the shared body paint.
    val pp = if (header) Paint(p).apply { isFakeBoldText = true } else p
        // The text starts 6 points in from the cell's left edge, with its baseline 6 points above
        // the bottom border.
        canvas.drawText(text, (cx + 6).toFloat(), (y + h - 6).toFloat(), pp)
    }

    /** Utility: share a URI via intent chooser. */
    fun shareUri(context: Context, uri: Uri, mime: String, title: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this flag the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, title))
    }

    // --- JSON Backup ---
    /**
     * Builds a JSON backup of the repository snapshot.
     */
    fun buildSnapshotJson(context: Context): String {
        val snap = MiniScoreRepo.exportSnapshot()
    // Encode default values too so the backup is complete
    val json = Json { encodeDefaults = true }
        return json
            .encodeToString(MiniScoreRepo.Snapshot.serializer(), snap)
    }

    /**
     * Imports a JSON backup string into the repository, ignoring unknown keys.
     */
    fun importSnapshotJson(context: Context, json: String) {
        // Unknown keys are skipped, so a backup carrying fields this snapshot type lacks still
        // decodes.
        val snap = Json { ignoreUnknownKeys = true }
            .decodeFromString(MiniScoreRepo.Snapshot.serializer(), json)
        MiniScoreRepo.importSnapshot(snap)
    }

    /**
     * Helper that writes the JSON backup directly into a provided content Uri (SAF).
     */
    fun writeJsonToUri(context: Context, uri: Uri): Boolean {
        return try {
            val text = buildSnapshotJson(context)
            // Mode "rwt" truncates the target, so a shorter backup leaves no tail of an older,
            // longer file.
            context.contentResolver.openOutputStream(uri, "rwt")?.use { os ->
                os.write(text.toByteArray(Charsets.UTF_8))
                os.flush()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Writes the JSON backup into one file of a picked folder (SAF tree), replacing the file
     * written the time before.
     */
    fun writeJsonToTree(context: Context, treeUri: Uri): Boolean {
        return try {
            val resolver = context.contentResolver
            val folderId = DocumentsContract.getTreeDocumentId(treeUri)
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, folderId)
            val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
            val existingId = resolver.query(children, columns, null, null)?.use { c ->
                var id: String? = null
                while (id == null && c.moveToNext()) if (c.getString(1) == AUTO_BACKUP_NAME) id = c.getString(0)
                id
            }
            val target = existingId?.let { DocumentsContract.buildDocumentUriUsingTree(treeUri, it) }
                ?: DocumentsContract.createDocument(
                    resolver,
                    DocumentsContract.buildDocumentUriUsingTree(treeUri, folderId),
                    "application/json",
                    AUTO_BACKUP_NAME
                )
            target != null && writeJsonToUri(context, target)
        } catch (_: Exception) {
            false
        }
    }

    private const val AUTO_BACKUP_NAME = "miniscore_auto_backup.json"

        /**
         * Builds a plain-text scoreboard suitable for chat. Columns are padded with spaces to
         * make the table readable in monospaced fonts.
         */
        fun buildPlainText(game: Game): String {
                val playerNames = game.players.map { it.name }
                val headers = listOf("#") + playerNames
                // Column widths: at least 2, widened to fit hole numbers and scores; column 0
                // also fits the "Total" label of the last row
                val colWidths = headers.map { it.length.coerceAtLeast(2) }.toMutableList()
                colWidths[0] = maxOf(colWidths[0], "Total".length)
                for (h in 0 until game.holes) {
                        val numStr = (h + 1).toString()
                        // Column 0 grows to fit the widest hole number, should one be wider
                        // than "Total".
                        colWidths[0] = maxOf(colWidths[0], numStr.length)
                        game.players.indices.forEach { pi ->
                                val v = game.scores.getOrNull(h)?.getOrNull(pi) ?: 0
                                colWidths[pi + 1] = maxOf(colWidths[pi + 1], v.toString().length)
                        }
                }

                val sb = StringBuilder()
                // Header: every column padded
                sb.append(headers.mapIndexed { idx, s ->
                    s.padEnd(colWidths[idx], ' ')
                }.joinToString("  "))
                sb.append('\n')
                // Rows: hole number in col 0, players padded
                for (h in 0 until game.holes) {
                        val rowCells = mutableListOf<String>()
                        rowCells += (h + 1).toString().padEnd(colWidths[0], ' ')
                        game.players.indices.forEach { pi ->
                                val v = game.scores.getOrNull(h)?.getOrNull(pi) ?: 0
                                rowCells += v.toString().padEnd(colWidths[pi + 1], ' ')
                        }
                        sb.append(rowCells.joinToString("  "))
                        sb.append('\n')
                }
                // Totals row
                val totalCells = mutableListOf<String>()
                totalCells += "Total".padEnd(colWidths[0], ' ')
                game.players.indices.forEach { pi ->
                        var total = 0
                        for (h in game.scores) total += h.getOrNull(pi) ?: 0
                        totalCells += total.toString().padEnd(colWidths[pi + 1], ' ')
                }
                sb.append(totalCells.joinToString("  "))
                sb.append('\n')

                // Optional single-line meta at the end
                game.courseName?.let {
                        sb.append("Course: ")
                        sb.append(it)
                        sb.append('\n')
                }
                // Course and location lines are added only when those values are non-null.
                game.location?.let { sb.append("Location: ").append(it).append('\n') }

                return sb.toString()
        }

        /** Opens the chooser to share the plain text scoreboard via SMS or any app. */
        fun sharePlainText(context: Context, game: Game) {
                val text = buildPlainText(game)
                val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                }
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_text)))
        }
}
