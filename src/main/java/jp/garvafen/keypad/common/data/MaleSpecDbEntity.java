/*
 * Gson-mapped male spec record carrying two identifier strings, the CTI id, the program name and
 * phone, and area, program, prefecture, kana and use-flag codes. The numeric fields are primitive,
 * so a missing JSON key leaves 0 instead of null.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

public class MaleSpecDbEntity {
    private static final String TAG = MaleSpecDbEntity.class.getSimpleName();

    @SerializedName("din_kpad_male")
    public String dinKpadMale;

    @SerializedName("din_sipapp")
    public String dinSipApp;

    @SerializedName("cti_id")
    public String ctiID;

    @SerializedName("area_code")
    public int areaCode;

    @SerializedName("pgm_code")
    public int pgmCode;

    @SerializedName("prog_name")
    public String progName;

    @SerializedName("prog_tel")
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
