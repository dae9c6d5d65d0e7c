/*
 * Shows a six-page tutorial in which a static page counter from 1 to 6 selects the title image,
 * content image, page-indicator dots and visible navigation controls. The arrow views and
 * horizontal flings move the counter through backButton and nextButton, which keep it in range and
 * call changePage to redraw. The start view, shown only on page 6, and the close button both
 * finish the activity. Page 2 loads its content through Glide, while the other pages set drawables
 * directly on the same target.
 */
package jp.garvafen.keypad.corneractivity;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import jp.co.bravino.Util.LogUtil;
import jp.garvafen.keypad.R;

public class TutorialDialogActivity extends Activity{		
	/**
	 * Built in onCreate and fed, in onTouchEvent, every touch the activity receives. It reports
	 * flings to mOnGestureListener.
	 */
	private GestureDetector mGestureDetector;
	
	// フリックと判断する縦方向の最大移動距離(pixel)
	private static final int SWIPE_MAX_OFF_PATH = 250;
	// 横フリックと判断するしきい値(pixel)
	private static final int SWIPE_MIN_DISTANCE = 50;
	// フリックと判断するしきい値(px/秒)
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * The six indicator dots. changePage paints the current page's dot red and the rest gray.
	 */
	private ImageView page1;
	private ImageView page2;
	private ImageView page3;
	private ImageView page4;
	private ImageView page5;
	private ImageView page6;
	/**
	 * The left arrow is hidden on page 1 and the right arrow on page 6, so neither is shown where
	 * it would have no effect.
	 */
	private ImageView arrowLeft;
	private ImageView arrowRight;
	/**
	 * Visible only on page 6, where it closes the tutorial just as the close button does.
	 */
	private ImageView start;
	/**
	 * Title and content images are wrapped as Glide targets, so direct setDrawable calls and the
	 * page 2 Glide load go through the same objects. This lets Glide.clear cancel a pending load.
	 */
	private GlideDrawableImageViewTarget titleImage;
	private GlideDrawableImageViewTarget contentImage;
	
	/**
	 * Static, so every instance of this activity shares it. onCreate resets it to 1.
	 */
	private static int pageTutorial;
	
	/** ジェスチャーリスナーオブジェクト */
	private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		/**
		 * 横フリックでページを切り替える
		 */
		@Override	
		public boolean onFling( MotionEvent event1, MotionEvent event2, 
				float velocityX, float velocityY) {
			LogUtil.i("0817", "");
			try {
				// 横の移動距離を取得する
				float distance_x = Math.abs(event1.getX() - event2.getX());
				
				// 速度の絶対値を取得する
				float velocity_x = Math.abs(velocityX);
				
				// The off-path check below runs first, so a drag with more than 250 px of vertical
				// travel never turns a page, even if it is long and fast horizontally.
				LogUtil.i("0817","横の移動距離:" + distance_x + " " + "横の移動スピード:" + velocity_x);
				    // Y座標が移動方向の指定外で動いた距離が大きすぎる場合はフリックと処理しない
				if (Math.abs(event1.getY() - event2.getY()) > SWIPE_MAX_OFF_PATH) {
					LogUtil.i("0817","縦の移動距離が大きすぎ");
				}  
				     // Y座標の移動が許可範囲内の場合
				     // X座標を動かした距離が大きく、フリックの速さが十分であれば処理する
				   // 右から左
				else if (event1.getX() - event2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// The finger moved left. For example, down at x=400 and up at x=300 gives 100
					// > 50 px, and a velocityX of -800 has magnitude 800 > 200, so the next page
					// is shown.
					LogUtil.i("0817","右から左");
					nextButton();
				}
				    // 左から右
				 else if (event2.getX() - event1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// The finger moved right by more than 50 px with enough speed, so the previous
					// page is shown. Nothing happens on page 1.
					LogUtil.i("0817","左から右");
					backButton();
				}
			} catch (Exception e) {
				// Any exception here is logged and the gesture is ignored.
				LogUtil.e("0817",e.toString());
			}
			// Returns false in every branch, even after a page turn.
			return false;
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tutorial_dialog);
		
		//初期化
		mGestureDetector =  new GestureDetector(TutorialDialogActivity.this, mOnGestureListener);
		// Every new instance starts at page 1, overwriting whatever page the shared static counter
		// held.
		pageTutorial = 1;
		page1 = (ImageView)findViewById(R.id.imageview_page1);
		page2 = (ImageView)findViewById(R.id.imageview_page2);
		page3 = (ImageView)findViewById(R.id.imageview_page3);
		page4 = (ImageView)findViewById(R.id.imageview_page4);
		page5 = (ImageView)findViewById(R.id.imageview_page5);
		page6 = (ImageView)findViewById(R.id.imageview_page6);
		arrowLeft = (ImageView)findViewById(R.id.imageview_arrow_left);
		arrowRight = (ImageView)findViewById(R.id.imageview_arrow_right);
		start = (ImageView)findViewById(R.id.imageview_start);
		titleImage = new GlideDrawableImageViewTarget((ImageView)findViewById(R.id.imageview_title));
		contentImage = new GlideDrawableImageViewTarget((ImageView)findViewById(R.id.imageview_content));
		
