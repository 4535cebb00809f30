package build.donut.minecraft.client.api

import com.google.gson.JsonNull
import com.google.gson.JsonObject

private fun JsonObject.getNullableString(name: String): String? {
    val element = get(name)
    return if (element == null || element is JsonNull || element.isJsonNull) null else element.asString
}
