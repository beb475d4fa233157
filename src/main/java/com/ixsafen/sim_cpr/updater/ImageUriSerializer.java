package com.ixsafen.sim_cpr.updater;

import android.net.Uri;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes the Uri of an ImageFile as its string form, so the file can be handed to
 * CPRUpdaterDialog as JSON. ImageUriDeserializer reads it back.
 */
public class ImageUriSerializer implements JsonSerializer<Uri> {
    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
