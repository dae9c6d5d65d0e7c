/*
 * Gson-mapped bundle of lookup lists for areas, kana columns, programs, program display rows and
 * prefectures, each read from its own JSON key; a key absent from the payload leaves that list
 * null.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataDbEntity {
    private static final String TAG = DataDbEntity.class.getSimpleName();

    @SerializedName("area")
    public List<AreaDbEntity> areaList;

    @SerializedName("kana")
    public List<KanaDbEntity> kanaList;

    @SerializedName("pgm")
    public List<PgmDbEntity> pgmList;

    @SerializedName("pgmdisplay")
    public List<PgmDisplayDbEntity> pgmDisplayList;

    @SerializedName("prefecture")
    public List<PrefectureDbEntity> prefectureList;
}
