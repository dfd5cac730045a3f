/*
 * Shows one store, taken from the launching intent, in a single container. A detail fragment is
 * added once, and a special openings fragment can be pushed on top of it. The title follows what
 * is visible: the store name for the detail view, the special openings string while that is shown,
 * and the name again after popping back.
 */
package com.talrovel.JumboApp.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.fragments.store.SpecialOpeningsFragment;
import com.talrovel.JumboApp.fragments.store.StoreDetailFragment;
import com.talrovel.JumboApp.models.stores.Store;

public class StoreActivity extends BaseActivity {

    private static final String TAG = "StoreActivity";
    public static final String KEY_STORE = "key_store";
    public static final String KEY_SERVICES = "key_services";

    private Store mStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first: a restored detail fragment is attached inside super.onCreate, and
        // onAttachFragment reads the store's name.
        mStore = (Store)getIntent().getSerializableExtra(KEY_STORE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        // After recreation the fragment manager restores the detail fragment itself, so adding it
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            StoreDetailFragment detailFragment = new StoreDetailFragment();
            getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, detailFragment, StoreDetailFragment.TAG)
                            .commit();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Runs each time a detail fragment attaches, including on restore.
        if (fragment instanceof StoreDetailFragment) {

            setTitle(mStore.Name);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The up arrow goes through onBackPressed, so it first pops special openings instead of
        // finishing.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // popBackStack runs asynchronously, so the title is reset at once rather than after the
        // fragment is gone.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();

            setTitle(mStore.Name);
        } else {
            super.onBackPressed();
        }
    }

    public Store getStore() {
        return mStore;
    }

    /**
     * The fragment is added on top, not replaced, so the detail fragment stays in the container
     * underneath and shows again when the "special" entry is popped.
     */
    public void showSpecialOpenings() {
        SpecialOpeningsFragment fragment = new SpecialOpeningsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, fragment, SpecialOpeningsFragment.TAG);
        setTitle(getString(R.string.store_special_opening));
        ft.addToBackStack("special");
        ft.commit();
    }
}
