/*
 * Builds the class_304 named key.donutbuildbrowser.open_browser, which defaults to GLFW key B and
 * is grouped under the "donutbuildbrowser" and "browser" pair.
 */
package build.donut.minecraft.client.compat

import net.minecraft.class_2960
import net.minecraft.class_304
import net.minecraft.class_3675
import org.lwjgl.glfw.GLFW

internal fun browserKeyBinding(): class_304 = class_304(
    "key.donutbuildbrowser.open_browser",
    class_3675.class_307.field_1668,
    GLFW.GLFW_KEY_B,
    class_304.class_11900.method_74698(class_2960.method_60655("donutbuildbrowser", "browser")),
)
