package com.talrovel.JumboApp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.models.stores.Service;
import com.yc.utils.common.StringUtil;

import java.util.ArrayList;

/**
 * The services of a store, one row each with its icon and name. StoreDetailFragment ends the list
 * with a "footer" entry, which closes the services box instead of showing a service.
 */
public class StoreServicesAdapter extends BaseAdapter {

	private static final String FOOTER_NAME = "footer";
	private static final int ITEM_VIEW_TYPE_SERVICE = 0;
	private static final int ITEM_VIEW_TYPE_FOOTER = 1;

	private Context mContext;
	private ArrayList<Service> mServices;
	private LayoutInflater mLayoutInflater;

	public StoreServicesAdapter(Context context, ArrayList<Service> services) {
		mContext = context;
		mServices = services;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mServices.size();
	}

	@Override
	public Service getItem(int position) {
		return mServices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return FOOTER_NAME.equals(getItem(position).name) ? ITEM_VIEW_TYPE_FOOTER : ITEM_VIEW_TYPE_SERVICE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == ITEM_VIEW_TYPE_FOOTER) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.item_store_service_footer, parent, false);
			}
			return convertView;
		}

		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.item_store_service, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Service service = getItem(position);
		holder.textName.setText(service.name);
		// image is the URL of the service's icon; a service without one shows no icon.
		if (StringUtil.isEmpty(service.image)) {
			Picasso.with(mContext).cancelRequest(holder.imageIcon);
			holder.imageIcon.setImageDrawable(null);
		} else {
			Picasso.with(mContext).load(service.image).into(holder.imageIcon);
		}

		return convertView;
	}

	/**
	 * The rows only inform; nothing opens from them.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	private static class ViewHolder {
		public TextView textName;
		public ImageView imageIcon;

		public ViewHolder(View view) {
			textName = (TextView) view.findViewById(R.id.txt_service_name);
			imageIcon = (ImageView) view.findViewById(R.id.img_service_icon);
		}
	}
}
