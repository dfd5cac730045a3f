package com.talrovel.JumboApp.listeners;

import com.talrovel.JumboApp.ga.TrackConstants;

/**
 * Where a contact link sits; it decides the tracking category of the click.
 */
public enum Origin {
    OStore(TrackConstants.KSTORE),
    OSupport(TrackConstants.KCONTACT);

    private final String mCategory;

    Origin(String category) {
        mCategory = category;
    }

    public String getCategory() {
        return mCategory;
    }
}
