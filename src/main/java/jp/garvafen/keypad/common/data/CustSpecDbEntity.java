/*
 * Gson-mapped cust spec record holding identifiers, display and program names, and area, program,
 * prefecture and kana codes. The numeric fields are primitive int, so a key missing from the JSON
 * leaves them at 0 rather than null.
 */
package jp.garvafen.keypad.common.data;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class CustSpecDbEntity {
    private static final String TAG = CustSpecDbEntity.class.getSimpleName();

    @SerializedName("din_kpad_free")
    public String dinKpadFree;

    @SerializedName("cti_id")
    public String ctiID;

    @SerializedName("din_kpad_cust")
    public String dinKpadCust;

    @SerializedName("disp_name")
    public String dispName;

    @SerializedName("area_code")
    public int areaCode;

    @SerializedName("pgm_code")
    public int pgmCode;

    @SerializedName("prog_name")
    public String progName;

    /**
     * Marked Nullable, so readers must handle a record with no program phone number.
     */
    @SerializedName("prog_tel")
    @Nullable
    public String progTel;

    @SerializedName("use_flag")
    public int useFlag;

    @SerializedName("prefecture_code")
    public int prefectureCode;

    @SerializedName("kana_column_code")
    public int kanaColumnCode;

    @SerializedName("syllabary_orderno")
    public int syllabaryOrderNo;

}
