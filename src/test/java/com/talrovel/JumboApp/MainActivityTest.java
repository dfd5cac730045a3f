package com.talrovel.JumboApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.talrovel.JumboApp.activities.BaseActivity;
import com.talrovel.JumboApp.activities.MainActivity;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem.NavigationMenuItemType;
import com.talrovel.JumboApp.fragments.ImprintFragment;
import com.talrovel.JumboApp.fragments.NavigationDrawerFragment;
import com.yc.utils.common.SharedPrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    @Test
    public void startRegistersTheInstallAndShowsBonusInTheDrawer() {
        MainActivity activity = startMain();

        assertNotNull(activity.getSupportActionBar());
        assertEquals("Bonus", activity.getSupportActionBar().getTitle().toString());
        String token = SharedPrefsUtil.getString(activity, BaseActivity.JUMBO_APP_TOKEN, "");
        assertTrue("App-Token stored", token.length() > 0);
        assertEquals(token, activity.getApplicationToken());

        NavigationDrawerFragment drawer = activity.getNavigationDrawerFragment();
        assertEquals(NavigationMenuItemType.BONUS, drawer.getCurrentItemType());
        ListView rows = activity.findViewById(R.id.navigation_drawer);
        assertEquals(drawer.getNavigationMenuAdapter().getCount(), rows.getAdapter().getCount());
    }

    @Test
    public void imprintRowShowsTheAppVersion() {
        MainActivity activity = startMain();
        NavigationDrawerFragment drawer = activity.getNavigationDrawerFragment();

        drawer.selectItemByType(NavigationMenuItemType.IMPRINT);
        settle(activity.getWindow().getDecorView());

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ImprintFragment);
        TextView version = activity.findViewById(R.id.app_version_txt);
        assertTrue(version.getText().toString(), version.getText().toString().contains("3.3.0"));
    }
}
