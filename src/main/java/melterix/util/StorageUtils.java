/*
 * Builds storage paths and file names, writes bitmaps and copies files. Each public-folder getter
 * passes a shared external directory to getOrCreateDir, which creates the subfolder or falls back
 * to a private Melterix folder; the new*Name methods join a prefix, a timestamp, a running counter
 * and an extension; saveBitmapAs writes a PNG into the pictures folder.
 */
package melterix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StorageUtils
{
	/**
	 * Appended to every generated name and only ever grows, so two names made within the same
	 * second still differ.
	 */
	static int fileCounter = 1;
	public static String appFolder = "Melterix";

	public static File getOrCreateDir(Context context, File base , String sub)
	{
		// An existing base/sub is returned as is. The fallback uses appFolder and ignores sub, so
		// every failed subfolder ends up in the same private folder.
		File dir = new File(base, sub);
		if (!dir.exists())
		{
			dir.mkdirs();
			if(!dir.isDirectory()){
				// fall back to app-private storage when the public directory cannot be created
				dir = new File(context.getFilesDir(), appFolder);
				if(!dir.exists())
					dir.mkdirs();
			}
		}
		return dir;
	}
	
	public static void copyFile(File from, File to)
	{
		// Copies in 1 KB chunks; the try block closes both streams, and any failure is swallowed,
		// leaving a partial or empty target with no signal to the caller.
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
		{
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		}
		catch (Exception exc)
		{
			
		}
	}

	public static String timestampedName(String prefix)
	{
		// kk prints hours 1 to 24, so the hour after midnight shows as 24.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.US);
		StringBuffer name = new StringBuffer();
		name.append(prefix);
		name.append(sdf.format(new Date()));
		name.append(fileCounter++);
		return name.toString();
	}

	public static String newGifName()
	{
		return timestampedName("G_") + ".gif";
	}

	public static String newImageName()
	{
		return timestampedName("IMG_") + ".jpg";
	}

	public static String newAudioName()
	{
		return timestampedName("M_") + ".m4a";
	}

	public static String newMp3Name()
	{
		return timestampedName("M_") + ".mp3";
	}

	public static String newVideoName()
	{
		return timestampedName("V_") + ".mp4";
	}

	public static String getMusicDir(Context context)
	{
		return getOrCreateDir(context, 
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), appFolder)
				.getPath();
	}
	
	public static String getDownloadDir(Context context)
	{
		// Uses the literal name rather than appFolder, so changing appFolder does not move
		// downloads.
		return getOrCreateDir(context, 
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Melterix")
				.getPath();
	}

	public static String getPicturesDir(Context context)
	{
		return getOrCreateDir(context, 
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appFolder)
		
				.getPath();				
	}
	
	/**
	 * The subfolder sits directly under the shared Pictures folder, not inside appFolder.
	 */
	public static String getPicturesSubdir(Context context, String subdir)
	{
		
		String dir = getOrCreateDir(context, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), subdir).getPath();		
		return dir;
	}

	public static String getMoviesDir(Context context)
	{
		return getOrCreateDir(context, 
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), appFolder)
				.getPath();
	}

	public static String saveBitmap(Bitmap bitmap, Context context)
	{
		return saveBitmapAs(bitmap, newImageName(), context);
	}

	public static String saveBitmapAs(Bitmap bitmap, String name, Context context)
	{
		String path = getPicturesDir(context) + "/" + name;
		try (FileOutputStream fos = new FileOutputStream(path))
		{
			// PNG is lossless, so quality 100 has no effect; the path is returned even when
			// writing fails, since the catch swallows it.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		}
		catch (Exception e)
		{
		}
		return path;
	}
}
