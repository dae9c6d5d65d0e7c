package jp.garvafen.keypad.corneractivity;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.originalview.OriginalBtn;
import jp.garvafen.keypad.shortcutBadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTabAInfomationFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<List<InfomationItem>> {

	private static final String TAG = "AppTabAInfomationFragment";

	TableAdapterInfomation mUserAdapter;
	ListView listView;
	OriginalBtn mBtnBack;
	// 0件の場合のView
	FrameLayout mLayoutEmpty;
	TextView mTextViewEmptyMsg;

	ImageView mImageViewListViewHead;
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		LogUtil.i(TAG, "onCreateView");
		View view = inflater.inflate( R.layout.app_tab_a_infomation_screen, container, false );
		
		// リストビュー取得
		listView = (ListView)view.findViewById( R.id.listView );
		listView.setEmptyView(view.findViewById(R.id.emptyView));
		
		// 戻るボタンのインスタンス
		mBtnBack = (OriginalBtn)view.findViewById(R.id.btnBack);

		// 0件の場合のView
		mLayoutEmpty = (FrameLayout)view.findViewById(R.id.emptyView);
		mTextViewEmptyMsg = (TextView)view.findViewById(R.id.emptyView0);
		
		mImageViewListViewHead = (ImageView)view.findViewById(R.id.listviewHead);

		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mActivity.pushFragments("tab_a_identifier", new AppTabAFirstFragment(), true);
			}
			
		});

		mUserAdapter = new TableAdapterInfomation(
				mActivity, 0, new ArrayList<InfomationItem>() );
		// リストビューに反映
		listView.setAdapter(mUserAdapter);
		
		// お知らせ取得
		getLoaderManager().initLoader(0, null, this);

		// お知らせ既読処理
		siManager.setBadgeNum( true );
		ShortcutBadger.removeCount(getActivity());
		mActivity.badgeConsume();

		return
				view;
	}
	
	/**
	 * Called when the Fragment is visible to the user.
	 */
	public void onResume() {
		
		LogUtil.i(TAG, "onResume");
		super.onResume();
		
		initializeViewDefault();
	}
	
	/**
	 * Initialize ui default.
	 */
	private void initializeViewDefault () {
		
		LogUtil.i(TAG, "initializeViewDefault");

		AppConst.UserGenderFlag genderFlag = siManager.getUserGenderFlag();
		// 男性以外
		if ( genderFlag != AppConst.UserGenderFlag.Male ) {

			if ( genderFlag == AppConst.UserGenderFlag.Female)
				mImageViewListViewHead.setBackgroundResource(R.drawable.f01_bg_famale);
			if ( genderFlag == AppConst.UserGenderFlag.Cust ) {
				mImageViewListViewHead.setBackgroundResource(R.drawable.c01_bg_blue_c);
			}
			mImageViewListViewHead.setImageResource(R.drawable.f01_2_text_information_f);
			int padl = mImageViewListViewHead.getPaddingLeft();
			int padr = mImageViewListViewHead.getPaddingRight();
			int padt = mImageViewListViewHead.getPaddingTop();
			int padb = mImageViewListViewHead.getPaddingBottom();
			float per = 29.0f / 35.0f;
			mImageViewListViewHead.setPadding( padl, (int)(padt * per), padr, (int)(padb * per) );

		}
	}

    /**
     * サーバーからお知らせ一覧を取得
     */
    private ArrayList<InfomationItem> requestGetInfomations() {
    	String endPointUrl = "http://203.0.113.10/sphone/.tmp_dev/news.php";
        String jsonStr;
        ArrayList<InfomationItem> infomationItemList = new ArrayList<InfomationItem>();

        HashMap<String, String> paramHashMap = new HashMap<String, String>();
        jsonStr = CommonUtils.requestToPHPServerOnThreadPrimitive(
        		endPointUrl, paramHashMap);
        LogUtil.i("BaseFragment", "requestGetInfomations: jsonStr=" + jsonStr);

        JSONArray infomationArray;
		try {
			infomationArray = new JSONArray(jsonStr);
		} catch (JSONException e1) {
			e1.printStackTrace();
	        return infomationItemList;
		}
        for (int i=0; i<infomationArray.length(); i++){
        	JSONObject infomationJson;
        	InfomationItem infomatioinItem = new InfomationItem();
			try {
				infomationJson = infomationArray.getJSONObject(i);
				String infomation= infomationJson.getString("title");
				String date= infomationJson.getString("date");
				Boolean isNew= infomationJson.getBoolean("is_new");

				infomatioinItem.setContent( infomation );
				infomatioinItem.setDate( date );
				infomatioinItem.setIsNew( isNew );
				infomationItemList.add( infomatioinItem );

			} catch (JSONException e) {
				e.printStackTrace();
			}
        }

        return infomationItemList;
    }

	@Override
	public Loader<List<InfomationItem>> onCreateLoader(int id, Bundle bundle) {

    	String baseUrl = "http://sip.example/module/app.php";
    	HashMap<String, String> params = new HashMap<String, String>();
		params.put("req", "message");
		params.put("idcode", siManager.getIdCode());
		

       	// ローダーの生成
    	InfomationListLoader loader = new InfomationListLoader(mActivity.getApplicationContext(), baseUrl, params);
    	loader.forceLoad();
    	return loader;
    	
	}
    
	@Override
	public void onLoadFinished(Loader<List<InfomationItem>> loader,
			List<InfomationItem> data) {
		
        if (data == null || data.size() == 0){
        	mLayoutEmpty.setVisibility(View.GONE);
        	mTextViewEmptyMsg.setVisibility(View.VISIBLE);
        } else {
	        // foreach loop
	        for ( int i=0; i<data.size(); i++) {
	        	LogUtil.i("BaseFragment", data.get(i).getContent() );
	        	mUserAdapter.add( data.get(i) );
	        }
	        mUserAdapter.notifyDataSetChanged();
	         
        }
		

	}

	@Override
	public void onLoaderReset(Loader<List<InfomationItem>> arg0) {
		

	}



}
