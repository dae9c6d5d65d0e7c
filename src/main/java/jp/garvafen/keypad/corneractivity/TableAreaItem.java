/*
 * Holds an area code and its name exactly as set; nothing checks or formats either value.
 */
package jp.garvafen.keypad.corneractivity;

/**
 * table: t_area
 */
public class TableAreaItem {
    private long areaCode;
    private String areaName;

    public void setAreaCode(long areaCode) {
        this.areaCode = areaCode;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }
}
