package jp.garvafen.keypad.corneractivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.AppConst.UserPaidType;
import jp.garvafen.keypad.CommonUtils;
import jp.garvafen.keypad.R;
import jp.garvafen.keypad.originalview.OriginalBtn;

public class AppTabAFirstFragment extends BaseFragment
implements PaidTypeDialogFragment.OnMenuEvents {
	private static final String TAG = "AppTabAFirstFragment";

	private View mView;
	private TextView			textViewHead;
	private ImageView 			useselectionImageView, textNotifyNumberLabel;
	private ImageButton 		checkboxNotifyNumber;
	public ImageButton 			userPaidType;
	private SeekBar 			seekbarVolumeSetting;
	private ImageView 			btnVolumeDown;
	private ImageView 			btnVolumeUp;
	private OriginalBtn 		buttonSettingTel;
	private OriginalBtn 		buttonInfomation;
	private OriginalBtn 		buttonPoint;
	private ImageView 			imageViewTextPoint;
	private ImageView 			imageViewCautionCallerid;
	private LinearLayout        layoutInfomationButtons ;
	private TextView			infoBadge;

	private LinearLayout        layoutHowto;
	private OriginalBtn			buttonHowto;
	private ImageView 			imageViewTextHowto;

	private LinearLayout        layoutPoint;
	private View				viewDivider0, viewDivider1;

	private boolean				isFirstVisit	= true;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
		LogUtil.i(TAG, "onCreateView");
		// screenからViewインスタンス生成
		mView = inflater.inflate( R.layout.app_sip_settings, container, false );

		// それぞれのViewを処理
		textViewHead				= (TextView)mView.findViewById( R.id.listviewHead );
		viewDivider0				= mView.findViewById( R.id.lineSettinDivider0 );
		viewDivider1				= mView.findViewById( R.id.lineSettinDivider1 );

		useselectionImageView		= (ImageView)mView.findViewById( R.id.useselectionImageView );
		textNotifyNumberLabel		= (ImageView)mView.findViewById( R.id.textNotifyNumberLabel );

	 	 userPaidType				= (ImageButton)mView.findViewById( R.id.userPaidType );
	 	 if(siManager.getUserPaidType() == UserPaidType.Tel){
	 		 userPaidType.setImageResource( R.drawable.m10_3_selected_phonenumber );
	 	 }
	 	 if(siManager.getUserPaidType() == UserPaidType.Prepaid){
	 		 userPaidType.setImageResource( R.drawable.m10_3_selected_prepaid );
	 	 }
		 seekbarVolumeSetting		= (SeekBar)mView.findViewById( R.id.seekbarVolumeSetting );
		 btnVolumeDown 		 		= (ImageView)mView.findViewById( R.id.btnVolumeDonw );
		 btnVolumeUp 		 		= (ImageView)mView.findViewById( R.id.btnVolumeUp );
		 buttonSettingTel			= (OriginalBtn)mView.findViewById( R.id.buttonSettingTel );

		 buttonInfomation			= (OriginalBtn)mView.findViewById( R.id.imageViewButtonInfomation );
		 buttonPoint				= (OriginalBtn)mView.findViewById( R.id.imageViewButtonPoint );
		 imageViewTextPoint			= (ImageView)mView.findViewById( R.id.imageViewTextPoint );
		 layoutInfomationButtons	= (LinearLayout)mView.findViewById( R.id.layoutInfomationButtons );

		 layoutPoint				= (LinearLayout)mView.findViewById( R.id.layoutPoint );

		 layoutHowto                = (LinearLayout)mView.findViewById( R.id.layoutHowto );
		 buttonHowto				= (OriginalBtn)mView.findViewById( R.id.imageViewButtonHowto );
		 imageViewTextHowto			= (ImageView)mView.findViewById( R.id.imageViewTextHowto );

		 infoBadge					= (TextView)mView.findViewById( R.id.textViewBadge );

		setEnableInfomationButtons( true );

		return	mView;

	}

	@Override
	public void onResume(){
		LogUtil.i(TAG, "onResume");

		// リスナの登録
		setOnClickListenerTel();
		setOnClickListenerSeekbar();
		setOnClickListenerVolumeDown();
		setOnClickListenerVolumeUp();

		setOnClickListenerInfomation();
		setOnClickListenerPoint();
		setOnClickListenerHowto();
		setOnClickListenerselectedPhonenumber();

		initializeViewVisible();
		initializeViewDefault();

		// 通知から起動された場合、お知らせ画面へ遷移
		if ( siManager.isLaunchFromNotification() ) {
			siManager.setLaunchFromNotification( false );
			mActivity.pushFragments("tab_a_identifier", new AppTabAInfomationFragment(), true);
		}

		// お知らせ未読バッジを表示
		int badge = siManager.getBadgeNum();
		LogUtil.i(TAG, "badge:"+badge);
		if( badge > 0 ){
			infoBadge.setVisibility(View.VISIBLE);
			infoBadge.setText(String.valueOf(badge));
		}else{
			infoBadge.setVisibility(View.INVISIBLE);
		}

		super.onResume();

		mActivity.publicUpdateBadge();

	}

	private void initializeViewDefault() {
		LogUtil.i(TAG, "initializeViewDefault");

		// init ui.
		if ( isFemale() ) {

			ImageView iv = (ImageView)mView.findViewById( R.id.imageSettingLabel );
			if ( isCust()) {
				iv.setBackgroundResource( R.drawable.c01_bg_blue_c );
			} else {
				iv.setBackgroundResource( R.drawable.f01_bg_famale );
			}
			iv.setImageResource( R.drawable.f01_text_settings_f );
			int padl = iv.getPaddingLeft();
			int padr = iv.getPaddingRight();
			int padt = iv.getPaddingTop();
			int padb = iv.getPaddingBottom();
			float per = 0.82857144f; // = 29/35
			if ( isCust() ) {
				per = 0.9142857f;	// = 32/35
			}
			iv.setPadding(padl, (int)(padt * per), padr, (int)(padb * per) );

			setEnableNotifyPhoneNumberView( false );

			setEnablePaidType( false );

			layoutPoint.setVisibility(View.GONE);
			layoutHowto.setVisibility(View.GONE);

		} else {
			mView.findViewById( R.id.imageSettingLabel ).setBackgroundResource( R.drawable.m05_bg_blue );
		}

		// ボリューム調節
		int seekValue = siManager.getAudioVolume();
		LogUtil.i("BaseFragment", "audioVolume=" + seekValue);
		if( (seekValue < 0) || seekValue > seekbarVolumeSetting.getMax() ){
			seekValue = seekbarVolumeSetting.getMax() / 2;
		}
		seekbarVolumeSetting.setProgress( seekValue );

	}

	private void initializeViewVisible(){
		LogUtil.i(TAG, "initializeViewVisible");

		String phoneNumber = siManager.getUserPhoneNumber();
		String idCode = siManager.getIdCode();
		String telAuthId = siManager.getTelAuthId();
		boolean isTelRegistered = CommonUtils.isRegisteredPhoneNumber(phoneNumber, idCode, telAuthId);
		if( isTelRegistered ){
			buttonSettingTel.setImageResource( R.drawable.m10_botton_telchange_src );
		}

	}

	private void setOnClickListenerNotifyNumber() {

		checkboxNotifyNumber.setEnabled( true );
		checkboxNotifyNumber.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if ( isNotifyPhoneNumber() ) {
					checkboxNotifyNumber.setImageResource( R.drawable.m10_icon_checkbox_off );
				} else {
					checkboxNotifyNumber.setImageResource( R.drawable.m10_icon_checkbox_on );
				}

				setNotifyPhoneNumber(!isNotifyPhoneNumber());

			}
		});

	}

	private void setOnClickListenerSeekbar() {

		seekbarVolumeSetting.setEnabled( true );
		seekbarVolumeSetting.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int volume = seekBar.getProgress();
				siManager.setAudioVolume(volume);
				LogUtil.i("BaseFragment", "onChanged volume = " + String.valueOf(volume));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				int volume = seekBar.getProgress();
				siManager.setAudioVolume( volume );
				LogUtil.i("BaseFragment", "opStart volume = " + String.valueOf(volume));
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int volume = seekBar.getProgress();
				siManager.setAudioVolume( volume );
				LogUtil.i("BaseFragment", "opStop volume = " + String.valueOf(volume));
			}
		});

	}

	private void setOnClickListenerVolumeDown() {

		btnVolumeDown.setEnabled( true );
		btnVolumeDown.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int volume = seekbarVolumeSetting.getProgress();
				if(volume > 0){
					volume--;
					seekbarVolumeSetting.setProgress(volume);
				}
			}
		});

	}

	private void setOnClickListenerVolumeUp() {

		btnVolumeUp.setEnabled( true );
		btnVolumeUp.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int volume = seekbarVolumeSetting.getProgress();
				if(volume < seekbarVolumeSetting.getMax()){
					volume++;
					seekbarVolumeSetting.setProgress(volume);
				}
			}
		});

	}

	private void setOnClickListenerTel() {
		buttonSettingTel.setEnabled( true );
		buttonSettingTel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.pushFragments("tab_a_identifier", new AppTabASecondFragment(), true);
			}
		});
		
		
	}

	private void setOnClickListenerInfomation() {
		buttonInfomation.setEnabled( true );
		buttonInfomation.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.pushFragments("tab_a_identifier", new AppTabAInfomationFragment(), true);
			}
		});
	}

	/**
	 * ポイント画面へ遷移
	 */
	private void setOnClickListenerPoint() {
		buttonPoint.setEnabled( true );
		buttonPoint.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonUtils.gotoPointPage( mActivity );
			}
		});
	}

	/**
	 * 遊び方のウォークスルーを表示
	 */
	private void setOnClickListenerHowto() {
		buttonHowto.setEnabled( true );
		buttonHowto.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shoWwalkThroughDialog();
			}
		});
	}

	private void setOnClickListenerselectedPhonenumber() {
		userPaidType.setEnabled( true );
		userPaidType.setOnTouchListener(new View.OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {

		    	final int buttonWidth =userPaidType.getWidth();
		    	LogUtil.i("", "buttonWidth:"+String.valueOf(buttonWidth));

		        float eventX = event.getX();
		        float eventY = event.getY();
		        switch (event.getAction()) {

		        	case MotionEvent.ACTION_UP:
		        		// 右半分ならプリペイド、左半分なら電話番号
		        		if(eventX > buttonWidth/2){
		        			userPaidTypeDialog(UserPaidType.Prepaid);
		        		}else{
		        			userPaidTypeDialog(UserPaidType.Tel);
		        		}
		        }
		        return true;
		    }
		});

	}

	private void userPaidTypeDialog(UserPaidType choisePaidType) {
		LogUtil.i("userPaidType.setOnTouchListener", String.valueOf(choisePaidType) );
		LogUtil.i("", "getUserPaidType:"+String.valueOf(siManager.getUserPaidType()));

		if(siManager.getUserPaidType() != choisePaidType){

			PaidTypeDialogFragment dialog = PaidTypeDialogFragment.newInstance( this, choisePaidType );
			dialog.setCancelable( false );
			dialog.show(getActivity().getFragmentManager(), "BaseFragment");
		}

	}

	@Override
	public void paidTypeDialog_onClickOK(UserPaidType choisePaidType) {

		siManager.setUserPaidType( choisePaidType );
		if( choisePaidType == UserPaidType.Prepaid ) {
			userPaidType.setImageResource( R.drawable.m10_3_selected_prepaid );
		} else {
			userPaidType.setImageResource( R.drawable.m10_3_selected_phonenumber );
			siManager.setIsNotifyPhoneNumber(true);
		}
	}

	private boolean isNotifyPhoneNumber() {

		LogUtil.i(TAG, "isNotifyPhoneNumber");
		return siManager.isNotifyPhoneNumber();

	}

	private void setNotifyPhoneNumber(boolean flag) {

		LogUtil.i(TAG, "setNotifyPhoneNumber");
		siManager.setIsNotifyPhoneNumber( flag );

	}

	private void setEnableInfomationButtons(boolean isEnable) {
		LogUtil.i(TAG, "setEnableInfomationButtons");

		final int flag = isEnable ? View.VISIBLE : View.GONE;

		layoutInfomationButtons.setEnabled( isEnable );
		layoutInfomationButtons.setVisibility( flag );

		viewDivider0.setEnabled(isEnable);
		viewDivider0.setVisibility(flag);

	}

	private void setEnableNotifyPhoneNumberView(boolean isEnable) {
	}

	private void setEnablePointButtonView(boolean isEnable) {
		final int flag = isEnable ? View.VISIBLE : View.GONE;

		buttonPoint.setVisibility(flag);
		imageViewTextPoint.setVisibility(flag);
	}

	private void setEnablePaidType(boolean isEnable) {
		final int flag = isEnable ? View.VISIBLE : View.GONE;

		useselectionImageView.setVisibility(flag);
		textNotifyNumberLabel.setVisibility( flag );
		userPaidType.setVisibility( flag );
		viewDivider1.setVisibility( flag );
	}

}
