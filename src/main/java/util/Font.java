/*
 * Loads a typeface from an asset path once in the constructor and applies it to any TextView
 * passed in.
 */
package util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class Font
{
	private Typeface m_Font = null;
	
	public Font( Context context, String path)
	{
		m_Font = Typeface.createFromAsset( context.getAssets(), path);
	}
	
	public void SetFont( TextView textView)
	{
		textView.setTypeface( m_Font);
	}
}
