package melterix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked or shared Uri into a file path that ffmpeg and the media classes can open.
 */
public class UriResolver
{
	/**
	 * A file: Uri (or one without a scheme) gives its path. A content: Uri gives the MediaStore
	 * data column when that names a readable file, else a copy of the content in the app's cache
	 * under its display name. Returns null when the Uri cannot be read.
	 */
	public static String getPath(Context context, Uri uri)
	{
		if (uri == null)
			return null;

		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
			return uri.getPath();

		if (!ContentResolver.SCHEME_CONTENT.equals(scheme))
			return null;

		String data = queryColumn(context, uri, MediaStore.MediaColumns.DATA);
		if (data != null && new File(data).canRead())
			return data;

		return copyToCache(context, uri);
	}

	/**
	 * The first row's value of one column, or null if the provider has no such column or row.
	 */
	static String queryColumn(Context context, Uri uri, String column)
	{
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				int index = cursor.getColumnIndex(column);
				if (index >= 0)
					return cursor.getString(index);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Copies the content to cacheDir/picked/<display name>; a name without an extension gets the
	 * one of its MIME type, since the app tells media kinds by extension.
	 */
	static String copyToCache(Context context, Uri uri)
	{
		String name = queryColumn(context, uri, OpenableColumns.DISPLAY_NAME);
		if (name == null || name.trim().length() == 0)
			name = "picked_" + Math.abs(uri.toString().hashCode());
		name = new File(name).getName();
		if (name.lastIndexOf('.') < 0)
		{
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
			if (extension != null)
				name = name + "." + extension;
		}

		File dir = new File(context.getCacheDir(), "picked");
		dir.mkdirs();
		File file = new File(dir, name);

		try
		{
			InputStream in = context.getContentResolver().openInputStream(uri);
			if (in == null)
				return null;
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			return file.getAbsolutePath();
		}
		catch (Exception e)
		{
			file.delete();
			return null;
		}
	}
}
