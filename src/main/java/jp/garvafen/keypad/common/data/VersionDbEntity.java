/*
 * Gson-mapped version entry: an int version number that is 0 when missing, and the raw "update"
 * text kept as a string.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

public class VersionDbEntity {
    private static final String TAG = VersionDbEntity.class.getSimpleName();

    @SerializedName("version")
    public int version;

    @SerializedName("update")
    public String updateStr;
}
