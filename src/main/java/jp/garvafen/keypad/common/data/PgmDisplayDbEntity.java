/*
 * Gson-mapped program display row with a code name and boxed program type and use type codes, read
 * from the "pgm_code_nm", "pgm_type_cd" and "use_type_cd" keys, each null when absent.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

public class PgmDisplayDbEntity {
    public static final String TAG = PgmDisplayDbEntity.class.getSimpleName();

    @SerializedName("pgm_code_nm")
    public String pgmCodeName;

    @SerializedName("pgm_type_cd")
    public Integer pgmTypeCode;

    @SerializedName("use_type_cd")
    public Integer useTypeCode;
}
