/*
 * Renders ProgramItem rows in a list with two layouts: items marked as separators become header
 * rows that can't be clicked, and the others show name, tel and id. getItemViewType and
 * getViewTypeCount report two row kinds, so the ListView only hands getView a recycled view
 * inflated for the same kind, and the holder kept in the view's tag matches the layout.
 */
package jp.garvafen.keypad.corneractivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.garvafen.keypad.R;

public class ProgramAdapter extends ArrayAdapter<ProgramItem> {
	private LayoutInflater inflater;
	
	/**
	 * The ordinals 0 and 1 serve as view-type ids and must stay below getViewTypeCount.
	 */
	enum ViewTypes {
		Normal, Separator ;
	};
	
	public ProgramAdapter(Context context, int textViewResourceId, ArrayList<ProgramItem> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public boolean isEnabled(int position) {
		// Separator rows are disabled so they can't be selected or clicked.
		if(getItemViewType(position) == ViewTypes.Separator.ordinal()) {
			return(false);
		} else {
			return(super.isEnabled(position));
		}
	}

	public int getItemViewType(int position) {
		ProgramItem item = getItem(position);
		if (item.isSeparator()) {
			return ViewTypes.Separator.ordinal();
		}
		return ViewTypes.Normal.ordinal();
	}

	public int getViewTypeCount() {
		return ViewTypes.values().length;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ProgramItem item = getItem(position);
		
		if(getItemViewType(position) == ViewTypes.Normal.ordinal()) {
			ViewHolder holder;
			// A new view is inflated and its child lookups cached in a holder stored as the tag;
			// recycled views reuse that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tab_list_item_normal, parent, false);
				holder = new ViewHolder();
				holder.viewName = (TextView) convertView.findViewById(R.id.textViewName);
				holder.viewTel = (TextView) convertView.findViewById(R.id.textViewTel);
				holder.viewId = (TextView) convertView.findViewById(R.id.textViewId);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.viewName.setText(item.getName());
			holder.viewTel.setText(item.getTel());
			// Converted to a String because setText(int) would treat the number as a resource id.
			holder.viewId.setText(String.valueOf(item.getId()));
		} else {
			ViewHolderSeparator holderSeparator;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tab_list_item_separator, parent, false);
				holderSeparator = new ViewHolderSeparator();
				holderSeparator.viewName = (TextView) convertView.findViewById(R.id.textViewName);
				// Styling is set only when the row is inflated, and recycled separators keep it.
				// As isFemale returns false, separator text gets its shadow cleared.
				if(isFemale()) {
					//女性あんしんモード ON なので表示色を変更
					holderSeparator.viewName.setBackgroundResource(R.drawable.f01_bg_famale);
				} else {
					holderSeparator.viewName.setShadowLayer(0, 0, 0, 0);
				}
				convertView.setTag(holderSeparator);
			} else {
				holderSeparator = (ViewHolderSeparator) convertView.getTag();
			}
			holderSeparator.viewName.setText(item.getName());
		}
		
		return convertView;
	}
	
	private boolean isFemale() {
		return(false);
	}
	
	static class ViewHolderSeparator {
		TextView viewName;
	}

	static class ViewHolder {
		TextView viewName;
		TextView viewTel;
		TextView viewId;
	}

}
