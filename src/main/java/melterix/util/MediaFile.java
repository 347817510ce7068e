/*
 * Describes one media file on disk: its path, the pixel size given by the caller, its length in
 * megabytes read once at construction, and a bitmap decoded lazily and cached. getDetails builds a
 * multi-line text of name, folder, scaled dimensions and size under localized labels, and two
 * instances are equal when their paths match.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.text.DecimalFormat;

import tr.com.ea.a.a.mm.R;

public class MediaFile
{
	private String path;
	private int width;
	private int height;
	private Bitmap bitmap;
	private float sizeMb;

	public MediaFile(String path, int width, int height)
	{
		this.path = path;
		this.height = height;
		this.width = width;
		long length =new File(path).length();
		// Bytes to megabytes in binary units: 3,145,728 bytes gives 3.0; a missing file has length
		// 0.
		sizeMb = length==0? 0: ((float)length/(float)(1024*1024));
		DecimalFormat df = new DecimalFormat("####.##MB");
		df.format(sizeMb);
	}

	public String getDetails(Context context)
	{
		String details = "";
		try
		{
			String f = context.getResources().getString(R.string.folder);
			String d =  context.getResources().getString(R.string.video_duration);
			String s =  context.getResources().getString(R.string.video_screen_size);
			String z =  context.getResources().getString(R.string.video_disc_size);

			File file = new File(path);
			String fileName = file.getName();
			String folder = file.getParent();

			// A path with no dot makes substring(-1) throw; the catch then leaves details empty,
			// as it does for a missing string resource.
			int extPos = path.lastIndexOf(".");
			String ext = path.substring(extPos);
			

			details = new StringBuffer()
					.append(fileName)
					.append("\n\n")
					.append(f)
					.append(": ")
					.append("\n")
					.append(folder)
					.append("\n\n")
					.append(s)
					.append(": ")
					.append("\n")
					.append(getScaledDimensions(1,"x"))
					.append("\n\n")
					.append(z)
					.append(": ")
					.append("\n")
					.append(new DecimalFormat("####.##MB").format(getSizeMb()))
					.toString();
		}
		catch (Exception exc)
		{
		}
		return details;
	}

	public float getSizeMb()
	{
		return sizeMb;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * Scales both sides by sf and drops odd values to the even number below, joined by sp:
	 * 1281x721 at sf 1 gives 1280x720.
	 */
	public String getScaledDimensions(float sf, String sp)
	{
		StringBuffer sb = new StringBuffer();
		int w = (int) (Float.valueOf(getWidth()) * sf);
		int h = (int) (Float.valueOf(getHeight()) * sf);
		if (w % 2 == 1)
			w -= 1;
		if (h % 2 == 1)
			h -= 1;
		sb.append(w);
		sb.append(sp);
		sb.append(h);
		return sb.toString();
	}

	public String getPath()
	{
		return path;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean r = false;
		if (o != null)
		{
			if (o instanceof MediaFile)
			{
				r = path.equals(((MediaFile) o)
						.getPath());
			}
		}
		return r;
	}
	
	/**
	 * Decodes on first use and caches; a failed decode stores null, so the next call tries again.
	 */
	public Bitmap getBitmap(){
		if(bitmap != null){
			return bitmap;
		}else{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			setBitmap(BitmapFactory.decodeFile(path, opts));
			return bitmap;
		}
	}

	public int getWidth()
	{
		return width;
	}

	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
}
