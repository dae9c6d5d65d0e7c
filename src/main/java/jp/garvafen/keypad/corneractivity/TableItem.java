/*
 * Holds one program row, or one group header, as built by TableDao. Const names the shared columns
 * of the program tables. Rows and headers use the same class, and the separator flags tell them
 * apart.
 */
package jp.garvafen.keypad.corneractivity;

import android.provider.BaseColumns;

public class TableItem {
    public static final String TAG_NAME = "TableItem";
    /**
     * Filled from program_id, which the female and male upgradeDb methods number from 1 in
     * insertion order.
     */
    private long programId;
    private String ctiId;
    /**
     * Holds display_name or program_name, depending on the DAO; in a header it holds the group or
     * program-type title instead.
     */
    private String programName;
    private long syllabaryOrderNo;
    private long kanaColumnCode;
    private long areaCode;
    private long prefectureCode;
    private long pgmTypeCode;
    /**
     * Read from whichever column getColKeypadAppName selects, which is not always a keypad column.
     */
    private String keypadAppName;
    /**
     * TableDao's readers never set this field, so items they build leave it null.
     */
    private String displayPhoneNumber;
    /**
     * findById fills this, and for female tables it is forced to 1; findAll leaves it at 0 even
     * for kept rows.
     */
    private long useFlag;
    /**
     * True for header items made by getSeparator or getPgmCodeSeparator, which carry only a title.
     */
    public boolean separator = false;
    /**
     * Set together with separator, only for program-type headers.
     */
    public boolean pgmSeparator = false;

    public long getProgramId() {
        return programId;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public String getCtiId() {
        return ctiId;
    }

    public void setCtiId(String ctiId) {
        this.ctiId = ctiId;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public long getSyllabaryOrderNo() {
        return syllabaryOrderNo;
    }

    public void setSyllabaryOrderNo(long syllabaryOrderNo) {
        this.syllabaryOrderNo = syllabaryOrderNo;
    }

    public long getKanaColumnCode() {
        return kanaColumnCode;
    }

    public void setKanaColumnCode(long kanaColumnCode) {
        this.kanaColumnCode = kanaColumnCode;
    }

    public long getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(long areaCode) {
        this.areaCode = areaCode;
    }

    public long getPrefectureCode() {
        return prefectureCode;
    }

    public void setPrefectureCode(long prefectureCode) {
        this.prefectureCode = prefectureCode;
    }

    public long getPgmTypeCode() {
        return pgmTypeCode;
    }

    public void setPgmTypeCode(long pgmTypeCode) {
        this.pgmTypeCode = pgmTypeCode;
    }

    public String getKeypadAppName() {
        return keypadAppName;
    }

    public void setKeypadAppName(String keypadAppName) {
        this.keypadAppName= keypadAppName;
    }


    public boolean isSeparator() {
        return separator;
    }

    public void setSeparator(boolean separator) {
        this.separator = separator;
    }

    public long getUseFlag() {
        return useFlag;
    }

    public void setUseFlag(long useFlag) {
        this.useFlag = useFlag;
    }

    public String getDisplayPhoneNumber() {
        return displayPhoneNumber;
    }

    public void setDisplayPhoneNumber(String displayPhoneNumber) {
        this.displayPhoneNumber= displayPhoneNumber;
    }

    public boolean isPgmSeparator() {
        return pgmSeparator;
    }
    public void setPgmSeparator(boolean pgmSeparator) {
        this.pgmSeparator = pgmSeparator;
    }

    /**
     * Defines the db schema.
     */
    public static abstract class Const implements BaseColumns {
        public static final String COL_PROGRAM_ID = "program_id";
        public static final String COL_CTI_ID = "cti_id";
        public static final String COL_PROGRAM_NAME = "program_name";
        public static final String COL_KANA_COLUMN_CODE = "kana_column_code";
        public static final String COL_AREA_CODE = "area_code";
        public static final String COL_PGM_TYPE_CODE = "pgm_type_code";
        public static final String COL_SYLLABARY_ORDER_NO = "syllabary_order_no";
        public static final String COL_PREFECTURE_CODE = "prefecture_code";
        /**
         * Written by TableMaleDao.upgradeDb, while TableDao reads the male keypad value from
         * display_phone_number.
         */
        public static final String COL_KEYPAD_APP_MALE = "keypad_app_male";
        public static final String COL_KEYPAD_APP_FEMALE = "keypad_app_female";
        public static final String COL_KEYPAD_APP_CUST = "keypad_app_cust";
        public static final String COL_USE_FLAG = "use_flag";
        public static final String COL_DISPLAY_NAME = "display_name";
        public static final String COL_DISPLAY_PHONE_NUMBER = "display_phone_number";
        /**
         * Written by the male upgrade; TableDao reads nothing from this column.
         */
        public static final String COL_SIP_APP = "sip_app";
    }
}
