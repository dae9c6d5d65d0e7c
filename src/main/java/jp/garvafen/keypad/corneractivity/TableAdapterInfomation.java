/*
 * Shows each InfomationItem as a row of the tab_list_infomation layout with its date, a "new"
 * marker and its content, and makes no row selectable. Recycled row views keep their looked-up
 * TextViews in a ViewHolder stored as the view's tag, so each row view calls findViewById only
 * once.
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

//コーナーお知らせ画面用
public class TableAdapterInfomation extends ArrayAdapter<InfomationItem>
{
	private LayoutInflater inflater;

	public TableAdapterInfomation(Context context, int resourceId, ArrayList<InfomationItem> tableData)
	{
		super(context, resourceId, tableData);
		// The inflater is fetched once here and reused by every getView call.
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// Returning false for every position makes every row disabled, so no row can be tapped or
		// selected.
		return false;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		InfomationItem item = getItem(position);
		
		ViewHolder holder;

		// A null view means there is no recycled row, so one is inflated and its holder is built
		// and attached with setTag.
		if (view == null)
		{
			view = inflater.inflate(R.layout.tab_list_infomation, parent, false);

			holder = new ViewHolder();
			holder.viewDate = (TextView)view.findViewById(R.id.textViewDate);
			holder.viewIsNew = (TextView)view.findViewById(R.id.textViewNew);
			holder.viewContent = (TextView)view.findViewById(R.id.textViewContent);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)view.getTag();
		}
		// Recycled rows still hold the previous item's values, so every field, including the
		// marker's visibility, must be set again on each call.
		holder.viewDate.setText(item.getDate());
		if (item.isNew())
		{
			holder.viewIsNew.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the marker's space, so the row layout does not
			// shift between new and old items.
			holder.viewIsNew.setVisibility(View.INVISIBLE);
		}
		holder.viewContent.setText(item.getContent());

		return view;
	}

	static class ViewHolder
	{
		TextView viewDate;
		TextView viewIsNew;
		TextView viewContent;
	}
}
