// Stand-in for Minecraft's NativeImage: a PNG or JPEG decoded by javax.imageio.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Data that no ImageIO reader recognises gives null in this stub, where Minecraft's
 * NativeImage.read throws an IOException.
 */
public final class class_1011 implements AutoCloseable {
    private BufferedImage image;

    private class_1011(BufferedImage image) {
        this.image = image;
    }

    public static class_1011 method_4309(InputStream input) throws IOException {
        BufferedImage image = ImageIO.read(input);
        return image == null ? null : new class_1011(image);
    }

    public BufferedImage image() {
        return image;
    }

    @Override
    public void close() {
        image = null;
    }
}
