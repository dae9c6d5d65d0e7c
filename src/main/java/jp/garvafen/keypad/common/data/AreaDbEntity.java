/*
 * Gson-mapped area code and name read from the "area_cd" and "area_nm" keys; absent keys leave the
 * boxed fields null.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

public class AreaDbEntity {
    public static final String TAG = AreaDbEntity.class.getSimpleName();

    @SerializedName("area_cd")
    public Integer areaCode;

    @SerializedName("area_nm")
    public String areaName;
}
