/*
 * Wraps a class_1011 image in a class_1043 and forwards texture draws, always passing
 * class_10799.field_56883 first.
 */
package build.donut.minecraft.client.compat

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_10799
import net.minecraft.class_2960
import net.minecraft.class_332

/**
 * The label is handed over as a lambda that returns it, not as a plain string.
 */
internal fun browserTexture(label: String, image: class_1011): class_1043 = class_1043({ label }, image)

internal fun class_332.drawBrowserTexture(
    id: class_2960,
    x: Int,
    y: Int,
    u: Float,
    v: Float,
    width: Int,
    height: Int,
    textureWidth: Int,
    textureHeight: Int,
) {
    method_25290(class_10799.field_56883, id, x, y, u, v, width, height, textureWidth, textureHeight)
}