		// 左矢印ボタンのOnClickListener
		findViewById(R.id.imageview_arrow_left).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			    backButton();
		}});
		// 右矢印ボタンのOnClickListener
		findViewById(R.id.imageview_arrow_right).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				nextButton();
		}});
		// スタートボタンのOnClickListener
		findViewById(R.id.imageview_start).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doCloseButtonClicked();
		}});
		
		// クローズボタンのOnClickListener
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				doCloseButtonClicked();
			}});
		// 一枚目をセット
		changePage();
	}
	/**
	 * クローズボタンがクリックされた場合の処理
	 */
	void doCloseButtonClicked() {
		finish();
	}
	void backButton(){
		// Lower bound: on page 1 the call is ignored and changePage does not run.
		if (pageTutorial > 1) {
			pageTutorial--;
			changePage();
		}
	}
	void nextButton(){
		// The upper bound of 6 matches the six pages. On the last page nothing changes.
		if (pageTutorial < 6) {
			pageTutorial++;
			changePage();
		}
	}
	/**
	 * 現在のページ情報をセットする。
	 */
	private void changePage() {
		// A page 2 load still pending would otherwise land on the page now shown.
		Glide.clear(contentImage);
		switch (pageTutorial) {
		// Case 0 has no break, so after logging it falls into case 1 and shows the first page.
		case 0:
			// エラーを出力して1ページ目を表示する
			LogUtil.e("", "error:changePage");
		case 1:
			titleImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_icon_01));
			contentImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_01));

			page1.setImageResource(R.drawable.m06_tutorial_page_red);
			page2.setImageResource(R.drawable.m06_tutorial_page_gray);
			page3.setImageResource(R.drawable.m06_tutorial_page_gray);
			page4.setImageResource(R.drawable.m06_tutorial_page_gray);
			page5.setImageResource(R.drawable.m06_tutorial_page_gray);
			page6.setImageResource(R.drawable.m06_tutorial_page_gray);			
			// INVISIBLE hides the left arrow but keeps its space in the layout. The start view
			// uses GONE and gives up its space.
			arrowLeft.setVisibility(View.INVISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
			start.setVisibility(View.GONE);
			break;
		case 2:
			titleImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_icon_02));
			
			// Only page 2 loads its content from a raw resource through Glide, asynchronously and
			// with a cross-fade, so the image may appear after this method returns.
			Glide.with(this)
			.load(R.raw.m06_tutorial_02)
			.crossFade()
			.into(contentImage);

			page1.setImageResource(R.drawable.m06_tutorial_page_gray);
			page2.setImageResource(R.drawable.m06_tutorial_page_red);
			page3.setImageResource(R.drawable.m06_tutorial_page_gray);
			page4.setImageResource(R.drawable.m06_tutorial_page_gray);
			page5.setImageResource(R.drawable.m06_tutorial_page_gray);
			page6.setImageResource(R.drawable.m06_tutorial_page_gray);			
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
			start.setVisibility(View.GONE);
			break;
		case 3:
			titleImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_icon_03));
			contentImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_03));

			page1.setImageResource(R.drawable.m06_tutorial_page_gray);
			page2.setImageResource(R.drawable.m06_tutorial_page_gray);
			page3.setImageResource(R.drawable.m06_tutorial_page_red);
			page4.setImageResource(R.drawable.m06_tutorial_page_gray);
			page5.setImageResource(R.drawable.m06_tutorial_page_gray);
			page6.setImageResource(R.drawable.m06_tutorial_page_gray);			
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
			start.setVisibility(View.GONE);
			break;
		case 4:
			titleImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_icon_04));
			contentImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_04));

			page1.setImageResource(R.drawable.m06_tutorial_page_gray);
			page2.setImageResource(R.drawable.m06_tutorial_page_gray);
			page3.setImageResource(R.drawable.m06_tutorial_page_gray);
			page4.setImageResource(R.drawable.m06_tutorial_page_red);
			page5.setImageResource(R.drawable.m06_tutorial_page_gray);
			page6.setImageResource(R.drawable.m06_tutorial_page_gray);			
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
			start.setVisibility(View.GONE);
			break;
		case 5:
			titleImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_icon_05));
			contentImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_05));

			page1.setImageResource(R.drawable.m06_tutorial_page_gray);
			page2.setImageResource(R.drawable.m06_tutorial_page_gray);
			page3.setImageResource(R.drawable.m06_tutorial_page_gray);
			page4.setImageResource(R.drawable.m06_tutorial_page_gray);
			page5.setImageResource(R.drawable.m06_tutorial_page_red);
			page6.setImageResource(R.drawable.m06_tutorial_page_gray);			
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
			start.setVisibility(View.GONE);
			break;
		case 6:
			titleImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_icon_06));
			contentImage.setDrawable(getResources().getDrawable(R.drawable.m06_tutorial_06));

			page1.setImageResource(R.drawable.m06_tutorial_page_gray);
			page2.setImageResource(R.drawable.m06_tutorial_page_gray);
			page3.setImageResource(R.drawable.m06_tutorial_page_gray);
			page4.setImageResource(R.drawable.m06_tutorial_page_gray);
			page5.setImageResource(R.drawable.m06_tutorial_page_gray);
			page6.setImageResource(R.drawable.m06_tutorial_page_red);			
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.INVISIBLE);
			// The last page swaps the right arrow for the start view.
			start.setVisibility(View.VISIBLE);
			break;
		// Values above 6 or below 0 only log an error and leave the dots, arrows and start view as
		// they were.
		default:
			LogUtil.e("", "error:changePage");
			break;
		}		
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.i("0817","");
		// Only touches that no child view consumed reach this method. Each is forwarded to the
		// gesture detector, and its result is returned.
		return mGestureDetector.onTouchEvent(event);
	}
}
