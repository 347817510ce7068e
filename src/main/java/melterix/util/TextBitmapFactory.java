/*
 * Renders a TextStyle's text into a bitmap. render builds a paint from the style's flags, colour
 * and font, and measures the widest line to set the width of a StaticLayout. It then draws that
 * layout onto a bitmap filled with the background colour. fontPath supplies the font file that
 * render tries to load.
 */
package melterix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;

public class TextBitmapFactory {

	public TextBitmapFactory() {
	}
	
	public static Bitmap render(TextStyle line){

	    TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG
	            | Paint.LINEAR_TEXT_FLAG);
	    mTextPaint.setStyle(Paint.Style.FILL);
	    mTextPaint.setUnderlineText(line.isUnderline());
	    mTextPaint.setFakeBoldText(line.isBold());
	    
	    if (line.isItalic()) {
		    final float skewX = -0.25f;
	    	mTextPaint.setTextSkewX(skewX);
	    }
	    
	    float LocalFontSize = 120f;
	    mTextPaint.setTextSize(LocalFontSize);
	    try{
	    	// If the font file cannot be loaded, the exception is swallowed and the paint keeps
	    	// its default typeface.
	    	mTextPaint.setTypeface(Typeface.createFromFile(fontPath(line.getFontName())));
	    }
	    catch(Exception ex){}
	    mTextPaint.setColor(line.getTextColor());
	    
		int textWidth = 0;
		// Reads the text line by line so the width follows the widest line, not the whole string;
		// on an IOException the full text is measured as one run instead.
		BufferedReader reader = new BufferedReader(new CharArrayReader(line.getText().toCharArray()));
		try {
			while (true) {
				String str = reader.readLine();
				if (str == null)
					break;
				int nextLineWidth = (int) mTextPaint.measureText(str);
				if (nextLineWidth > textWidth)
					textWidth = nextLineWidth;
			}
		}
		catch(IOException ex) {
			textWidth = (int) mTextPaint.measureText(line.getText());
		}

		// For example, a widest line of 380 px gives a 480 px layout; the translate below then
		// puts 50 px on each side of aligned text.
		textWidth += 100;//add some margin to the widest line

		StaticLayout mTextLayout = 
				new StaticLayout(
						line.getText(), 
						mTextPaint, 
						textWidth, 
						line.getAlignment(), 
						1.0f, 
						0.0f, 
						false);

			
		Bitmap textBitmap = Bitmap.createBitmap(textWidth, mTextLayout.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(textBitmap);
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		p.setStyle(Paint.Style.FILL);
		// As a colour, -1 would be opaque white, so it is mapped to transparent.
		if (line.getBackgroundColor() == -1) {
			p.setColor(0);//transparent
		}
		else
			p.setColor(line.getBackgroundColor());
		c.drawPaint(p);
		
		c.save();
		// Shifts by half the margin: left-aligned text moves right 50 px and opposite-aligned text
		// moves left 50 px, while centred text is already inset evenly.
		if (line.getAlignment().equals(Layout.Alignment.ALIGN_NORMAL)) {
			int translateX = 50;
			c.translate(translateX, 0);
		}
		else if (line.getAlignment().equals(Layout.Alignment.ALIGN_OPPOSITE)) {
			int translateX = -50;
			c.translate(translateX, 0);
		}
		else
			c.translate(0, 0);
		mTextLayout.draw(c);

		c.restore();
		
		return textBitmap;
	}

    private static String fontPath(String fontName) {
        String filename = fontName +".ttf";
        return "/system/fonts/" + filename;
    }

}
