/*
 * One page of the discount pager. It shows a single image that Glide loads from the URL given to
 * newInstance, with a spinner tinted blue until the image is ready. The URL travels in the
 * arguments Bundle and is read back in onCreate.
 */
package com.talrovel.JumboApp.fragments.discount;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.talrovel.JumboApp.R;
import com.yc.utils.common.StringUtil;

public class DiscountSlideFragment extends Fragment {

	private static final String TAG = "DiscountSlideFragment";

	private static final String KEY_IMAGE_URL = "key_image_url";

	private String mImageUrl;

	public static DiscountSlideFragment newInstance(String imageUrl) {

		DiscountSlideFragment fragment = new DiscountSlideFragment();
		Bundle args = new Bundle();
		// Kept in the arguments so it is still there when the fragment manager recreates the
		// fragment.
		args.putString(KEY_IMAGE_URL, imageUrl);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageUrl = getArguments().getString(KEY_IMAGE_URL);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_discount_slide, container, false);

		// With a null or empty URL nothing is loaded and the layout stays as inflated.
		if (!StringUtil.isEmpty(mImageUrl)) {
			final ImageView image = (ImageView) view.findViewById(R.id.image);
			final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
			// SRC_IN keeps the spinner's shape but replaces its color with the tint.
			progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.jumbo_blue),
					PorterDuff.Mode.SRC_IN);
			Glide.with(getActivity()).load(mImageUrl).into(new GlideDrawableImageViewTarget(image) { 
				@Override
				public void onResourceReady(GlideDrawable drawable, GlideAnimation anim) { 
					super.onResourceReady(drawable, anim);
					// Only a successful load hides the spinner; the target's failure callback is
					// not overridden.
					progressBar.setVisibility(View.GONE);
				}
			});

		}

		return view;
	}

}
