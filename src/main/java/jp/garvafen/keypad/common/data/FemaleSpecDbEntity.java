/*
 * Gson-mapped female spec record with identifiers, display and program names, and area, program,
 * prefecture and kana codes. Unlike the male and cust records it has no use flag or program phone
 * field, and missing numeric keys leave 0.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

public class FemaleSpecDbEntity {
    private static final String TAG = FemaleSpecDbEntity.class.getSimpleName();

    @SerializedName("din_kpad_female")
    public String dinKpadFemale;

    @SerializedName("cti_id")
    public String ctiID;

    @SerializedName("disp_name")
    public String dispName;

    @SerializedName("area_code")
    public int areaCode;

    @SerializedName("pgm_code")
    public int pgmCode;

    @SerializedName("prog_name")
    public String progName;

    @SerializedName("prefecture_code")
    public int prefectureCode;

    @SerializedName("kana_column_code")
    public int kanaColumnCode;

    @SerializedName("syllabary_orderno")
    public int syllabaryOrderNo;
}
