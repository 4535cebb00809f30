// Stand-in for Minecraft's TextFieldWidget: typed characters and Backspace edit its text.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder = class_2561.method_43470("");

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public String method_1882() {
        return text;
    }

    /**
     * Only Backspace is handled, always deleting the last character, whereas Minecraft's text
     * field also moves a cursor, deletes forward and edits selections.
     */
    @Override
    boolean keyPressed(int keyCode) {
        if (keyCode != GLFW.GLFW_KEY_BACKSPACE || text.isEmpty()) {
            return false;
        }
        text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    boolean charTyped(char character) {
        if (text.length() >= maxLength) {
            return false;
        }
        text += character;
        return true;
    }

    @Override
    void render(class_332 context, class_327 renderer) {
        String shown = text.isEmpty() && !method_25370() ? placeholder.getString() : text;
        context.drawWidget("textfield \"" + text + "\" placeholder \"" + placeholder.getString() + "\" " + position()
                + (method_25370() ? " focused" : ""), renderer, shown, x, y, width, height, method_25370() ? 0xFF000000 : 0xFF202020);
    }
}
