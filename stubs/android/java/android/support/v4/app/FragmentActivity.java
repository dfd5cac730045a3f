/*
 * Stand-in for the old support library's FragmentActivity. It exists only so that javac can
 * resolve the overloads of Glide 3's Glide.with(...), which name it, and so that Glide's
 * RequestManagerRetriever passes bytecode verification at run time. The app uses AndroidX and
 * never creates one.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
