/*
 * Gson deserializer that parses a JSON value's string form as an Integer and, instead of failing,
 * logs a warning and substitutes a marker value.
 */
package jp.garvafen.keypad.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import jp.co.bravino.Util.LogUtil;

/**
 * Keypad api で受け取った文字列型int値のパースエラーを無視します
 * パースできない場合は BAD_INTEGER_FORMAT_VALUE を返します
 */
public class BadIntegerDeserializer implements JsonDeserializer<Integer> {
    private static final String TAG = BadDoubleDeserializer.class.getSimpleName();
    /**
     * Equals Integer.MIN_VALUE + 1 and is returned for every input that cannot be parsed.
     */
    public static Integer BAD_INTEGER_FORMAT_VALUE = -2147483647;

    @Override
    public Integer deserialize(final JsonElement json, final Type type,
                               final JsonDeserializationContext context) throws JsonParseException {
        Integer parsed;
        try {
            // parseInt rejects decimals and surrounding spaces, so "7" gives 7 while "7.0" or " 7"
            // gives the marker value.
            parsed = Integer.parseInt(json.getAsString());
        } catch (final NumberFormatException e) {
            LogUtil.w(TAG, "json Integer deserialize error: " + json.getAsString() + ", " + e);
            parsed = BAD_INTEGER_FORMAT_VALUE;
        }
        return parsed;
    }
}
