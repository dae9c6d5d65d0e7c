/*
 * Serializable holder for four version numbers, one each for male, female, cust and data records,
 * with a toString that prints all four.
 */
package jp.garvafen.keypad.common.data;

import java.io.Serializable;

public class ApiDbVersionsEntity implements Serializable {
    private static final String TAG = ApiDbVersionsEntity.class.getSimpleName();

    public int maleVersion;
    public int femaleVersion;
    public int custVersion;
    public int dataVersion;


    public ApiDbVersionsEntity() {
        // 各バージョンは int の初期値 0 のまま
    }

    public ApiDbVersionsEntity(int maleVersion, int femaleVersion, int custVersion, int dataVersion) {
        this.maleVersion = maleVersion;
        this.femaleVersion = femaleVersion;
        this.custVersion = custVersion;
        this.dataVersion = dataVersion;
    }

    @Override
    public String toString() {
        // For versions 1, 2, 3 and 4 this yields "versions: male=1, female=2, cust=3, data=4".
        return String.format("versions: male=%d, female=%d, cust=%d, data=%d",
                maleVersion, femaleVersion, custVersion, dataVersion);
    }
}
