/*
 * On every creation, sends a view intent for the green solution URL to an external app and then
 * shows its own layout. If no app can handle the intent, the exception is printed and the fragment
 * still displays.
 */
package com.talrovel.JumboApp.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrovel.JumboApp.R;

public class GreenSolution extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs again on each recreation, for example after rotation, and reopens the URL each
        // time.
        openGreenSolutionUrl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_green_solution, container, false);
    }

    private void openGreenSolutionUrl() {
        String url = getString(R.string.green_solution_url);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
