package com.talrovel.JumboApp.typography;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.talrovel.JumboApp.R;
import com.yc.utils.common.Util;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's own fonts for the Styled* widgets. res/xml/fonts.xml lists the families, each with
 * one asset file per style:
 * <pre>
 * &lt;fonts&gt;
 *     &lt;family name="sans"&gt;
 *         &lt;font style="normal" asset="fonts/A.ttf"/&gt;
 *         &lt;font style="bold" asset="fonts/A-Bold.ttf"/&gt;
 *     &lt;/family&gt;
 * &lt;/fonts&gt;
 * </pre>
 * The first family is the default.
 */
public class TypefaceManager {
    private static final String TAG = Util.calculateTag(TypefaceManager.class);

    // family name -> Typeface style -> asset path
    private static final Map<String, SparseArray<String>> sFamilies = new HashMap<>();
    // Typefaces are loaded once per file and shared by every view.
    private static final Map<String, Typeface> sTypefaces = new HashMap<>();
    private static String sDefaultFamily;
    private static AssetManager sAssets;

    /**
     * Reads the font list; views made before this keep the system font.
     */
    public static synchronized void initialize(Context context, int xmlResId) {
        sFamilies.clear();
        sTypefaces.clear();
        sDefaultFamily = null;
        sAssets = context.getApplicationContext().getAssets();

        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            SparseArray<String> family = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("family".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    family = new SparseArray<>();
                    sFamilies.put(name, family);
                    if (sDefaultFamily == null) {
                        sDefaultFamily = name;
                    }
                } else if ("font".equals(parser.getName()) && family != null) {
                    family.put(parseStyle(parser.getAttributeValue(null, "style")),
                            parser.getAttributeValue(null, "asset"));
                }
            }
        } catch (Exception e) {
            Util.loge(TAG, "cannot read the font list: " + e.getMessage(), e);
        } finally {
            parser.close();
        }
    }

    private static int parseStyle(String style) {
        if ("bold".equals(style)) {
            return Typeface.BOLD;
        } else if ("italic".equals(style)) {
            return Typeface.ITALIC;
        } else if ("bold_italic".equals(style)) {
            return Typeface.BOLD_ITALIC;
        }
        return Typeface.NORMAL;
    }

    /**
     * Sets the font named by the view's app:typefaceFamily (or its style's, through defStyle), or
     * the default family, in the view's android:textStyle. A style the family lacks falls back
     * to its normal font.
     */
    public static synchronized void applyFont(TextView textView, AttributeSet attrs, int defStyle) {
        if (sFamilies.isEmpty()) {
            return;
        }

        TypedArray a = textView.getContext().obtainStyledAttributes(attrs, R.styleable.StyledTextView, defStyle, 0);
        String familyName = a.getString(R.styleable.StyledTextView_typefaceFamily);
        a.recycle();

        SparseArray<String> family = sFamilies.get(familyName != null ? familyName : sDefaultFamily);
        if (family == null) {
            Util.logw(true, TAG, "no font family " + familyName);
            return;
        }

        // TextView has already applied android:textStyle to its current typeface.
        Typeface current = textView.getTypeface();
        int style = current != null ? current.getStyle() : Typeface.NORMAL;
        String asset = family.get(style, family.get(Typeface.NORMAL));
        if (asset == null) {
            return;
        }

        Typeface typeface = sTypefaces.get(asset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(sAssets, asset);
            sTypefaces.put(asset, typeface);
        }
        textView.setTypeface(typeface);
    }
}
