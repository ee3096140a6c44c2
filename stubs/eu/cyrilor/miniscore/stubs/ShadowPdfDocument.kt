// Stand-in for the host's PDF renderer, for Robolectric runs only (registered in
// src/test/resources/robolectric.properties). Robolectric has no android.graphics.pdf.PdfDocument:
// its startPage() throws "document is closed!". This shadow gives each page a Canvas that draws
// into a bitmap of the page's size, keeps the finished page images, and writes them as a real PDF,
// one image per page, through Apache PDFBox. Needs native graphics mode for the pixels.
package eu.cyrilor.miniscore.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val open = mutableMapOf<PdfDocument.Page, Bitmap>()
    private val finished = mutableListOf<Bitmap>()

    @Implementation
    fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val page = PdfDocument.Page::class.java
            .getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }
            .newInstance(Canvas(bitmap), pageInfo)
        open[page] = bitmap
        return page
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        finished += open.remove(page) ?: throw IllegalStateException("page not started here")
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            finished.forEach { bitmap ->
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                val size = PDRectangle(bitmap.width.toFloat(), bitmap.height.toFloat())
                val page = PDPage(size)
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use {
                    it.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, size.width, size.height)
                }
            }
            pdf.save(out)
        }
    }
}
