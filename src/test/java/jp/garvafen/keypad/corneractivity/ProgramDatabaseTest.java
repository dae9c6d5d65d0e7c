package jp.garvafen.keypad.corneractivity;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgramDatabaseTest {

    private static List<String> rows(List<TableItem> items) {
        List<String> rows = new ArrayList<>();
        for (TableItem item : items) {
            rows.add((item.isPgmSeparator() ? "## " : item.isSeparator() ? "# " : "") + item.getProgramName());
        }
        return rows;
    }

    @Test
    public void shippedDatabaseListsProgramsUnderTheirHeadings() {
        Context context = RuntimeEnvironment.getApplication();
        List<TableItem> items = new TableMaleDao(context).findAll(TableDao.SortType.KANA);
        assertEquals("[# あ行, ## ツーショット, アオバ, # か行, ## パーティ, カエデ, # さ行, ## ツーショット, サクラ]",
                rows(items).toString());
        try (DBOpenHelper helper = new DBOpenHelper(context)) {
            assertEquals(16, helper.getReadableDatabase().getVersion());
        }
    }
}
