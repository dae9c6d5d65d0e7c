/*
 * Gson-mapped prefecture code and name read from "prefecture_cd" and "prefecture_nm"; the boxed
 * code is null when the key is missing.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

public class PrefectureDbEntity {
    public static final String TAG = PrefectureDbEntity.class.getSimpleName();

    @SerializedName("prefecture_cd")
    public Integer prefectureCode;

    @SerializedName("prefecture_nm")
    public String prefectureName;

}
