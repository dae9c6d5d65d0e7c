/*
 * Hosts the app's four-tab screen, where each tab keeps its own back stack of fragments in
 * mStacks, keyed by tab tag. The tab-change listener either pushes a tab's first fragment or
 * re-shows the fragment on top of its stack, and back presses pop within the current tab. On
 * resume the tabs are rebuilt if the user's gender setting has changed, and the server's reject
 * flag is checked. The activity is also the SIP delegate: startExtenTimer sets up SIP and starts a
 * one-second timer that invites the extension once the call state reaches 2. SIP failures and
 * timeouts all end in cancelLaunchWithMsg, which returns to TopActivity with a message.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.bravino.Util.LogUtil;
import jp.co.bravino.a9softphoneapi.SipService;
import jp.co.bravino.a9softphoneapi.SipServiceDelegate;
import jp.co.bravino.a9softphoneapi.SipSettingsInfo;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.AppDelegate;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.FragmentActivityCommon;
import jp.garvafen.keypad.MgiAudioManager;
import jp.garvafen.keypad.Prefs;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.SettingsInfoManager;
import jp.garvafen.keypad.TopActivity;
import jp.garvafen.keypad.dialactivity.KeypadActivity;
import jp.garvafen.keypad.dialactivity.SipAccount;

public class AppMainTabActivity_20180316 extends FragmentActivityCommon implements SipServiceDelegate
{
    public static final String TAG_NAME = "AppMainTabActivity";
	public static final String TAB_A = "tab_a_identifier";
	public static final String TAB_B = "tab_b_identifier";
	public static final String TAB_C = "tab_c_identifier";
    public static final String TAB_D = "tab_d_identifier";

	/**
	 * One stack per tab tag, with the visible fragment on top; onCreate creates all four, so
	 * lookups by the TAB_ constants find a stack.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;
	/**
	 * Tag of the selected tab, set by the tab listener and read by popFragments, onBackPressed and
	 * onActivityResult.
	 */
	private String mCurrentTab;
	/**
	 * Static, so it points at the host of whichever instance last ran onCreate.
	 */
	public static TabHost mTabHost;
	
	/**
	 * Built with the activity, so posted runnables run on that thread; the timer thread uses it to
	 * hand off work.
	 */
	private Handler handler = new Handler();
	/**
	 * Tick count for outputLaunchLog, reset by startExtenTimer and finalizeView.
	 */
	private int cnt = 0;
	/**
	 * Set once the invite has been sent, so each startExtenTimer run invites at most once.
	 */
	private boolean invited = false;
	private String exten;
	/**
	 * Chosen by startExtenTimer; "programCall" decides what happens on call state 4.
	 */
	private String cornerType;
    private SettingsInfoManager siManager = null;
    /**
     * Badge view inside tab A's indicator, replaced each time initializeTabs builds the tabs.
     */
    private TextView tabBadge;
    private int badgeNum;
    /**
     * Snapshot of the gender setting taken when tabs were built, compared in onResume.
     */
    private AppConst.UserGenderFlag mGenderFlag = null;
    /**
     * Daemon timer driving outputLaunchLog once a second.
     */
    private Timer timer;

    private RejectDialogFragment mRejectDialogFragment;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // The layout must be set before the tab host is looked up by id.
        setContentView(R.layout.app_main_tab_fragment_layout);

        // AppDelegate.java で可能な初期化処理
        AppDelegate appDelegate = AppDelegate.sharedManager();
        appDelegate.applicationDidFinishLaunchingWithOptions(getApplicationContext(), null);

        mStacks = new HashMap<String, Stack<Fragment>>();
        mStacks.put(TAB_A, new Stack<Fragment>());
        mStacks.put(TAB_B, new Stack<Fragment>());
        mStacks.put(TAB_C, new Stack<Fragment>());
        mStacks.put(TAB_D, new Stack<Fragment>());
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setOnTabChangedListener(makeTabListener());

        // setup() must run before any addTab call in initializeTabs.
        mTabHost.setup();

        if (siManager == null) {
            siManager = SettingsInfoManager.sharedManager(this);
        }
        initializeTabs();
        mGenderFlag = siManager.getUserGenderFlag();
        // Tab indices follow the addTab order in initializeTabs, so 0 is tab A and 1 is tab B.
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
        // 男女の設定が変わっていたらタブを作り直す
        if (mGenderFlag != siManager.getUserGenderFlag()){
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

        // The server check repeats on each resume until the saved preference says the dialog was
        // closed.
        boolean didCloseRejectDialog = Prefs.getDidCloseRejectDialog();
        LogUtil.d(TAG_NAME, "didCloseRejectDialog:" + didCloseRejectDialog);
        if(!didCloseRejectDialog){
            if (!CommonUtils.isNetConnected(this)) {
                //「インターネットへの接続が確認できません。」
                Toast.makeText(this, "インターネットへの接続が確認できません。", Toast.LENGTH_LONG).show();
            } else {
                String jsonStr = CommonUtils.requestRejectFlg();

                boolean isReject = false;
                HashMap<String, String> resultMap = CommonUtils.toResultMapFromJsonString(jsonStr);
                String result = resultMap.get("result");
                // isReject stays false only when both result and rej_flg are "0"; for example
                // result "0" and rej_flg "1" rejects, and a missing result rejects too.
                if (result == null || !result.equals("0")) {
                    isReject = true;
                }

                String rej_flg = resultMap.get("rej_flg");
                if (rej_flg == null || !rej_flg.equals("0")) {
                    isReject = true;
                }

                String comment = resultMap.get("comment");
                // A blank comment becomes a single space and a missing url falls back to the store
                // address, so the dialog always gets non-empty text.
                if (comment == null || comment.length() == 0) comment = " ";
                String url = resultMap.get("url");
                if (url == null || url.length() == 0) url = "https://play.google.com/store/apps/";
                LogUtil.i(TAG_NAME, "requestRejectFlg: isReject=" + String.valueOf(isReject));
                if (isReject) {
                    showRejectDialog(comment, url);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        LogUtil.i(TAG_NAME, "onPause");
        // Dismissing here keeps the dialog from outliving the visible activity; the field itself
        // is not cleared.
        if(mRejectDialogFragment != null){
            LogUtil.i(TAG_NAME, "mRejectDialogFragment dissmiss");
            mRejectDialogFragment.dismiss();
        }
        super.onPause();
    }

	@Override
	protected void onStop()
	{
		LogUtil.i(TAG_NAME, "onStop");
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		LogUtil.i(TAG_NAME, "onDestroy");
		finalizeView();
		super.onDestroy();
	}
	
	@Override
	protected void onRestart()
	{
		LogUtil.i(TAG_NAME, "onRestart");
		super.onRestart();
	}
	
	/**
	 * Inflates a tab indicator with the given icon; for tab A's three icon variants it also reads
	 * the badge count.
	 */
	private View createTabView(final int id)
	{
		View view = LayoutInflater.from(this).inflate(R.layout.tabs_icon, null);
		ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
		imageView.setImageDrawable(getResources().getDrawable(id));
        // Only tab A's icons carry the badge. tabBadge is set whatever the count, so that
        // publicUpdateBadge can show it later.
        if (id == R.drawable.tab_a_state_btn_cust || id == R.drawable.tab_a_state_btn_female || id == R.drawable.tab_a_state_btn) {
            badgeNum = siManager.getBadgeNum();
            tabBadge = (TextView) view.findViewById(R.id.tab_badge_icon);
            if (badgeNum > 0) {
                tabBadge.setText(String.valueOf(badgeNum));
                tabBadge.setVisibility(View.VISIBLE);
            }
        }
		return view;
	}

	/**
	 * Builds the four tabs in order A, B, C, D, all sharing the realtabcontent view as their
	 * content; what is actually shown comes from the fragments placed there by pushFragments.
	 * Icons come from the cust set first, then female, then default.
	 */
	public void initializeTabs()
	{

		TabHost.TabSpec spec; // Reusable TabSpec for each tab
        spec = mTabHost.newTabSpec(TAB_A);
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag)
			{
			    return findViewById(R.id.realtabcontent);
			}

			
        });

        if (isCust()) {
            spec.setIndicator(createTabView(R.drawable.tab_a_state_btn_cust));
        } else if (isFemale()) {
            spec.setIndicator(createTabView(R.drawable.tab_a_state_btn_female));
        } else {
            spec.setIndicator(createTabView(R.drawable.tab_a_state_btn));
        }
        mTabHost.addTab(spec);
		
		spec = mTabHost.newTabSpec(TAB_B);
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag)
			{
			    return findViewById(R.id.realtabcontent);
			}
			
        });
        if (isCust()) {
            spec.setIndicator(createTabView(R.drawable.tab_b_state_btn_cust));
        } else if (isFemale()) {
            spec.setIndicator(createTabView(R.drawable.tab_b_state_btn_female));
        } else {
            spec.setIndicator(createTabView(R.drawable.tab_b_state_btn));
        }
        mTabHost.addTab(spec);
		
		spec = mTabHost.newTabSpec(TAB_C);
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag)
			{
			    return findViewById(R.id.realtabcontent);
			}

			
        });
        if (isCust()) {
            spec.setIndicator(createTabView(R.drawable.tab_c_state_btn_cust));
        } else if (isFemale()) {
            spec.setIndicator(createTabView(R.drawable.tab_c_state_btn_female));
        } else {
            spec.setIndicator(createTabView(R.drawable.tab_c_state_btn));
        }
        mTabHost.addTab(spec);

        spec = mTabHost.newTabSpec(TAB_D);
        spec.setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag)
            {
                return findViewById(R.id.realtabcontent);
            }
        });
        if (isCust()) {
            spec.setIndicator(createTabView(R.drawable.tab_d_state_btn_cust));
        } else if (isFemale()) {
            spec.setIndicator(createTabView(R.drawable.tab_d_state_btn_female));
        } else {
            spec.setIndicator(createTabView(R.drawable.tab_d_state_btn));
        }
        mTabHost.addTab(spec);
        // cust is checked after female, so it wins when both hold; for example a female cust user
        // gets c01_icon_line_c.
        int rid = R.drawable.m08_01_icon_line;
        if (isFemale()) {
            rid = R.drawable.f01_icon_line;
        }
        if (isCust()) {
            rid = R.drawable.c01_icon_line_c;
        }
        mTabHost.getTabWidget().setBackgroundColor(Color.parseColor("#ffffff"));
        mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        mTabHost.getTabWidget().setDividerDrawable(rid);
        mTabHost.getTabWidget().setDividerPadding(8);
	}
	
	TabHost.OnTabChangeListener makeTabListener()
	{
		TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener()
		{
			// Runs on every tab switch, including the one caused by setCurrentTab in onCreate.
			public void onTabChanged(String tabId)
			{
				mCurrentTab = tabId;

                // 有料プラン変更したらスタックの消去
                if (siManager != null && siManager.getIsChangedPaidType()) {
                    mStacks.get(TAB_A).clear();
                    mStacks.get(TAB_B).clear();
                    mStacks.get(TAB_C).clear();
                    mStacks.get(TAB_D).clear();
                    siManager.setIsChangedPaidType(false);
                }
				// An empty stack gets its first fragment added; otherwise the existing top
				// fragment is only shown again, without being re-added.
				if(mStacks.get(tabId).size() == 0){
                    if (tabId.equals(TAB_A)) {
                        pushFragments(tabId, new AppTabAFirstFragment(), true);
                    } else if (tabId.equals(TAB_B)) {
                        pushFragments(tabId, new AppTabBFirstFragment(), true);
                    } else if (tabId.equals(TAB_C)) {
                        pushFragments(tabId, new AppTabCFirstFragment(), true);
                    } else if (tabId.equals(TAB_D)) {
                        pushFragments(tabId, new AppTabDFirstFragment(), true);
                    }
			    }
			    else {
                    pushFragments(tabId, mStacks.get(tabId).lastElement(), false);
                    // Tab D's list is reloaded through its top fragment each time the tab is
                    // shown.
                    if (tabId.equals(TAB_D)) { // タブDは表示のたびにリストを更新
                        ((AppTabDFirstFragment) mStacks.get(tabId).lastElement()).reloadItemList();
                    }
                }
			}
		};
		return listener;
	}
	
	public void setCurrentTab(int val)
	{
		mTabHost.setCurrentTab(val);
	}
	
	/**
	 * In one transaction, hides every fragment the manager holds, adds the fragment when shouldAdd
	 * is true, then shows it. With shouldAdd false the fragment must already be in the manager, as
	 * the stack tops are.
	 */
	public void pushFragments(String tag, Fragment fragment, boolean shouldAdd)
	{
		if(shouldAdd) {
			mStacks.get(tag).push(fragment);
		}
		
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		List<Fragment> list = manager.getFragments();
        if(list != null){
            for (Fragment f : manager.getFragments()) {
                if(f != null)
                    ft.hide(f);
            }
        }
		if(shouldAdd){
			ft.add(R.id.realtabcontent, fragment);
		}
		ft.show(fragment);
		ft.commit();
	}
	
	/**
	 * Needs at least two fragments in the current tab's stack, which onBackPressed ensures by
	 * popping only when the size is not 1. The target is read before the pop: for stack [A1, A2,
	 * A3], index 1 is A2, and pop removes A3.
	 */
	public void popFragments()
	{
		/*    
		 *    Select the second last fragment in current tab's stack..
		 *    which will be shown after the fragment transaction given below 
		 */
		Fragment fragment=mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);

		/*pop current fragment from stack.. */
		Fragment popFragment = mStacks.get(mCurrentTab).pop();

		/* We have the target fragment in hand.. Just show it.. */
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// The popped fragment is removed, not hidden, so it leaves the manager and will not be
		// shown again.
		ft.remove(popFragment);
		List<Fragment> list = manager.getFragments();
        if(list != null){
            for (Fragment f : manager.getFragments()) {
                if(f != null)
                    ft.hide(f);
            }
        }
		ft.show(fragment);
		ft.commit();
	}
	
	@Override
	public void onBackPressed()
	{
	    // The top fragment gets the first chance; a true return means it handled the press and
	    // nothing else happens.
	    if(!((BaseFragment) mStacks.get(mCurrentTab).lastElement()).onBackPressed())
	    {
    		/*    
    		 *    top fragment in current tab doesn't handles back press, we can do our thing, which is
    		 *    
    		 *    if current tab has only one fragment in stack, ie first fragment is showing for this tab.
    		 *        finish the activity
    		 *    else
    		 *        pop to previous fragment in current tab
    		*/
    		if(mStacks.get(mCurrentTab).size() == 1){
    			super.onBackPressed();
    		}
    		else {
    			popFragments();
    		}
	    }
	}

	/**
	 * Forwards the result only to the top fragment of the current tab; other fragments do not
	 * receive it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mStacks.get(mCurrentTab).size() != 0) {
            mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);
        }
	}
	
	/**
	 * Each failure callback first unhooks the delegate so no more callbacks arrive, then returns
	 * to the top screen with the reason appended.
	 */
	@Override
	public void connectionFailed() {
		LogUtil.i(TAG_NAME, "connectionFailed");
		SipService.setDelegate(null);
		cancelLaunchWithMsg((String) getText(R.string.launch_msg_failed) + "(connectionFailed)");
	}
	
	@Override
	public void registrationDone()
	{
		LogUtil.i(TAG_NAME, "registrationDone");
	}
	
	@Override
	public void registrationFailed()
	{
		LogUtil.i(TAG_NAME, "registrationFailed");
		SipService.setDelegate(null);
		cancelLaunchWithMsg((String) getText(R.string.launch_msg_failed) + "(registrationFailed)");
	}

	@Override
	public void registrationTimeout()
	{
		LogUtil.i(TAG_NAME, "registrationTimeout");
		SipService.setDelegate(null);
		cancelLaunchWithMsg((String) getText(R.string.launch_msg_failed) + "(registrationTimeout)");
	}

	@Override
	public void inviteStartFailed() {
		LogUtil.i(TAG_NAME, "inviteStartFailed");
		SipService.setDelegate(null);
		cancelLaunchWithMsg((String) getText(R.string.launch_msg_failed) + "(inviteStartFailed)");
	}

	@Override
	public void showIncomingCallSheet(String fromUsername) {
		LogUtil.i(TAG_NAME, "showIncomingCallSheet:" + fromUsername);
	}

	@Override
	public void closeIncomingCallSheet() {
		LogUtil.i(TAG_NAME, "closeIncomingCallSheet");
		SipService.setDelegate(null);
		cancelLaunchWithMsg((String) getText(R.string.launch_msg_failed) + "(closeIncomingCallSheet)");
	}
	
	@Override
	public void headphoneConncected() {
		LogUtil.i(TAG_NAME, "headphoneConncected");
	}
	
	@Override
	public void headphoneDisconnected() {
		LogUtil.i(TAG_NAME, "headphoneDisconnected");
	}

	@Override
	public void callStateChanged(String stateStr)
	{
		LogUtil.i(TAG_NAME, "callStateChanged:" + stateStr);

        // Integer.valueOf throws NumberFormatException if stateStr is not a decimal number.
        final int state = Integer.valueOf(stateStr).intValue();
		switch (state)
		{
		// The timer is stopped first so outputLaunchLog neither invites nor times out after this
		// state.
		case 4: /* 相手先が通話中の時に返ってくる */
			{
				MgiAudioManager mam = new MgiAudioManager(getApplicationContext());
				boolean isKeepValume = true;
                mam.setAudioModeInTalking(isKeepValume);
                if (timer != null) timer.cancel();
                if (cornerType == null) {
                    cancelLaunchWithMsg("該当する番組がありません。");
                } else {
                    // "programCall" opens KeypadActivity straight away; any other corner type
                    // leaves through cancelLaunchWithMsg.
                    if (cornerType.equals("programCall")) {
                        LogUtil.i(TAG_NAME, "callStateChanged: BUSY + programCall");
                        Intent i = new Intent(getApplicationContext(), KeypadActivity.class);
                        prepareForTransition(i);
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                cancelLaunchWithMsg("該当する番組がありません。");
                            }
                        });
                    }
                }
			}
			break;

		default:
			break;
		}
	}

    @Override
    public void audioCallEstablished() {
    }

	@Override
	public void didDisconnect() {
	}
	
	/**
	 * Reads the program SIP info and refuses to start when the map, username, port or password is
	 * missing. Otherwise it starts the monitor, registers this activity as delegate and applies
	 * the settings.
	 */
	private void initializeSip(){
		LogUtil.i(TAG_NAME, "initializeSip");
		SipAccount sip = new SipAccount();
		HashMap<String, String> sipMap = sip.getProgSipInfo(this);
		if (sipMap == null) {
			cancelLaunchWithMsg((String) getText(R.string.launch_msg_sip_info_err_simple));
		} else {
			String sipUsername = sipMap.get("sip_username");
			String sipPass = sipMap.get("sip_pass");
			String sipAddr = sipMap.get("sip_addr");
			final String sipPortStr = sipMap.get("sip_port");
			final String sipTCPStr = sipMap.get("sip_tcp");
		    final String sipCodecStr = sipMap.get("sip_codec");
			final int sipCodec = CommonUtils.getAudioCodecWithServerValue(sipCodecStr);
			// A missing or non-numeric sip_port is 0, which the check below refuses.
			final int sipPort = (sipPortStr != null && sipPortStr.matches("\\d{1,5}")) ? Integer.parseInt(sipPortStr) : 0;
			// Only "1" selects TCP. Any other value, or none, means false.
			final boolean sipUseTCP = "1".equals(sipTCPStr) ? true : false;
			if (sipUsername == null || sipUsername.length() == 0 || sipPort == 0) {
				cancelLaunchWithMsg((String) getText(R.string.launch_msg_sip_info_err_simple));
			} else {
				if (sipPass == null || sipPass.length() == 0) {
					cancelLaunchWithMsg((String) getText(R.string.launch_msg_sip_info_err_simple));
				} else {
					// The delegate is set before the settings are applied, so registration
					// callbacks reach this activity.
					SipService.startMonitor();
					SipService.setDelegate(this);
					final SipSettingsInfo sipInfo = new SipSettingsInfo();
					sipInfo.setUsername(sipUsername);
					sipInfo.setPass(sipPass);
					sipInfo.setServAddr(sipAddr);
					sipInfo.setServPort(sipPort);
					sipInfo.setUseTransportTCP(sipUseTCP);
					sipInfo.setDtmfType(2);
					sipInfo.setCodecType(sipCodec);
					// setSipInfo runs on a new thread instead of the calling one.
					new Thread(new Runnable() {

						@Override
						public void run() {
							SipService.setSipInfo(sipInfo);
						}
						
					}).start();

				}
			}
		}
	}
	
	private void initializeView()
	{
		LogUtil.i(TAG_NAME, "initializeView");
	}

	/**
	 * Stops the timer, resets the launch state and releases the SIP account unless the call is in
	 * state 4, the state callStateChanged handles.
	 */
	private void finalizeView() {
        if (timer != null) timer.cancel();
        cnt = 0;
        invited = false;
        exten = "";
        cornerType = "";
		if (SipService.callState() != 4) {
			final String sipUsername = SipService.sipUsername();
			if (sipUsername != null) {
				SipAccount sip = new SipAccount();
				if (sip.releaseProgSipInfo(sipUsername, this)) {
					LogUtil.i(TAG_NAME, sipUsername + "を解放しました。");
				} else {
					LogUtil.i(TAG_NAME, sipUsername + "を解放できませんでした。");
				}
			}
		}
	}

	/**
	 * Only posts work to the handler, so it can be called from the timer or SIP threads. After
	 * 1000 ms it starts TopActivity with NEW_TASK and CLEAR_TOP and passes msg under the enum
	 * constant's name.
	 */
	private void cancelLaunchWithMsg(final String msg) {
		LogUtil.i(TAG_NAME, "cancelLaunchWithMsg#msg=" + msg);
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent i = new Intent(getApplicationContext(), TopActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra(AppConst.IntentKey.EXPLICIT_TERMINATATION_MESSAGE_STRING.name(), msg);
                    prepareForTransition(i);
                }
            }, 1000);
    }

	/**
	 * Runs on the timer thread once a second. Ticks 0 and 1 only count. From cnt 2 through 19 it
	 * sends the invite once the call state is 2. When cnt reaches 20, about 20 seconds after the
	 * start, it gives up.
	 */
	private void outputLaunchLog() {
		LogUtil.i(TAG_NAME, "outputLaunchLog:" + cnt);
        Log.i(TAG_NAME, "outputLaunchLog:" + cnt + ", exten=" + exten);
		LogUtil.i(TAG_NAME, "outputLaunchLog: state " + String.valueOf(SipService.callState()));

        if (cnt == 0) {
				++cnt;
			} else if (cnt == 1) {
				++cnt;
			} else if (cnt < 20) {
                // invited is set inside the posted runnable, on the handler's thread, just before
                // the invite is sent.
                if (invited == false && SipService.callState() == 2) {
                        handler.post(new Runnable() {
                            public void run() {
                                invited = true;
					MgiAudioManager mam = new MgiAudioManager(getApplicationContext());
					mam.initializeAudioMode();
					SipService.invite(exten);
				}
            });
                }
				++cnt;
			} else {
				// The timer is cancelled first so the timeout message is posted only once.
				if (timer != null) timer.cancel();
				cancelLaunchWithMsg((String) getText(R.string.launch_msg_failed) + "(timeout)\n\n");
			}
	}

	private void prepareForTransition(Intent i)
	{
		startActivity(i);
	}

    /**
     * Blank exten or cornerType returns before SIP is touched. SIP is set up before the timer
     * starts, and the first tick runs at once.
     */
    public void startExtenTimer(String exten, String cornerType) {
        if (exten == null || exten.trim().equals("")) { return; }
        if (cornerType == null || cornerType.trim().equals("")) { return; }
        initializeSip();
        this.exten = exten;
        this.cornerType = cornerType;

        if (siManager != null) {
            siManager.setExten(exten);
        }
        cnt = 0;
        invited = false;
        // Any earlier timer is cancelled so only one tick loop runs.
        if (timer != null) timer.cancel();
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                outputLaunchLog();
            }
        }, 0, 1000);
    }

    /**
     * Hides the badge without changing the stored count.
     */
    public void badgeConsume() {
        LogUtil.i(TAG_NAME, "badgeConsume");
       if (tabBadge != null) {
           tabBadge.setVisibility(View.INVISIBLE);
       }
    }

    /**
     * Shows the stored count when it is above zero and hides the badge otherwise; it does nothing
     * before the tabs have created tabBadge.
     */
    public void publicUpdateBadge() {
        LogUtil.i(TAG_NAME, "0218-3:6:publicUpdateBadge");
        if (tabBadge != null) {
            badgeNum = siManager.getBadgeNum();
            LogUtil.i(TAG_NAME,"0218-3:7:" + badgeNum);
            if (badgeNum > 0) {
                LogUtil.i(TAG_NAME, "0218-3:8:");
                tabBadge.setText(String.valueOf(badgeNum));
                tabBadge.setVisibility(View.VISIBLE);
            } else {
                tabBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    protected void showRejectDialog(String comment, String url) {
    }
}
