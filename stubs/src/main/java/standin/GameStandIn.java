// The game stand-in: does what the Fabric launcher and Minecraft do for a client mod, and no more.
// It creates each "client" entrypoint of fabric.mod.json, then reads one command a line from standard input
// and runs a frame after each: queued tasks, END_CLIENT_TICK listeners and the open screen drawn into an image.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class GameStandIn {
    private static final Map<String, Integer> NAMED_KEYS = Map.of(
            "ESCAPE", GLFW.GLFW_KEY_ESCAPE,
            "ENTER", GLFW.GLFW_KEY_ENTER,
            "KP_ENTER", GLFW.GLFW_KEY_KP_ENTER,
            "BACKSPACE", GLFW.GLFW_KEY_BACKSPACE);

    private final class_310 client = new class_310();
    private int mouseX;
    private int mouseY;
    private BufferedImage lastFrame;
    private List<String> lastDrawn = List.of();

    public GameStandIn() throws Exception {
        try (var reader = new InputStreamReader(GameStandIn.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Each entry must be a plain class name with a public no-argument constructor here,
            // whereas Fabric also accepts entry objects with an adapter and a value.
            for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeClient();
            }
        }
        frame();
    }

    public static void main(String[] args) throws Exception {
        GameStandIn game = new GameStandIn();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String output = game.command(line.trim());
            if (!output.isEmpty()) {
                System.out.println(output);
            }
        }
        game.client.method_1507(null);
        System.exit(0);
    }

    /** Runs one command and then a frame; returns what the command prints. */
    public String command(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        String[] numbers = argument.split(" ");
        class_437 screen = client.screen();
        String output = "";
        switch (words[0]) {
            case "key" -> {
                int code = argument.matches("\\d+") ? Integer.parseInt(argument)
                        : argument.length() == 1 ? Character.toUpperCase(argument.charAt(0)) : NAMED_KEYS.get(argument.toUpperCase());
                if (screen != null) {
                    screen.method_25404(new class_11908(code));
                } else {
                    KeyBindingHelper.KEY_BINDINGS.forEach(binding -> binding.onKeyPressed(code));
                }
            }
            case "type" -> argument.chars().forEach(character -> {
                if (screen != null) {
                    screen.charTyped((char) character);
                }
            });
            case "click", "scroll" -> {
                mouseX = Integer.parseInt(numbers[0]);
                mouseY = Integer.parseInt(numbers[1]);
                if (screen != null && words[0].equals("click")) {
                    screen.method_25402(new class_11909(mouseX, mouseY, 0), false);
                } else if (screen != null) {
                    screen.method_25401(mouseX, mouseY, 0, Double.parseDouble(numbers[2]));
                }
            }
            case "wait" -> {
                long end = System.currentTimeMillis() + Long.parseLong(argument);
                while (System.currentTimeMillis() < end) {
                    frame();
                    Thread.sleep(16);
                }
            }
            case "screen" -> output = screen == null ? "screen none" : "screen " + screen.field_22785.getString() + "\n" + String.join("\n", lastDrawn);
            case "shot" -> ImageIO.write(lastFrame, "png", new File(argument));
            case "size" -> client.resize(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1]));
            default -> output = "unknown command: " + line;
        }
        frame();
        return output;
    }

    private void frame() {
        client.runTasks();
        // End-of-tick listeners fire once per frame here, so once after each command and about
        // every 16 ms during a wait, while Minecraft ticks twenty times a second apart from its
        // frames.
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(listener -> listener.onEndTick(client));
        lastFrame = new BufferedImage(client.width(), client.height(), BufferedImage.TYPE_INT_RGB);
        lastDrawn = List.of();
        if (client.screen() != null) {
            class_332 context = new class_332(lastFrame, client.method_1531());
            client.screen().method_25394(context, mouseX, mouseY, 0f);
            lastDrawn = context.drawn();
        }
    }
}
