/*
 * Client entry point: loads the config, registers the browser key binding, and adds an end-of-tick
 * listener that opens a new DonutBrowserScreen for that binding.
 */
package build.donut.minecraft.client

import build.donut.minecraft.client.compat.browserKeyBinding
import build.donut.minecraft.client.config.DonutBuildConfig
import build.donut.minecraft.client.ui.DonutBrowserScreen

import net.fabricmc.api.ClientModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_304
import net.minecraft.class_310

class DonutBuildBrowserClient : ClientModInitializer {
    private lateinit var openBrowserKeyBinding: class_304

    /**
     * The lateinit binding is assigned here before the tick listener is registered, because the
     * listener reads it on every client tick.
     */
    override fun onInitializeClient() {
        DonutBuildConfig.load()
        openBrowserKeyBinding = KeyBindingHelper.registerKeyBinding(browserKeyBinding())
        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick { client: class_310 ->
            // Open the browser once for every queued key press
            while (openBrowserKeyBinding.method_1436()) {
                client.method_1507(DonutBrowserScreen())
            }
        })
    }

    companion object {
        const val MOD_ID: String = "donutbuildbrowser"
    }
}
