/*
 * Layout geometry for the report pages, in points, from which the content width and the lower
 * content limit are derived.
 */
package pl.elbenex.mglycemia

// Wymiary strony A4 i układu raportu w punktach PDF.
private const val PAGE_WIDTH = 595f
private const val PAGE_HEIGHT = 842f
private const val MARGIN_LEFT = 40f
private const val MARGIN_RIGHT = 555f
private const val CONTENT_WIDTH = MARGIN_RIGHT - MARGIN_LEFT
/**
 * Content stops at 768, above the footer line at 790.
 */
private const val CONTENT_BOTTOM = PAGE_HEIGHT - 74f
private const val PAGE2_TOP = 54f
private const val FOOTER_Y = PAGE_HEIGHT - 52f
private const val ROW_H = 13f
private const val DAY_ROW_H = 11f
