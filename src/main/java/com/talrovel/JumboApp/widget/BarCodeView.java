package com.talrovel.JumboApp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrovel.JumboApp.barcode.BarcodeGenerator;

/**
 * Vertical layout that stays invisible until a generated barcode bitmap, or the error message,
 * arrives.
 */
public class BarCodeView extends LinearLayout implements BarcodeGenerator.ResultCallback
{
	private static final String TAG = "BarCodeView";
	private static final int PIXEL_RESOLUTION = 400;
	ImageView imgView;
	private TextView text;
	private AttributeSet mAttrs;
	private Context mContext;
	private String mData;
	private boolean mShowText = true;

	public BarCodeView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mContext = context;
		mAttrs = attrs;
		init();
	}

	public BarCodeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mAttrs = attrs;
		init();
	}

	public BarCodeView(Context context)
	{
		super(context);
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		init();
	}

	private void init()
	{
		 setOrientation(LinearLayout.VERTICAL);
		 setVisibility(View.INVISIBLE);
		 
	}

	/**
	 * Sets the content of the barcode view
	 * @param data
	 */
	public void setData(String data)
	{
		// This overload always shows the text, clearing any earlier false from the two-argument
		// form.
		mShowText = true;
		mData = data;
		// new Handler() binds to the calling thread's Looper, so call this from a thread that has
		// one, such as the UI thread. Each call starts a separate encode, whose result arrives
		// through onBitmap or onError.
		new BarcodeGenerator(new Handler(), this).encode(data,PIXEL_RESOLUTION);
	}
	
	
	/**
	 * Sets the content of the barcode view
	 * @param data
	 */
	public void setData(String data, boolean showText)
	{
		mShowText = showText;
		mData = data;
		new BarcodeGenerator(new Handler(), this).encode(data,PIXEL_RESOLUTION);
	}
	
	
	/**
	 * Returns the formatted barcode text
	 */
	public String getBarcodeText(){
		if(this.mData != null)
		return expandText(this.mData);
		else
			return "";
	}

	/**
	* Inserts space characters at regular intervals in any string of characters
	* <p>
	* <p>
	* You can use this method to insert spaces at regular intervals in a string, for example for easy readability.
	* @param text The string of characters the spaces will be inserted in.
	* @return Returns a string of characters with spaces inserted at every 4 characters.
	*/
	public static String expandText(String text){
		
		if(text == null)
			return "";
		
		String formatted = "";
		// A space goes after every fourth character except the last: "123456789" becomes "1234
		// 5678 9", and "12345678" becomes "1234 5678" with no trailing space.
		int lastSpace = text.length() - 1;
		for (int i = 0; i < text.length(); i++)
		{
			if(i != lastSpace && (i+1) % 4 == 0 && i > 0){
				formatted += text.charAt(i) + " ";
			}else {
					formatted += text.charAt(i); 
				}
		}
		
		return formatted;
	}

	public void onBitmap(Bitmap bitmap)
	{
		// A new code replaces the one shown before.
		removeAllViews();
		imgView = new ImageView(getContext());
		
		// FIT_XY stretches the strip to the view bounds and ignores its aspect ratio.
		imgView.setScaleType(ScaleType.FIT_XY);
		// Keeps only the top strip, a third of the width in height: a 400-pixel-wide result keeps
		// 133 rows. createBitmap throws if the bitmap is shorter than that.
		int dimension = bitmap.getWidth();
		Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, dimension, dimension/3);
		imgView.setImageBitmap(newBitmap);
		if(!mShowText)
		{
		}
		else
		{
			text=new TextView(getContext());
			// createFromAsset throws if this font file is missing from the assets.
			Typeface face=Typeface.createFromAsset( getContext().getAssets(), "fonts/Courier New Bold.ttf" );
			text.setTypeface(face);
			 text.setText(expandText(mData));
			text.setTextColor( getResources().getColor(android.R.color.black) );
			text.offsetTopAndBottom(10);
			text.setGravity(Gravity.CENTER);
			text.offsetLeftAndRight(10);
			
			mTextPaint = new TextPaint( text.getPaint() ) ;
			mTextRect = new RectF() ;	
		}
		 // The image is added before the text, so in the vertical layout the text sits beneath the
		 // barcode.
		 addView(imgView);
		 setVisibility(View.VISIBLE);
		 if(!mShowText)
		 {
		 }
		 else{
			 addView(text);
		 }
	}
	
	private static final int MAX_TEXT_SIZE = 14 ;
	private TextPaint mTextPaint ;
	private RectF mTextRect ;
	private int spToPx( int sp )
	{
		return (int)( sp * mContext.getResources().getDisplayMetrics().scaledDensity ) ;
	}
	
	// Binary search for the largest text size that fits into the available space
	private int efficientTextSizeSearch( int start, int end, RectF availableSpace )
	{
		int lastBest = start ;
		int high = end - 1 ;
		while( start <= high )
		{
			int mid = ( start + high ) >>> 1 ;
			int result = adjustTextSize( mid, availableSpace ) ;
			if( result < 0 )
			{
				lastBest = start ;
				start = mid + 1 ;
			}
			else if( result > 0 )
			{
				high = mid - 1 ;
				lastBest = high ;
			}
			else
			{
				return mid ;
			}
		}
		return lastBest ;
	}
	
	private int adjustTextSize( float size, RectF availableSpace )
	{
		mTextPaint.setTextSize( size ) ;
		final String text = this.text.getText().toString() ;
		
		mTextRect.bottom = mTextPaint.getFontSpacing() ;
		mTextRect.right = mTextPaint.measureText( text ) ;
		
		if( availableSpace.contains( mTextRect ) )
		{
			return -1 ;
		}
		else
		{
			return 1 ;
		}
	}

	/**
	 * Shows the message in place of the barcode.
	 */
	public void onError(String message) {
		removeAllViews();
		this.text=new TextView(getContext());
		text.setText(message);
		text.setTextColor( getResources().getColor(android.R.color.black) );
		text.offsetTopAndBottom(20);
		text.setGravity(Gravity.CENTER);
		text.offsetLeftAndRight(20);
		mTextPaint = new TextPaint( text.getPaint() ) ;
		mTextRect = new RectF() ;	
		addView(this.text);
		setVisibility(View.VISIBLE);
	}
	
}
