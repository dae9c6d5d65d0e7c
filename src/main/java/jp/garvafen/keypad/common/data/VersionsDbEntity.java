/*
 * Gson-mapped set of four version entries keyed male, female, cust and data, with getters that
 * return each entry's number, or 0 when that entry is missing from the JSON.
 */
package jp.garvafen.keypad.common.data;

import com.google.gson.annotations.SerializedName;

public class VersionsDbEntity {
    private static final String TAG = VersionsDbEntity.class.getSimpleName();

    @SerializedName("male")
    public VersionDbEntity male;

    @SerializedName("female")
    public VersionDbEntity female;

    @SerializedName("cust")
    public VersionDbEntity cust;

    @SerializedName("data")
    public VersionDbEntity data;

    public int getMaleVersion() {
        // For {"male":{"version":5}} this gives 5, while getFemaleVersion on the same payload
        // gives 0.
        return (male != null) ? male.version: 0;
    }

    public int getFemaleVersion() {
        return (female != null) ? female.version: 0;
    }

    public int getCustVersion() {
        return (cust != null) ? cust.version: 0;
    }

    public int getDataVersion() {
        return (data != null) ? data.version: 0;
    }

}
