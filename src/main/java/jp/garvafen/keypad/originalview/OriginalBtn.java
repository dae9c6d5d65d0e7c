/*
 * An ImageButton that shows a different drawable when enabled and when disabled, switching them in
 * setEnabled. When no resource ID is set for the new state and a background exists, it changes the
 * background's opacity instead. The image is always scaled with FIT_CENTER. If loading a drawable
 * runs out of memory, the user sees a toast instead of a crash.
 */
package jp.garvafen.keypad.originalview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * override ImageButton.
 */
public class OriginalBtn extends ImageButton{
    
	/**
	 * Kept only so the out-of-memory toast in setEnabled has a Context to show in.
	 */
	private Context context;
	/**
	 * -1 means no resource is set. In that case setEnabled changes the background opacity instead
	 * of swapping images.
	 */
	private int residEnabled=-1;
	private int residDisabled=-1;
	
	/**
	 * Constructor 
	 * @param context
	 * @param residEnabled	活性状態でのDrawableのリソースID
	 * @param residDisabled	非活性状態でのDrawableのリソースID
	 */
    public OriginalBtn(Context context,int residEnabled,int residDisabled){
    	super(context);
    	this.context=context;
    	this.residEnabled=residEnabled;
    	this.residDisabled=residDisabled;
    	initialize();
	}
	// Constructor 
    public OriginalBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initialize();
    }
    // Constructor 
    public OriginalBtn(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        initialize();
    }
    
    private void initialize(){
   		setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * 活性状態でのDrawableの設定
     * @param id	設定するDrawableのID
     */
    public void setResidEnabled(int id){
    	// Only stored here. The new image first appears on the next setEnabled(true), so call
    	// setEnabled afterwards to see it.
    	residEnabled=id;
    	//Dravable変更時に背景色を除去する
		this.setBackground(null);
    }
    
    /**
     * 非活性状態でのDrawableの設定
     * @param id	設定するDrawableのID
     */
    public void setResidDisabled(int id){
    	residDisabled=id;
    	//Dravable変更時に背景色を除去する
		this.setBackground(null);
    }
    
    /**
     * 背景画像の変更も行う
     */
    @Override
    public void setEnabled(boolean enabled){
    	super.setEnabled(enabled);

		try{
			if(enabled){
				//activityに変化した場合、ドロワブルを再設定する
				if(residEnabled!=-1){
					//イベント開始時に変更時にイメージがおかしくなる為、先にnullにする
					super.setImageDrawable(null);
					super.setImageDrawable(getResources().getDrawable(residEnabled));
				}else if(super.getBackground()==null){
        		
				}else{
					// Full opacity, 255 of 255. This undoes the 128 that a disabled button without
					// its own drawable gets below.
					super.getBackground().setAlpha(255);
				}
			}else{
				if(residDisabled!=-1){
					//イベント開始時に変更時にイメージがおかしくなる為、先にnullにする
					super.setImageDrawable(null);
					super.setImageDrawable(getResources().getDrawable(residDisabled));
				}else if(super.getBackground()==null){
        		
				}else{
					// With no disabled drawable, a disabled button is shown at half opacity (128
					// of 255) by dimming its background.
					super.getBackground().setAlpha(128);
				}
			}
		}catch(OutOfMemoryError e){
			// super.setEnabled has already run, so the button keeps its new enabled state even
			// when its image could not be loaded.
			Toast t = Toast.makeText(context,"メモリが不足しています",Toast.LENGTH_LONG);
			View v = t.getView();
			v.setBackgroundColor(Color.rgb(255, 255,255));
			t.show();
		}
    }
}
