/*
 * Holds a prefecture code and its name exactly as set; nothing checks, formats or links either
 * value.
 */
package jp.garvafen.keypad.corneractivity;

/**
 * table: t_prefecture
 */
public class TablePrefectureItem {
    private long prefectureCode;
    private String prefectureName;

    public void setPrefectureCode(long prefectureCode) {
        this.prefectureCode = prefectureCode;
    }

    public String getPrefectureName() {
        return prefectureName;
    }

    public void setPrefectureName(String prefectureName) {
        this.prefectureName = prefectureName;
    }
}
