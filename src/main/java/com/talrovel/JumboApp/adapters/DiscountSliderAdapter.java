/*
 * Pages through discount offers, one slide fragment per offer, built from the offer's entry for
 * the language given at construction. setOffers swaps the list and notifies the pager, which then
 * rebuilds its pages through getCount and getItem.
 */
package com.talrovel.JumboApp.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.talrovel.JumboApp.fragments.discount.DiscountSlideFragment;
import com.talrovel.JumboApp.models.discount.Offer;

import java.util.ArrayList;
import java.util.List;

public class DiscountSliderAdapter extends FragmentStatePagerAdapter {

	private List<Offer> mOffers;
	private String mLanguage;

	public DiscountSliderAdapter(FragmentManager fm, String language) {
		super(fm);
		mOffers = new ArrayList<>();
		mLanguage = language;
	}
	
	
	public void setOffers(List<Offer> offers) {
		mOffers = offers;
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		// The language string is the key into each offer's languages map.
		return DiscountSlideFragment.newInstance(mOffers.get(position).languages.get(mLanguage));
	}

	@Override
	public int getCount() {
		return mOffers.size();
	}
}
