/*
 * Tests AppMainTabActivity against StubServer's data. setUp marks the user as started and past
 * first launch, open sets the gender and builds the activity, and selectTab switches tabs. Helpers
 * read the results: shown finds the visible fragment of a class, rows flattens a list into strings
 * with heading marks, tap clicks a row, and indicator and tabIcon read a tab's header. Tests
 * change server.data before opening to shape what the app fetches, and tearDown takes any opened
 * activity through pause, stop and destroy.
 */
package jp.garvafen.keypad.corneractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import jp.garvafen.keypad.AppConst.UserGenderFlag;
import jp.garvafen.keypad.AppConst.UserPaidType;
import jp.garvafen.keypad.AppTestBase;
import jp.garvafen.keypad.Prefs;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.common.ApiDbMigrationHelper;
import jp.garvafen.keypad.dialactivity.KeypadActivity;
import jp.garvafen.keypad.dialactivity.SettingsPhoneNumberActivity;

/** The main tab screen, its four tabs and the program database update, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AppMainTabActivityTest extends AppTestBase {

    private SettingsInfoManager si;
    private ActivityController<AppMainTabActivity> controller;
    private AppMainTabActivity activity;

    @Before
    public void setUp() {
        // JUnit runs the base class's @Before first, so sharedManager builds on the cleared
        // singleton after the stub has started.
        si = SettingsInfoManager.sharedManager(app);
        si.setUserStartFlag(true);
        si.setIsFirstLaunch(false);
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never call open.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void open(UserGenderFlag gender) {
        si.setUserGenderFlag(gender);
        controller = Robolectric.buildActivity(AppMainTabActivity.class).setup();
        activity = controller.get();
        // Runs the tasks the activity posted while it was being set up.
        runLooper(0);
    }

    private void selectTab(int tab) {
        activity.setCurrentTab(tab);
        runLooper(0);
    }

    /** The fragment of the given class that the current tab shows. */
    private <T extends Fragment> T shown(Class<T> type) {
        // The tabs keep their fragments in the manager and hide those not in front, so the first
        // visible instance of the class belongs to the current tab.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && !fragment.isHidden()) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private ListView list(Class<? extends Fragment> type) {
        return shown(type).getView().findViewById(R.id.listView);
    }

    /** A list's rows as drawn: "# " before a heading, "## " before a program-type heading. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // The view type separates headings from programs: PgmSeparator rows get "## " and
            // Separator rows get "# ".
            int type = adapter.getItemViewType(i);
            String text = ((TextView) row.findViewById(R.id.textViewName)).getText().toString();
            // Only some rows have a date view; when there is one, its text is appended after a
            // space, as in the two-row history.
            TextView date = row.findViewById(R.id.textViewDate);
            rows.add((type == TableAdapter.ViewTypes.PgmSeparator.ordinal() ? "## "
                    : type == TableAdapter.ViewTypes.Separator.ordinal() ? "# " : "")
                    + text + (date != null ? " " + date.getText() : ""));
        }
        return rows;
    }

    private static void tap(ListView list, int position) {
        // The row view passed is a fresh one from the adapter, and both the position and the id
        // are the row's index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** A user the stub knows as registered with this number, and the app's settings saying so. */
    private void registerPhone(String tel) {
        // The user is added to the stub's users array, so the server recognises id code 100001
        // with this number and regid R1; the same three values go into the settings.
        JsonObject user = new JsonObject();
        user.addProperty("idcode", "100001");
        user.addProperty("tel", tel);
        user.addProperty("regid", "R1");
        server.data.getAsJsonArray("users").add(user);
        si.setIdCode("100001");
        si.setUserPhoneNumber(tel);
        si.setTelAuthId("R1");
    }

    /** A tab's indicator: its icon and, on tab A, the badge. */
    private static View indicator(String tag) {
        // mTabHost is static, so this reads the tab host of the activity opened last.
        ShadowTabHost tabs = Shadow.extract(AppMainTabActivity.mTabHost);
        ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getSpecByTag(tag));
        return spec.getIndicatorAsView();
    }

    private static int tabIcon(String tag) {
        // getCreatedFromResId returns the drawable resource the icon was loaded from, so the test
        // can compare resource ids.
        return shadowOf(((ImageView) indicator(tag).findViewById(R.id.tab_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tabsCarryTheGendersIconsAndTabABadge() {
        // Two calls with false raise the stored badge from 0 to 2, which tab A's badge then shows.
        si.setBadgeNum(false);
        si.setBadgeNum(false);
        open(UserGenderFlag.Female);

        assertEquals(R.drawable.tab_a_state_btn_female, tabIcon(AppMainTabActivity.TAB_A));
        assertEquals(R.drawable.tab_b_state_btn_female, tabIcon(AppMainTabActivity.TAB_B));
        assertEquals(R.drawable.tab_c_state_btn_female, tabIcon(AppMainTabActivity.TAB_C));
        assertEquals(R.drawable.tab_d_state_btn_female, tabIcon(AppMainTabActivity.TAB_D));
        TextView badge = indicator(AppMainTabActivity.TAB_A).findViewById(R.id.tab_badge_icon);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // It opens on tab B, the kana list; the reject check let it through.
        shown(AppTabBFirstFragment.class);
        assertNull(activity.getFragmentManager().findFragmentByTag(AppMainTabActivity.TAG_NAME));
    }

    @Test
    public void rejectFlagShowsTheRejectDialogUntilCancelled() throws Exception {
        // With rej_flg set to 1 and a comment in the stub's flags, the tabs show the reject dialog
        // with that text.
        server.data.getAsJsonObject("flags").addProperty("rej_flg", "1");
        server.data.getAsJsonObject("flags").addProperty("rej_comment", "ただいま休止中です");
        open(UserGenderFlag.Male);

        DialogFragment reject = (DialogFragment) activity.getFragmentManager().findFragmentByTag(AppMainTabActivity.TAG_NAME);
        assertTrue(reject.getDialog().isShowing());
        assertEquals("ただいま休止中です", ((TextView) reject.getDialog().findViewById(R.id.message)).getText().toString());
        reject.getDialog().findViewById(R.id.close_button).performClick();
        runLooper(0);
        assertFalse(reject.getDialog() != null && reject.getDialog().isShowing());
        // Closing the dialog records the flag in Prefs. After pause and resume the request count
        // is unchanged, so the flags are not requested again once it is set.
        assertTrue(Prefs.getDidCloseRejectDialog());
        int asked = server.requests.size();
        controller.pause().resume();
        assertEquals(asked, server.requests.size());
    }

    @Test
    public void settingsTabChangesVolumeAndPaidTypeAndOpensTheHowto() {
        // Starting from Tel with the register popup turned off, the dialog found later under
        // BaseFragment.TAG_NAME is the one the paid-type switch opens.
        si.setUserPaidType(UserPaidType.Tel);
        si.setNoDisplayRegisterPopup(true);
        open(UserGenderFlag.Male);
        selectTab(0);
        View settings = shown(AppTabAFirstFragment.class).getView();

        settings.findViewById(R.id.btnVolumeUp).performClick();
        // One press leaves the stored volume at 6.
        assertEquals(6, si.getAudioVolume());

        // The right half of the paid-type switch picks prepaid, after its dialog's OK.
        View paidType = settings.findViewById(R.id.userPaidType);
        long t = SystemClock.uptimeMillis();
        // A single ACTION_UP at three quarters of the width plus one pixel lands in the right
        // half; no ACTION_DOWN is sent first.
        paidType.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, paidType.getWidth() * 0.75f + 1, 1, 0));
        runLooper(0);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(BaseFragment.TAG_NAME);
        dialog.getDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(UserPaidType.Prepaid, si.getUserPaidType());

        settings.findViewById(R.id.imageViewButtonHowto).performClick();
        assertEquals(TutorialDialogActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Opens the notices from tab A and waits for the list or the empty message. */
    private ListView openNotices() throws InterruptedException {
        shown(AppTabAFirstFragment.class).getView().findViewById(R.id.imageViewButtonInfomation).performClick();
        runLooper(0);
        View view = shown(AppTabAInfomationFragment.class).getView();
        ListView list = view.findViewById(R.id.listView);
        // until runs the looper between checks so the fetch result can reach the list; either rows
        // or the visible empty view ends the wait.
        until(() -> list.getAdapter().getCount() > 0 || view.findViewById(R.id.emptyView0).getVisibility() == View.VISIBLE);
        return list;
    }

    @Test
    public void noticesAreListedFromTheServerWithNewMarksAndClearTheBadge() throws Exception {
        JsonArray messages = server.data.getAsJsonArray("messages");
        // The stub's messages are emptied so the first visit shows the empty view.
        while (messages.size() > 0) {
            messages.remove(0);
        }
        // A badge of 1 is set so that opening the notices can be seen to clear it.
        si.setBadgeNum(false);
        open(UserGenderFlag.Male);
        selectTab(0);

        ListView list = openNotices();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, shown(AppTabAInfomationFragment.class).getView().findViewById(R.id.emptyView0).getVisibility());
        assertEquals(0, si.getBadgeNum());
        assertEquals(View.INVISIBLE, indicator(AppMainTabActivity.TAB_A).findViewById(R.id.tab_badge_icon).getVisibility());

        // One notice is stamped with the current time, so it counts as new; the other is old and
        // gets no NEW mark.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(new Date());
        for (String[] notice : new String[][] {{now, "新しいお知らせ"}, {"2020-01-01 09:00:00", "古いお知らせ"}}) {
            JsonObject message = new JsonObject();
            message.addProperty("time", notice[0]);
            message.addProperty("mess", notice[1]);
            message.addProperty("title", "お知らせ");
            messages.add(message);
        }
        // Going back and opening the notices again makes the app fetch the list anew, now with the
        // two added messages.
        shown(AppTabAInfomationFragment.class).getView().findViewById(R.id.btnBack).performClick();
        runLooper(0);
        list = openNotices();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textViewDate)).getText()
                    + (row.findViewById(R.id.textViewNew).getVisibility() == View.VISIBLE ? " NEW " : " ")
                    + ((TextView) row.findViewById(R.id.textViewContent)).getText());
        }
        // Rows show only the date, the first 10 characters of the time; NEW appears on the current
        // notice only, and the newest comes first.
        assertEquals("[" + now.substring(0, 10) + " NEW 新しいお知らせ, 2020-01-01 古いお知らせ]", rows.toString());
    }

    @Test
    public void programListsShowTheDatabaseUnderTheirHeadingsWithTheRegisterPromptAndTutorial() {
        // First launch with the Tel paid type makes the tabs show the prompt dialog and start the
        // tutorial.
        si.setIsFirstLaunch(true);
        si.setUserPaidType(UserPaidType.Tel);
        open(UserGenderFlag.Male);

        // The kana tab groups programs by kana heading, then by program type.
        assertEquals("[# あ行, ## ツーショット, アオバ, # か行, ## パーティ, カエデ, # さ行, ## ツーショット, サクラ]",
                rows(list(AppTabBFirstFragment.class)).toString());
        assertTrue(((DialogFragment) activity.getFragmentManager().findFragmentByTag(BaseFragment.TAG_NAME)).getDialog().isShowing());
        assertEquals(TutorialDialogActivity.class.getName(), nextStarted().getComponent().getClassName());

        selectTab(2);
        // Tab 2 groups the same programs by region instead.
        assertEquals("[# 関東, ## ツーショット, アオバ, ## パーティ, カエデ, # 関西, ## ツーショット, サクラ]",
                rows(list(AppTabCFirstFragment.class)).toString());
    }

    @Test
    public void tappingAProgramRecordsTheCallAndOpensTheWebCallUnlessTheServerKnowsNoExten() {
        si.setUserPaidType(UserPaidType.Tel);
        registerPhone("09012345678");
        JsonArray programs = server.data.getAsJsonArray("programs");
        // Removing the second program from the stub leaves cti 1002 with no exten on the server,
        // while the local list still shows it.
        programs.remove(1); // cti 1002 is unknown to the server now
        open(UserGenderFlag.Male);
        ListView list = list(AppTabBFirstFragment.class);

        // Row 5 is カエデ, after 0 あ行, 1 ツーショット, 2 アオバ, 3 か行 and 4 パーティ. With no exten nothing opens,
        // the list is enabled again and no history is written.
        tap(list, 5); // カエデ
        assertNull(nextStarted());
        assertTrue(list.isEnabled());
        assertEquals(0, CallHistoryDao.findAllItems(app, 20).size());

        tap(list, 2); // アオバ
        assertEquals(KeypadActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("91001", si.getExten());
        assertEquals("アオバに発信しています", ShadowToast.getTextOfLatestToast());
        List<CallHistoryItem> history = CallHistoryDao.findAllItems(app, 20);
        assertEquals(1, history.size());
        // History stores the program id and the gender, not the name.
        assertEquals(1, history.get(0).getProgramId());
        assertEquals(CallHistoryDao.Gender.MALE, history.get(0).getGender());
    }

    @Test
    public void callHistoryListsTheLastCallsNewestFirst() throws Exception {
        // Program 1 is called twice with 3 in between, and the 5 ms sleeps keep the timestamps
        // distinct. The list shows each program once, newest first, so アオバ (1) comes before サクラ
        // (3).
        for (long program : new long[] {1, 3, 1}) {
            CallHistoryDao.updateById(app, program, UserGenderFlag.Male);
            Thread.sleep(5);
        }
        open(UserGenderFlag.Male);
        selectTab(3);
        assertEquals("[アオバ, サクラ]", rows(list(AppTabDFirstFragment.class)).toString());
    }

    @Test
    public void twoRowHistoryShowsEachCallAndSendsAnUnregisteredUserToRegistration() {
        CallHistoryDao.updateById(app, 2, UserGenderFlag.Female);
        // The expected date is formatted from the stored creation time with the pattern the row
        // uses.
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(CallHistoryDao.findAllItems(app, 1).get(0).getCreatedAt());
        si.setIsCallHistory2Rows(true);
        open(UserGenderFlag.Female);
        selectTab(3);
        ListView list = list(AppTabDFirstFragment.class);
        assertEquals("[きく " + date + "]", rows(list).toString());

        tap(list, 0);
        // A user with no registered phone number is sent to SettingsPhoneNumberActivity instead of
        // the call, and nothing else starts; the history still holds its single entry.
        assertEquals(SettingsPhoneNumberActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
        assertEquals(1, CallHistoryDao.findAllItems(app, 20).size());
    }

    @Test
    public void databaseUpdateFromTheServerReplacesTheTableAndReloadsTheLists() {
        // Renaming the first male program on the server changes the list only after a migration;
        // before it, the local table still shows アオバ.
        JsonElement first = server.data.getAsJsonObject("sipconf").getAsJsonArray("male").get(0);
        first.getAsJsonObject().addProperty("prog_name", "アケビ");
        open(UserGenderFlag.Male);
        ListView list = list(AppTabBFirstFragment.class);
        assertEquals("アオバ", rows(list).get(2));

        // toList().toBlocking().single() waits for the observable to complete and gathers one
        // Boolean per migrated table.
        List<Boolean> migrated = ApiDbMigrationHelper.getInstance()
                .migrateLocalDbObservable(app, UserGenderFlag.Male, si.getApiDbVersions()).toList().toBlocking().single();
        runLooper(0);
        assertEquals(2, migrated.size()); // t_male and the data tables; female and cust are not this user's
        assertEquals("[# あ行, ## ツーショット, アケビ, # か行, ## パーティ, カエデ, # さ行, ## ツーショット, サクラ]",
                rows(list).toString());
        // The male version is now 1 and the female one stays 0, because only this user's gender
        // was migrated.
        assertEquals(1, si.getApiDbVersions().maleVersion);
        assertEquals(0, si.getApiDbVersions().femaleVersion);

        // Versions now match the server's: nothing more to fetch.
        assertEquals(0, ApiDbMigrationHelper.getInstance()
                .migrateLocalDbObservable(app, UserGenderFlag.Male, si.getApiDbVersions()).toList().toBlocking().single().size());
    }
}
