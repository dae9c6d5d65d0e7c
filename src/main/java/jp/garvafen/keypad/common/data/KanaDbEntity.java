/*
 * Gson-mapped kana column code and name read from "kana_column_cd" and "kana_column_nm"; the code
 * is boxed, so a missing key gives null.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

public class KanaDbEntity {
    public static final String TAG = KanaDbEntity.class.getSimpleName();

    @SerializedName("kana_column_cd")
    public Integer kanaColumnCode;

    @SerializedName("kana_column_nm")
    public String kanaColumnName;
}
