// Stand-in for Minecraft's MinecraftClient: the open screen, textures, the player and the game thread's task queue.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    public final class_746 field_1724 = new class_746();
    private final class_1060 textureManager = new class_1060();
    private final class_327 textRenderer = new class_327();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_437 screen;
    private int width = 960;
    private int height = 540;

    /**
     * Passing null just leaves no screen open here, whereas Minecraft's setScreen puts up the
     * title screen when no world is loaded.
     */
    public void method_1507(class_437 next) {
        if (screen != null) {
            screen.method_25432();
        }
        screen = next;
        if (next != null) {
            next.init(this, width, height);
        }
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public class_437 screen() {
        return screen;
    }

    public class_327 textRenderer() {
        return textRenderer;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }
}
