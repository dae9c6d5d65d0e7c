/*
 * Hosts four tabs, each with its own stack of fragments that share one container, and shows only
 * the top fragment of the selected tab. The tab-change listener fills each stack on first
 * selection and re-shows its top fragment later. Back presses and activity results go to that top
 * fragment. Stacks and tabs are rebuilt when the stored gender flag changes. On resume, unless the
 * user already closed it, a network flag check can raise a non-cancelable reject dialog whose OK
 * opens a URL. Tab A's indicator carries a badge count read from the settings manager, which other
 * code can refresh or hide.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.AppDelegate;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.FragmentActivityCommon;
import jp.garvafen.keypad.Prefs;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.TopActivity;
import jp.garvafen.keypad.dialactivity.KeypadActivity;

public class AppMainTabActivity extends FragmentActivityCommon implements RejectDialogFragment.OnMenuEvents{
    /**
     * Static, so it refers to the host of the most recently created instance of this activity.
     */
    public static TabHost mTabHost;
    /**
     * Tag of the selected tab, written only by the tab listener; popFragments, onBackPressed and
     * onActivityResult index mStacks with it, so they rely on a tab having been selected.
     */
    private String mCurrentTab;

    /**
     * One stack per tab tag: the bottom is the tab's first fragment and the top is the one on
     * screen. Only the four tags put in onCreate are keys, so any other tag gets null.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    public static final String TAG_NAME = "AppMainTabActivity";
    public static final String TAB_A = "tab_a_identifier";
    public static final String TAB_B = "tab_b_identifier";
    public static final String TAB_C = "tab_c_identifier";
    public static final String TAB_D = "tab_d_identifier";

    /**
     * Created during construction, so its runnables run on the thread that built the activity.
     */
    private Handler handler = new Handler(); // ハンドラを作成
    private SettingsInfoManager siManager = null;
    /**
     * Gender flag the current tab set was built with; onResume compares it with the stored flag.
     */
    private AppConst.UserGenderFlag mGenderFlag = null;

    /** 利用停止ダイアログ */
    private RejectDialogFragment mRejectDialogFragment;

    /**
     * Badge view from tab A's indicator; it is null until initializeTabs runs and is replaced each
     * time the tabs are rebuilt.
     */
    private TextView tabBadge;
    private int badgeNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_main_tab_fragment_layout);
        AppDelegate appDelegate = AppDelegate.sharedManager();
        appDelegate.applicationDidFinishLaunchingWithOptions(getApplicationContext(), null);

        // The stacks must exist before the listener is registered and tabs are added, because the
        // listener reads mStacks as soon as a tab is selected.
        mStacks = new HashMap<String, Stack<Fragment>>();
        mStacks.put(TAB_A, new Stack<Fragment>());
        mStacks.put(TAB_B, new Stack<Fragment>());
        mStacks.put(TAB_C, new Stack<Fragment>());
        mStacks.put(TAB_D, new Stack<Fragment>());


        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setOnTabChangedListener(makeTabListener());
        mTabHost.setup();

        // siManager must be set before initializeTabs, since createTabView reads the badge count
        // from it.
        if (siManager == null) {
            siManager = SettingsInfoManager.sharedManager(this);
        }

        initializeTabs();
        mGenderFlag = siManager.getUserGenderFlag();

        // Tabs are added in order A, B, C, D, so a launch from a notification opens tab A and any
        // other launch opens tab B.
        if (siManager.isLaunchFromNotification()) {
        	LogUtil.i(TAG_NAME, "0404-2:3");
            mTabHost.setCurrentTab(0);
        } else {
            mTabHost.setCurrentTab(1);
        }
    }

    @Override
    protected void onResume() {
        LogUtil.i(TAG_NAME, "onResume");
        // When the stored flag differs from the one the tabs were built with, all stacks are
        // emptied and the tabs re-added so the indicators use that flag's drawables. The next
        // selection then starts each tab from its first fragment again.
        if (mGenderFlag != siManager.getUserGenderFlag()) {
            LogUtil.i(TAG_NAME, "GenderFlag:::changed");
            mStacks.get(TAB_A).clear();
            mStacks.get(TAB_B).clear();
            mStacks.get(TAB_C).clear();
            mStacks.get(TAB_D).clear();

            mTabHost.clearAllTabs();
            initializeTabs();

            mGenderFlag = siManager.getUserGenderFlag();
        }

        super.onResume();

        boolean didCloseRejectDialog = Prefs.getDidCloseRejectDialog();
        LogUtil.d(TAG_NAME, "didCloseRejectDialog:" + didCloseRejectDialog);
        // The check is skipped once rejectDialog_onClickCancel has stored the closed flag.
        if (!didCloseRejectDialog){
            if (!CommonUtils.isNetConnected(this)) {
            	Toast.makeText(this, "インターネットへの接続が確認できません。", Toast.LENGTH_LONG).show();
            } else {
                //1.停止フラグチェック
                String jsonStr = CommonUtils.requestRejectFlg();
                HashMap<String, String> resultMap = CommonUtils.toResultMapFromJsonString(jsonStr);
                // The app is treated as rejected unless both result and rej_flg are exactly "0". A
                // missing key counts as a reject, e.g. {"result":"0"} with no rej_flg gives true.
                boolean isReject = false;
                String result = resultMap.get("result");
                if (result == null || !result.equals("0")){
                    isReject = true;
                }
                String rej_flg = resultMap.get("rej_flg");
                if (rej_flg == null || !rej_flg.equals("0")){
                    isReject = true;
                }
                String comment = resultMap.get("comment");
                // An empty or missing comment becomes a single space.
                if (comment == null || comment.length() == 0){
                    comment = " ";
                }
                String url = resultMap.get("url");
                // An empty or missing url falls back to the store page.
                if (url == null || url.length() == 0){
                    url = "https://play.google.com/store/apps/";
                }

                LogUtil.i(TAG_NAME, "requestRejectFlg: isReject=" + String.valueOf(isReject));

                //2.ＯＫダイアログ表示
                if (isReject){
                    showRejectDialog(comment, url);
                }
            }
        }
    }

    @Override
    protected void onPause() {
    	LogUtil.i(TAG_NAME, "onPause");
        // The dialog is dismissed on every pause; if the flag still reads as rejected, the next
        // onResume shows it again.
        if (mRejectDialogFragment != null){
            LogUtil.i(TAG_NAME, "mRejectDialogFragment dissmiss");
            mRejectDialogFragment.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onStop(){
        LogUtil.i(TAG_NAME, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LogUtil.i(TAG_NAME, "onDestroy");
        finalizeView();
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
    	LogUtil.i(TAG_NAME, "onRestart");
        super.onRestart();
    }

    // tab本体用(ICON+BADGE)
    private View createTabView(final int id) {
        View view = LayoutInflater.from(this).inflate(R.layout.tabs_icon, null);

        final ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
        //バッジはAタブのみ表示
        imageView.setImageDrawable(getResources().getDrawable(id));
        // Only tab A's icons carry a badge. tabBadge is set whatever the count, so that
        // publicUpdateBadge can show it later.
        if(id == R.drawable.tab_a_state_btn_cust || id == R.drawable.tab_a_state_btn_female || id == R.drawable.tab_a_state_btn) {
        	// The count is read only when the indicator is built, and publicUpdateBadge rereads it
        	// later.
        	badgeNum = siManager.getBadgeNum();
        	tabBadge = (TextView) view.findViewById(R.id.tab_badge_icon);
        	// For a count of zero or less the badge keeps the visibility set in the layout.
        	if(badgeNum > 0) {  //表示すべきバッジがあれば
            	tabBadge.setText(String.valueOf(badgeNum));
            	tabBadge.setVisibility(View.VISIBLE);
        	}
        	
        }
        return view;
    }
    
    /**
     * Every tab uses the same realtabcontent view as its content, because the visible content
     * comes from fragments. For each icon, isCust is tested before isFemale, so the cust drawables
     * win when both are true.
     */
    public void initializeTabs() {
        // Tab A
        TabHost.TabSpec spec = mTabHost.newTabSpec(TAB_A);
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(R.id.realtabcontent);
            }
        });
        if(isCust()) {
        	spec.setIndicator(createTabView(R.drawable.tab_a_state_btn_cust));
        } else if(isFemale()) {
        	spec.setIndicator(createTabView(R.drawable.tab_a_state_btn_female));
        } else {
        	spec.setIndicator(createTabView(R.drawable.tab_a_state_btn));
        }
        mTabHost.addTab(spec);

        // Tab B
        spec = mTabHost.newTabSpec(TAB_B);
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return findViewById(R.id.realtabcontent);
            }
        });
        if(isCust()) {
        	spec.setIndicator(createTabView(R.drawable.tab_b_state_btn_cust));
        } else if(isFemale()) {
        	spec.setIndicator(createTabView(R.drawable.tab_b_state_btn_female));
        } else {
        	spec.setIndicator(createTabView(R.drawable.tab_b_state_btn));
        }
        mTabHost.addTab(spec);
        
        spec = mTabHost.newTabSpec(TAB_C);
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String s) {
                return findViewById(R.id.realtabcontent);
            }
        });
        if(isCust()) {
        	spec.setIndicator(createTabView(R.drawable.tab_c_state_btn_cust));
        } else if(isFemale()) {
        	spec.setIndicator(createTabView(R.drawable.tab_c_state_btn_female));
        } else {
        	spec.setIndicator(createTabView(R.drawable.tab_c_state_btn));
        }
        mTabHost.addTab(spec);
        
        spec = mTabHost.newTabSpec(TAB_D);
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String s) {
                return findViewById(R.id.realtabcontent);
            }
        });
        if(isCust()) {
        	spec.setIndicator(createTabView(R.drawable.tab_d_state_btn_cust));
        } else if(isFemale()) {
        	spec.setIndicator(createTabView(R.drawable.tab_d_state_btn_female));
        } else {
        	spec.setIndicator(createTabView(R.drawable.tab_d_state_btn));
        }
        mTabHost.addTab(spec);

        // The divider is set to the default, then the female one, then the cust one, so cust wins
        // when both apply.
        int rid = R.drawable.m08_01_icon_line;
        if(isFemale()) {
        	rid = R.drawable.f01_icon_line;
        }
        if(isCust()) {
        	rid = R.drawable.c01_icon_line_c;
        }
        mTabHost.getTabWidget().setBackgroundColor(Color.WHITE); // TAB全体の背景を白に
        mTabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE); // TAB間に区切り線を表示
        mTabHost.getTabWidget().setDividerDrawable(rid); //区切り線の形状を指定
        mTabHost.getTabWidget().setDividerPadding(8); // TAB間の区切り線に余白を付ける
    }
 
    /**
     * A selection first applies any pending paid-type reset, then either creates the tab's first
     * fragment or re-shows its top fragment.
     */
    TabHost.OnTabChangeListener makeTabListener () {
        TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                mCurrentTab = tabId;

                // After a paid-type change every stack is emptied, so each tab rebuilds from its
                // first fragment. The flag is cleared so this happens only once.
                if (siManager != null && siManager.getIsChangedPaidType()) {
                    mStacks.get(TAB_A).clear();
                    mStacks.get(TAB_B).clear();
                    mStacks.get(TAB_C).clear();
                    mStacks.get(TAB_D).clear();

                    siManager.setIsChangedPaidType(false);
                }

                // An empty stack means the tab has no fragment yet, so a new first fragment is
                // pushed and added to the container.
                if (mStacks.get(tabId).size() == 0) {
                    /**
                     * First time this tab is selected. So add first fragment of that tab.
                     */
                    if (tabId.equals(TAB_A)) {
                        pushFragments(tabId, new AppTabAFirstFragment(), true);
                    } else if (tabId.equals(TAB_B)) {
                        pushFragments(tabId, new AppTabBFirstFragment(), true);
                    } else if (tabId.equals(TAB_C)) {
                        pushFragments(tabId, new AppTabCFirstFragment(), true);
                    } else if (tabId.equals(TAB_D)) {
                        pushFragments(tabId, new AppTabDFirstFragment(), true);
                    }

                } else {

                    /**
                     * We are switching tabs, and target tab is already has atleast one
                     * fragment. No need of stack pushing. Just show the target fragment
                     */
                    pushFragments(tabId, mStacks.get(tabId).lastElement(), false);
                    // Tab D's top fragment is cast to AppTabDFirstFragment, so this branch needs
                    // that fragment to stay on top of tab D's stack.
                    if (tabId.equals(TAB_D)) {
                        ((AppTabDFirstFragment) mStacks.get(tabId).lastElement()).reloadItemList();
                    }
                }
            }
        };
        return listener;
    }

    public void setCurrentTab(int val){
        mTabHost.setCurrentTab(val);
	}

    /**
     * With shouldAdd true, the fragment is pushed onto the tag's stack and added to the container.
     * With false, an existing fragment is only shown again. Every fragment the manager holds is
     * hidden first, so only this one stays visible once the transaction commits.
     */
    public void pushFragments(String tag, Fragment fragment,boolean shouldAdd) {
        if (shouldAdd)
            mStacks.get(tag).push(fragment);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        List<Fragment> list = manager.getFragments();
		if (list != null) {
			for (Fragment f : manager.getFragments()) {
				if (f != null) {
					ft.hide(f);
				}
			}
		}
        if (shouldAdd)
            ft.add(R.id.realtabcontent, fragment);
        ft.show(fragment);
        ft.commit();
    }

    /**
     * The current stack must hold at least two fragments; onBackPressed only calls this when it
     * has more than one. For example, [A1, A2, A3] removes A3, shows A2 and leaves [A1, A2].
     */
    public void popFragments() {
        /**
         *    Select the second last fragment in current tab's stack..
         * which will be shown after the fragment transaction.
         */
        Fragment fragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);

        Fragment popFragment = mStacks.get(mCurrentTab).pop();

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(popFragment);
        List<Fragment> list = manager.getFragments();
		if (list != null) {
			for (Fragment f : manager.getFragments()) {
				if (f != null) {
					ft.hide(f);
				}
			}
		}
        ft.show(fragment);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The top fragment, which must be a BaseFragment, sees the back press first; a true return
        // means it handled it. Otherwise a lone fragment hands the press to the default behaviour
        // and a deeper stack pops one level.
        if (!((BaseFragment) mStacks.get(mCurrentTab).lastElement()).onBackPressed()) {
            if (mStacks.get(mCurrentTab).size() == 1) {
                super.onBackPressed();
            } else {
                popFragments();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Results go only to the top fragment of the current tab; nothing happens if that stack is
    	// empty.
    	if (mStacks.get(mCurrentTab).size() != 0) {
            mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);
	}
    }

    /**
     * A null cornerType cancels to TopActivity with a message and "programCall" opens
     * KeypadActivity. Any other value cancels the same way, but through the handler, so the
     * one-second delay starts only after the posted runnable runs.
     */
    public void onInvite(final String cornerType) {
        LogUtil.i(TAG_NAME, "");
        
		if (cornerType == null) {
			cancelLaunchWithMsg("該当する番組がありません。");
		} else if (cornerType.equals("programCall")) {
			LogUtil.i(TAG_NAME, "callStateChanged: BUSY + programCall");
			startActivity(KeypadActivity.createIntent(getApplicationContext()));
		} else {
			handler.post(new Runnable() {
				public void run() {
					cancelLaunchWithMsg("該当する番組がありません。");
				}
			});
		}
    }

    /**
     * ビューの初期化
     */
    private void initializeView() {
        LogUtil.i(TAG_NAME, "");
    }

    private void finalizeView() {
        LogUtil.i(TAG_NAME, "");
    }

    /**
     * After 1000 ms, TopActivity starts with NEW_TASK and CLEAR_TOP, carrying msg under the name
     * of the termination-message key.
     */
    private void cancelLaunchWithMsg(final String msg) {
        LogUtil.i(TAG_NAME, "cancelLaunchWithMsg#msg=" + msg);
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(getApplicationContext(), TopActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // TopActivityを開く。
                intent.putExtra(AppConst.IntentKey.EXPLICIT_TERMINATATION_MESSAGE_STRING.name(), msg);
                startActivity(intent);
            }
        }, 1000); // 1秒後
    }

    /**
     * It returns without doing anything if exten or cornerType is null or blank after trimming, or
     * siManager is unset. Otherwise exten is stored before onInvite runs.
     */
    public void startExtenTimer(final String exten, final String cornerType) {
        if (exten == null || exten.trim().equals("")) {
            return;
        }
        if (cornerType == null || cornerType.trim().equals("")) {
            return;
        }
        if (siManager != null) {
            siManager.setExten(exten);
        } else {
            return;
        }
        onInvite(cornerType);
    }

    /**
     * Only the view is hidden; the stored count is unchanged, so publicUpdateBadge shows it again
     * while the count stays above zero.
     */
    public void badgeConsume() {
        LogUtil.i(TAG_NAME, "badgeConsume");
        if (tabBadge != null) {
        	tabBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Before the tabs are built tabBadge is null and this does nothing. Otherwise the count is
     * reread, and a value of zero or less hides the badge.
     */
    public void publicUpdateBadge() {
        LogUtil.i(TAG_NAME, "0218-3:6:publicUpdateBadge");
        if(tabBadge != null){
	        badgeNum = siManager.getBadgeNum();
	        LogUtil.i(TAG_NAME, "0218-3:7:" + badgeNum);
	       if(badgeNum > 0) {
	           LogUtil.i(TAG_NAME, "0218-3:8:");
	        	tabBadge.setText(String.valueOf(badgeNum));
	        	tabBadge.setVisibility(View.VISIBLE);
	    	} else {
	    		tabBadge.setVisibility(View.INVISIBLE);
	    	}
        }
    }

    /**
     * 利用停止ダイアログ表示
     * @param comment ダイアログ表示メッセージ
     * @param url OK押下時に開くURL
     */
    protected void showRejectDialog(final String comment, final String url){
        // The dialog is kept as a field so onPause and the cancel callback can dismiss it.
        mRejectDialogFragment = RejectDialogFragment.newInstance(
                this,
                comment,
                url);

        // Non-cancelable, so back presses and outside touches do not close it and only the
        // dialog's own buttons end it.
        mRejectDialogFragment.setCancelable(false);
        // It is shown through the framework fragment manager, not the support one, so
        // pushFragments and popFragments never hide it.
        mRejectDialogFragment.show(getFragmentManager(), TAG_NAME);
    }


    @Override
    public void rejectDialog_onClickOK(final String url){
        // The closed flag is not set here, so later resumes request the reject flag again.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
        finish();
    }
    @Override
    public void rejectDialog_onClickCancel(String url){
        // Storing the flag makes onResume skip the request from now on.
        Prefs.setDidCloseRejectDialog(true);
        mRejectDialogFragment.dismiss();
    }
}
