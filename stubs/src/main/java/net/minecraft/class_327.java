// Stand-in for Minecraft's TextRenderer: measures with the Java2D font that the DrawContext stand-in draws with.
package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.ArrayList;
import java.util.List;

public class class_327 {
    static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);

    public final int field_2000 = 9;

    public int getWidth(String text) {
        return (int) Math.ceil(FONT.getStringBounds(text, CONTEXT).getWidth());
    }

    public String method_27523(String text, int width) {
        int end = text.length();
        while (end > 0 && getWidth(text.substring(0, end)) > width) {
            end--;
        }
        return text.substring(0, end);
    }

    public List<class_5481> method_1728(class_2561 text, int width) {
        List<class_5481> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            // A single word wider than the limit stays whole on its own line in this stub, while
            // Minecraft's wrapLines breaks such a word between characters.
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (!line.isEmpty() && getWidth(joined) > width) {
                    lines.add(new class_5481(line));
                    line = word;
                } else {
                    line = joined;
                }
            }
            lines.add(new class_5481(line));
        }
        return lines;
    }
}
