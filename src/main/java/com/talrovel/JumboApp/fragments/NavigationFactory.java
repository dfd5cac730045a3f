/*
 * Maps navigation menu item types to actions in two ways: buildFragment returns a new fragment for
 * in-app sections, and select opens an external page for link items after recording a screen view.
 * The two switches cover different types, so buildFragment returns null for the link items and
 * select does nothing for the section items.
 */
package com.talrovel.JumboApp.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrovel.JumboApp.R;
import com.talrovel.JumboApp.adapters.vo.NavigationMenuItem;
import com.talrovel.JumboApp.fragments.account.CustomerCardFragment;
import com.talrovel.JumboApp.fragments.account.LoginFragment;
import com.talrovel.JumboApp.fragments.account.MyAccountFragment;
import com.talrovel.JumboApp.fragments.bonus.BonusFragment;
import com.talrovel.JumboApp.fragments.discount.DiscountFragment;
import com.talrovel.JumboApp.fragments.store.StoresFragment;
import com.talrovel.JumboApp.fragments.wheel.WheelOfFortuneFragment;
import com.talrovel.JumboApp.ga.TrackApp;
import com.talrovel.JumboApp.language.LanguageHelper;
import com.talrovel.JumboApp.models.ApplicationData;

public class NavigationFactory {
    /**
     * Each call creates a new instance, and no fragment is cached.
     */
    public static BaseFragment buildFragment(final NavigationMenuItem.NavigationMenuItemType navigationItemType) {
        BaseFragment result = null;
        // A null type throws NullPointerException at the switch. A type with no case leaves result
        // null, which the caller must handle.
        switch (navigationItemType) {
            case KUNDENKARTE:
                result = new CustomerCardFragment();
                break;
            case WHEEL:
                result = new WheelOfFortuneFragment();
                break;
            case BONUS:
                result = new BonusFragment();
                break;
            case DISCOUNT:
                result = new DiscountFragment();
                break;
            case STORE:
                result = new StoresFragment();
                break;
            case ACCOUNT:
                // Login state is read when the fragment is built, so after a later login or logout
                // the fragment must be rebuilt to switch between the account and login screens.
                if (ApplicationData.getInstance().isUserLoggedIn()) {
                    result = new MyAccountFragment();
                } else {
                    result = new LoginFragment();
                }
                break;
            case LANGUAGE:
                result = new LanguageSettingsFragment();
                break;
            case IMPRINT:
                result = new ImprintFragment();
                break;
        }
        return result;
    }

    public static void select(Context context, final NavigationMenuItem.NavigationMenuItemType navigationItemType) {
        switch (navigationItemType) {
            case GREEN_SOLUTION:
                TrackApp.getInstance().trackScreenView("more/tips-garden");
                openUrl(context.getString(R.string.green_solution_url), context);
                break;
            case DATA_PRIVACY:
                TrackApp.getInstance().trackScreenView("more/privacy");
                // The page path puts the app language's URL shortcut in place of %s, so the page
                // language follows the value LanguageHelper returns for the app.
                openUrl(String.format("https://shop-services.example/pages/5/%s/privacy",
                        LanguageHelper.getAppLanguage(context).getUrlShortcut()), context);
                break;
            case TERMS:
                TrackApp.getInstance().trackScreenView("more/terms");
                // Terms go through showAGB, which is public, so the same page can also be opened
                // from outside this switch.
                showAGB(context);
                break;
            case FAQ:
                TrackApp.getInstance().trackScreenView("more/faq");
                openUrl(
                        String.format("https://shop-services.example/pages/5/%s/faq",
                                LanguageHelper.getAppLanguage(context).getUrlShortcut()),
                        context
                );
                break;
        }
    }

    private static void openUrl(String url, Context context) {
        // If no app handles the view intent, the exception is printed and nothing opens.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void showAGB(Context context) {
        openUrl(String.format("https://shop-services.example/pages/5/%s/agb",
                LanguageHelper.getAppLanguage(context).getUrlShortcut()), context);
    }
}
