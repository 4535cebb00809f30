// Stand-in for Minecraft's ButtonWidget: a click inside a visible, active button runs its action.
package net.minecraft;

public class class_4185 extends class_339 {
    private final PressAction onPress;

    private class_4185(int x, int y, int width, int height, class_2561 message, PressAction onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, PressAction onPress) {
        return new Builder(message, onPress);
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY) {
        if (!super.mouseClicked(mouseX, mouseY)) {
            return false;
        }
        onPress.onPress(this);
        return true;
    }

    /**
     * Fills a flat colour, lighter when field_22763 is set, where Minecraft draws button sprites.
     */
    @Override
    void render(class_332 context, class_327 renderer) {
        context.drawWidget("button \"" + message.getString() + "\" " + position(), renderer, message.getString(),
                x, y, width, height, field_22763 ? 0xFF5A5A5A : 0xFF2A2A2A);
    }

    public interface PressAction {
        void onPress(class_4185 button);
    }

    public static final class Builder {
        private final class_2561 message;
        private final PressAction onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        private Builder(class_2561 message, PressAction onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
