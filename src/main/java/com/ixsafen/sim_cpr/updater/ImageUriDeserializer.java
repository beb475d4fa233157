/*
 * Gson turns a JSON string primitive back into a Uri, the reverse of the serializer's toString, so
 * an ImageFile's Uri survives the JSON round trip.
 */
package com.ixsafen.sim_cpr.updater;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Parses the string written by ImageUriSerializer back into a Uri.
 */
public class ImageUriDeserializer implements JsonDeserializer<Uri> {
    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        // Uri.parse does no validation, so any string yields a Uri and no JsonParseException is
        // raised for a malformed one.
        return Uri.parse(json.getAsString());
    }
}
