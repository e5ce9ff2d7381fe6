/*
 * Test helper: reads what the app shows in every window (View texts and Compose semantics),
 * clicks Compose nodes by their text as a user would, and draws the screen into a PNG.
 */
package pl.elbenex.mglycemia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.robolectric.Shadows.shadowOf

object Screen {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Every window's root view, bottom to top (activity, then dialogs). */
    @Suppress("UNCHECKED_CAST")
    fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).filter { it.isShown }
    }

    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    private fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequence {
        yield(node)
        node.children.forEach { yieldAll(nodes(it)) }
    }

    private fun composeNodes(): List<SemanticsNode> = roots().flatMap { root ->
        views(root).filterIsInstance<ViewRootForTest>()
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.toList()
    }

    private fun textOf(node: SemanticsNode): String? {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val edit = node.config.getOrNull(SemanticsProperties.EditableText)?.text
        return listOfNotNull(texts, edit).joinToString(" ").ifBlank { null }
    }

    /** The texts shown now, in window and tree order. */
    fun texts(): List<String> {
        idle()
        val viewTexts = roots().flatMap { root ->
            views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()
        }
        return viewTexts.filter { it.isNotBlank() } + composeNodes().mapNotNull(::textOf)
    }

    /** Clicks the first Compose node whose text contains [text], or an ancestor that is clickable. */
    fun click(text: String) {
        idle()
        val all = composeNodes()
        val target = all.firstOrNull { textOf(it)?.contains(text) == true }
            ?: error("no node with text '$text' in ${texts()}")
        var node: SemanticsNode? = target
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("'$text' is not clickable")
        action()
        idle()
    }

    /** Draws every window into one bitmap at its place on screen and writes it as a PNG. */
    fun png(file: File) {
        idle()
        val roots = roots()
        val base = roots.first()
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)
        roots.forEachIndexed { index, root ->
            val at = IntArray(2).also { root.getLocationOnScreen(it) }
            if (index > 0) canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
