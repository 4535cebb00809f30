// Stand-in for Minecraft's DrawContext: a plain Java2D renderer into a BufferedImage
// that also lists what it drew (texts, textures and widgets) for the game stand-in's "screen" command.
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class class_332 {
    private final Graphics2D graphics;
    private final class_1060 textures;
    private final List<String> drawn = new ArrayList<>();

    public class_332(BufferedImage image, class_1060 textures) {
        this.graphics = image.createGraphics();
        this.graphics.setFont(class_327.FONT);
        this.textures = textures;
    }

    public List<String> drawn() {
        return drawn;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * Each call replaces the clip outright and disabling clears it, so nested scissors are not
     * kept as Minecraft's scissor stack keeps them.
     */
    public void method_44379(int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void method_44380() {
        graphics.setClip(null);
    }

    /**
     * The shadow flag is ignored here, whereas Minecraft draws a drop shadow when it is true.
     */
    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        drawn.add("text " + x + " " + y + " " + text);
        drawLabel(renderer, text, x, y, color);
    }

    public void method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        method_51433(renderer, text.text(), x, y, color, shadow);
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        method_51433(renderer, text.getString(), x, y, color, true);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        method_51433(renderer, text.getString(), centerX - renderer.getWidth(text.getString()) / 2, y, color, true);
    }

    /**
     * The u, v and texture size arguments are ignored, so the whole image is scaled into the box
     * instead of one region being cut from the texture.
     */
    public void method_25290(class_10799 pipeline, class_2960 id, int x, int y, float u, float v,
                             int width, int height, int textureWidth, int textureHeight) {
        drawn.add("texture " + id + " " + x + " " + y + " " + width + "x" + height);
        if (textures.get(id) instanceof class_1043 texture && texture.image().image() != null) {
            graphics.drawImage(texture.image().image(), x, y, width, height, null);
        }
    }

    void drawWidget(String description, class_327 renderer, String label, int x, int y, int width, int height, int color) {
        drawn.add(description);
        method_25294(x, y, x + width, y + height, color);
        drawLabel(renderer, label, x + 4, y + (height - renderer.field_2000) / 2, 0xFFFFFFFF);
    }

    private void drawLabel(class_327 renderer, String text, int x, int y, int color) {
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, x, y + renderer.field_2000 - 2);
    }
}
