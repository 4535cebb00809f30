// Stand-in for Minecraft's Tooltip: holds its text; this stand-in does not show tooltips.
package net.minecraft;

public record class_7919(class_2561 text) {
    public static class_7919 method_47407(class_2561 text) {
        return new class_7919(text);
    }
}
