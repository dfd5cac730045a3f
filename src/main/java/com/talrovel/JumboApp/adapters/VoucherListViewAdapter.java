package com.talrovel.JumboApp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.bonus.Coupon;

import java.util.ArrayList;

/**
 * The user's vouchers, one row each with its value and its text in the app language.
 */
public class VoucherListViewAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ArrayList<Coupon> mCoupons = new ArrayList<>();

	public VoucherListViewAdapter(Context context) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the given list itself, not a copy.
	 */
	public void setData(ArrayList<Coupon> coupons) {
		mCoupons = coupons;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A rewards answer without a coupon list shows as empty.
		return mCoupons == null ? 0 : mCoupons.size();
	}

	@Override
	public Coupon getItem(int position) {
		return mCoupons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_voucher_list, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Coupon coupon = getItem(position);
		// As on the voucher screen: any value_type other than "percentage" shows the amount, both
		// cut to int.
		if (Coupon.DISCOUNT_TYPE_PERCENTAGE.equals(coupon.value_type)) {
			holder.textValue.setText(String.format(mContext.getString(R.string.voucher_dash_coupon_percent), (int) coupon.percentage));
		} else {
			holder.textValue.setText(String.format(mContext.getString(R.string.voucher_dash_coupon_amount), (int) coupon.amount));
		}

		// As on the voucher screen: the backend lists the app language's texts first.
		holder.textText.setText(coupon.resources.get(0).text);

		return convertView;
	}

	private static class ViewHolder {
		public TextView textValue;
		public TextView textText;

		public ViewHolder(View view) {
			textValue = (TextView) view.findViewById(R.id.txt_voucher_value);
			textText = (TextView) view.findViewById(R.id.txt_voucher_text);
		}
	}
}
