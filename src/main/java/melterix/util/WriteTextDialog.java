/*
 * Shows a dialog holding a WriteTextWidget and, when OK is pressed, passes the widget's rendered
 * text bitmap to the listener. Cancel has no handler and only dismisses.
 */
package melterix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import tr.com.ea.a.a.mm.R;

public class WriteTextDialog extends AlertDialog implements DialogInterface.OnClickListener{

	private final WriteTextWidget writeTextWidget;
	/**
	 * May be null, in which case OK only clears focus.
	 */
	OnTextBitmapListener listener = null;
	
	public interface OnTextBitmapListener{
		/**
		 * @param textBitmap
		 *            bitmap of text
		 */
		void onTextBitmapReady(Bitmap textBitmap);
	}

	/**
	 * @param context
	 *            Parent.
	 * @param textBitmapReadyListener
	 *            How parent is notified.
	 */
	public WriteTextDialog(Context context, OnTextBitmapListener textBitmapReadyListener) {
		super(context, 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		listener = textBitmapReadyListener;
		setButton(context.getString(R.string.ok), this);
		setButton2(context.getText(R.string.cancel), (DialogInterface.OnClickListener) null);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.write_text_dialog, null);
		setView(view);
		writeTextWidget = (WriteTextWidget) view.findViewById(R.id.writeTextWidget);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		writeTextWidget.clearFocus();
		// The listener is called only when a bitmap exists and the trimmed text is non-empty, so
		// text that is only whitespace produces no callback.
		if(listener != null){
			if(writeTextWidget.getTextBitmap() != null){
				if(!TextUtils.isEmpty(writeTextWidget.getTextInfo().getText().trim())){
					listener.onTextBitmapReady(writeTextWidget.getTextBitmap());
				}
			}
		}
	}

}
