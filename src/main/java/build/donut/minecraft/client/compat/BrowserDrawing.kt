/*
 * Splits the box at x, y with the given width and height into four one-pixel edge rectangles, each
 * passed to method_25294 with color.
 */
package build.donut.minecraft.client.compat

import net.minecraft.class_332

internal fun class_332.drawBrowserBorder(x: Int, y: Int, width: Int, height: Int, color: Int) {
    method_25294(x, y, x + width, y + 1, color)
    method_25294(x, y + height - 1, x + width, y + height, color)
    // Side columns span y + 1 to y + height - 1, so they skip the corner pixels that the top and
    // bottom rows already cover.
    method_25294(x, y + 1, x + 1, y + height - 1, color)
    method_25294(x + width - 1, y + 1, x + width, y + height - 1, color)
}
