/*
 * Gson deserializer that parses a JSON value's string form as a Float, logging a warning and
 * rethrowing as JsonParseException when parsing fails.
 */
package jp.garvafen.keypad.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import jp.co.bravino.Util.LogUtil;

public class BadFloatDeserializer implements JsonDeserializer<Float> {
    private static final String TAG = BadDoubleDeserializer.class.getSimpleName();

    @Override
    public Float deserialize(final JsonElement json, final Type type,
                             final JsonDeserializationContext context) throws JsonParseException {
        try {
            // Numbers and numeric strings both arrive through getAsString, so 2 and "2.5" parse to
            // 2.0f and 2.5f.
            return Float.parseFloat(json.getAsString());
        } catch (final NumberFormatException e) {
            LogUtil.w(TAG, "json Integer deserialize error: " + json.getAsString() + ", " + e);
            throw new JsonParseException(e);
        }
    }
}
