/*
 * Fits text into a TextView's maxLines. setContent, setSuffix and setSpanColor only store state.
 * render either shows the content whole or measures it with StaticLayout at the view's text width,
 * trimming it so the suffix fits within the allowed lines. When the view has no width yet, render
 * defers itself with post.
 */
package app.bookmark.core.widget

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Shows content in textView cut to the view's maxLines, ending with the suffix (part of which may
 * be coloured) when it is cut.
 */
class CollapsedTextHelper(private val textView: TextView) {
    private var content: CharSequence = ""
    private var suffix: CharSequence? = null
    /**
     * Start, end and the resolved colour int, applied to a fresh copy of the suffix on every
     * collapse.
     */
    private var span: IntArray? = null

    fun setContent(content: CharSequence) {
        this.content = content
    }

    fun setSuffix(suffix: CharSequence?) {
        this.suffix = suffix
    }

    fun getSuffix(): CharSequence? = suffix

    /** Colours the suffix's characters from start to end (exclusive) with colorRes. */
    fun setSpanColor(start: Int, end: Int, colorRes: Int) {
        span = intArrayOf(start, end, ContextCompat.getColor(textView.context, colorRes))
    }

    /** Shows the whole content when expanded, else the cut one; waits for the view's width. */
    fun render(expanded: Boolean) {
        if (expanded) {
            textView.text = content
        } else if (textView.width == 0) {
            // Retries once after layout; if the width is still 0 then, nothing is set.
            textView.post { if (textView.width > 0) render(false) }
        } else {
            textView.text = collapsed()
        }
    }

    private fun layout(text: CharSequence): StaticLayout {
        // The width the text can use, without padding, so the measured lines break where the view
        // breaks them.
        val width = textView.width - textView.totalPaddingLeft - textView.totalPaddingRight
        return StaticLayout.Builder.obtain(text, 0, text.length, textView.paint, width).build()
    }

    private fun collapsed(): CharSequence {
        val maxLines = textView.maxLines
        val whole = layout(content)
        // Content that fits is shown as it is, without the suffix.
        if (whole.lineCount <= maxLines) return content
        val tail = SpannableStringBuilder(suffix ?: "")
        span?.let { tail.setSpan(ForegroundColorSpan(it[2]), it[0], it[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        // From the end of the last line that shows, back until the suffix fits too.
        var end = whole.getLineEnd(maxLines - 1)
        // Removes one character at a time and measures again. With maxLines 2 and the second line
        // ending at 80, it tries 80, 79 and so on until content[0, end) plus the suffix takes 2
        // lines; at 0 only the suffix remains.
        while (end > 0 && layout(SpannableStringBuilder(content, 0, end).append(tail)).lineCount > maxLines) end--
        return SpannableStringBuilder(content, 0, end).append(tail)
    }
}
