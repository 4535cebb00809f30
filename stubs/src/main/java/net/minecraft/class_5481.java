// Stand-in for Minecraft's OrderedText: one wrapped line of plain text.
package net.minecraft;

public record class_5481(String text) {
}
