/*
 * Turns class_437 input callbacks into two abstract hooks that take plain numbers, so subclasses
 * never handle class_11908 or class_11909 directly.
 */
package build.donut.minecraft.client.compat

import net.minecraft.class_11908
import net.minecraft.class_11909
import net.minecraft.class_2561
import net.minecraft.class_437

internal abstract class BrowserPlatformScreen(title: class_2561) : class_437(title) {
    /**
     * The key hook runs first, and a true result skips super.method_25404.
     */
    override fun method_25404(input: class_11908): Boolean = browserKeyPressed(input.comp_4795()) || super.method_25404(input)

    override fun method_25402(click: class_11909, doubled: Boolean): Boolean {
        // Clicks go the other way round: the superclass handles them first, and
        // browserMouseClicked runs only when it returns false.
        if (super.method_25402(click, doubled)) {
            return true
        }
        return browserMouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245())
    }

    protected abstract fun browserKeyPressed(keyCode: Int): Boolean

    protected abstract fun browserMouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean
}
