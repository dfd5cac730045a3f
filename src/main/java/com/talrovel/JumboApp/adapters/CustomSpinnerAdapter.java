package com.talrovel.JumboApp.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner of plain texts drawn with the caller's row layout, whose root is the TextView. The same
 * layout serves the closed spinner and its drop-down, so both look alike; position 0 is an
 * ordinary row (in the salutation list it is the "no choice" entry).
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

	public CustomSpinnerAdapter(Context context, List<String> items, int layout) {
		// ArrayAdapter uses the given layout for the drop-down too unless told otherwise.
		super(context, layout, items);
	}
}
