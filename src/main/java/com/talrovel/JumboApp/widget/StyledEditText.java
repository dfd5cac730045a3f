/*
 * EditText that passes its XML attributes and default style to TypefaceManager.applyFont after
 * construction; in layout-editor edit mode each constructor returns early, and the context-only
 * constructor applies no font.
 */
package com.talrovel.JumboApp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.talrovel.JumboApp.typography.TypefaceManager;

public class StyledEditText extends EditText
{

    public StyledEditText( Context context )
    {
        super( context, null );

        if (isInEditMode()) return;
    }

    public StyledEditText( Context context, AttributeSet attrs )
    {
        super( context, attrs );

        if (isInEditMode()) return;

        // With no explicit style, the platform editTextStyle attribute serves as the default
        // style.
        TypefaceManager.applyFont(this, attrs, android.R.attr.editTextStyle );
    }

    public StyledEditText( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );

        if (isInEditMode()) return;

        TypefaceManager.applyFont(this, attrs, defStyle);
    }

}
