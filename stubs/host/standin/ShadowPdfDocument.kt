// Stand-in for the PDF backend behind android.graphics.pdf.PdfDocument, which the host
// (Robolectric) does not have: there its native methods do nothing, so every document reports
// itself closed. As a Robolectric shadow (registered in robolectric.properties) it lets the app's
// code run: pages start and finish as on a device, each page's canvas is the host's canvas (which
// records what is drawn on it, in page coordinates), and writeTo produces a plain PDF file with one
// blank page of the given size per page. The drawing itself is not rendered into the file.
package standin

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /** One started page: its size and the canvas the app drew on. */
    class Page(val width: Int, val height: Int, val canvas: Canvas)

    @RealObject private lateinit var document: PdfDocument

    val pages = mutableListOf<Page>()

    @Implementation
    protected fun nativeCreateDocument(): Long {
        latest = this
        // The platform returns a native document pointer, but here the handle is only the next
        // counter value: 1, 2 and so on.
        return handles.incrementAndGet()
    }

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page =
        reflector(PdfDocumentReflector::class.java, document).startPage(info).also {
            pages += Page(info.pageWidth, info.pageHeight, it.canvas)
        }

    @Implementation
    protected fun nativeFinishPage(nativeDocument: Long) = Unit

    /**
     * The platform's close releases the native document, but here nothing is released.
     */
    @Implementation
    protected fun nativeClose(nativeDocument: Long) = Unit

    @Implementation
    protected fun nativeWriteTo(nativeDocument: Long, out: OutputStream, chunk: ByteArray) {
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it + 3} 0 R" }}] /Count ${pages.size} >>"
        )
        pages.forEach { objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${it.width} ${it.height}] >>" }
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, body ->
            pdf.length.also { pdf.append("${i + 1} 0 obj\n$body\nendobj\n") }
        }
        val xref = pdf.length
        pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { pdf.append("%010d 00000 n \n".format(it)) }
        pdf.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        // The platform copies its native output to out through the chunk buffer, but this stub
        // ignores chunk and writes the whole file in one call.
        out.write(pdf.toString().toByteArray(Charsets.US_ASCII))
    }

    @ForType(PdfDocument::class)
    private interface PdfDocumentReflector {
        @Direct
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page
    }

    companion object {
        private val handles = AtomicLong()

        /** The document created last (tests read its pages). A page's canvas is a host canvas without a bitmap. */
        @Volatile
        var latest: ShadowPdfDocument? = null
            private set

        @JvmStatic
        @Implementation
        fun nativeStartPage(
            nativeDocument: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int
        ): Long = ReflectionHelpers.callStaticMethod(
            Canvas::class.java, "nInitRaster", ReflectionHelpers.ClassParameter.from(Long::class.javaPrimitiveType, 0L)
        )

        @JvmStatic
        @Resetter
        fun reset() {
            latest = null
        }
    }
}
