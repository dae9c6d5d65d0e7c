/*
 * Gson deserializer that turns a JSON value's string form into a Double; when the text is not a
 * number it logs a warning and fails the parse.
 */
package jp.garvafen.keypad.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import jp.co.bravino.Util.LogUtil;

/**
 * Keypad api で受け取った文字列型double値をパースします
 * パースエラー時は警告ログを出力し JsonParseException を投げます
 */
public class BadDoubleDeserializer implements JsonDeserializer<Number> {
    private static final String TAG = BadDoubleDeserializer.class.getSimpleName();

    @Override
    public Double deserialize(final JsonElement json, final Type type,
                              final JsonDeserializationContext context) throws JsonParseException {
        try {
            // Double.parseDouble accepts surrounding whitespace and forms such as "NaN" or "1e3",
            // so "1e3" becomes 1000.0 while "abc" goes to the catch.
            return Double.parseDouble(json.getAsString());
        } catch (final NumberFormatException e) {
            LogUtil.w(TAG, "json Double deserialize error: " + json.getAsString() + ", " + e);
            throw new JsonParseException(e);
        }
    }
}
