package com.talrovel.JumboApp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.talrovel.JumboApp.typography.TypefaceManager;

/**
 * TextView in the app's fonts, as StyledEditText is for input fields.
 */
public class StyledTextView extends TextView
{

    public StyledTextView( Context context )
    {
        // As in StyledEditText: without attributes TypefaceManager is never called, so views
        // made in code (TabLayout's tabs) keep the default font.
        super( context, null );

        if (isInEditMode()) return;
    }

    public StyledTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        // The layout editor preview skips the font lookup.
        if (isInEditMode()) return;

        TypefaceManager.applyFont(this, attrs, android.R.attr.textViewStyle );
    }

    public StyledTextView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );

        if (isInEditMode()) return;

        TypefaceManager.applyFont(this, attrs, defStyle);
    }

}
