/*
 * Gson-mapped program code and name read from "pgm_cd" and "pgm_nm"; a missing code stays null
 * because the field is boxed.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

public class PgmDbEntity {
    public static final String TAG = PgmDbEntity.class.getSimpleName();

    @SerializedName("pgm_cd")
    public Integer pgmCode;

    @SerializedName("pgm_nm")
    public String pgmName;
}
