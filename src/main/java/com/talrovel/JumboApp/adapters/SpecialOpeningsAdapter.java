/*
 * Shows a store's special opening days as rows of date, time range and description, none of which
 * can be selected. Row views are recycled through a ViewHolder stored in each view's tag. Each
 * description is taken from the entry's translations using the app language's lowercased shortcut,
 * which is read once in the constructor, so a language change only takes effect in a new adapter.
 */
package com.talrovel.JumboApp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.models.stores.SpecialOpenHour;

import java.util.ArrayList;

public class SpecialOpeningsAdapter extends BaseAdapter {

	private ArrayList<SpecialOpenHour> mSpecialOpenHours;
	private LayoutInflater mLayoutInflater;
	private String mLanguage;

	public SpecialOpeningsAdapter(Context context, ArrayList<SpecialOpenHour> specialOpenHours) {
		mLayoutInflater = LayoutInflater.from(context);
		// Lowercased because it is used as the key into each entry's translatedDescriptions map.
		mLanguage = LanguageHelper.getAppLanguage(context).getShortcut().toLowerCase();
		mSpecialOpenHours = specialOpenHours;
	}

	@Override
	public int getCount() {
		return mSpecialOpenHours.size();
	}

	@Override
	public SpecialOpenHour getItem(int position) {
		return mSpecialOpenHours.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_special_openings, parent, false);
			holder = new ViewHolder(convertView);
			// The holder stored as the tag is read back when the list passes this view in again,
			// so the child views are looked up only once.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		SpecialOpenHour specialOpenHour = getItem(position);
		holder.textDate.setText(specialOpenHour.Date);
		// trim removes the space left over when one side is empty: a Start of "09:00" with an
		// empty End gives "09:00 -".
		String time = String.format("%s - %s", specialOpenHour.Start, specialOpenHour.End).trim();
		holder.textTime.setText(time);
		holder.textDescription.setText(specialOpenHour.translatedDescriptions.get(mLanguage));
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes every row unselectable.
		return false;
	}

	private static class ViewHolder {
		public TextView textDate;
		public TextView textTime;
		public TextView textDescription;

		public ViewHolder(View view) {
			textDate = (TextView) view.findViewById(R.id.txt_date);
			textTime = (TextView) view.findViewById(R.id.txt_time);
			textDescription = (TextView) view.findViewById(R.id.txt_description);
		}
	}
}
