// Stand-in for Minecraft's RenderPipelines: only the GUI textured pipeline, as a token.
package net.minecraft;

public final class class_10799 {
    public static final class_10799 field_56883 = new class_10799();
}
