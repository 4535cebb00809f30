// Stand-in for Minecraft's ClickableWidget: a rectangle with a label, visible and active flags and focus.
package net.minecraft;

public abstract class class_339 {
    protected final class_2561 message;
    protected final int width;
    protected final int height;
    protected int x;
    protected int y;
    public boolean field_22764 = true;
    public boolean field_22763 = true;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_48229(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Tooltips are dropped in this stub, whereas Minecraft's setTooltip keeps the tooltip to show
     * on hover.
     */
    public void method_47400(class_7919 tooltip) {
    }

    public boolean method_25370() {
        return focused;
    }

    void setFocused(boolean focused) {
        this.focused = focused;
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        return field_22764 && field_22763 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    boolean keyPressed(int keyCode) {
        return false;
    }

    boolean charTyped(char character) {
        return false;
    }

    abstract void render(class_332 context, class_327 renderer);

    String position() {
        return x + " " + y + " " + width + "x" + height + (field_22763 ? " active" : " inactive");
    }
}
