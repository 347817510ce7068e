package tr.com.ea.a.a.mm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;

import melterix.util.TestMedia;

/**
 * The device's media store as the app queries it (authority "media"): one SQLite table each for
 * images, video and audio, so the app's own selections, arguments and order run as written. Rows
 * are the files a test made, with the facts ffprobe reads from them; an image row opens its file
 * (the thumbnail source).
 */
public class TestMediaStore extends ContentProvider {

	static SQLiteDatabase db;

	/** An empty store, registered under "media". */
	public static void install() {
		db = SQLiteDatabase.create(null);
		for (String t : new String[]{"images", "video", "audio"}) {
			db.execSQL("create table " + t + " (_id integer primary key autoincrement, _data text, _size integer,"
					+ " width integer, height integer, duration integer, mime_type text)");
		}
		Robolectric.setupContentProvider(TestMediaStore.class, "media");
	}

	/** Adds the file as the newest row of its table (images, video or audio). */
	public static String add(String table, String path) throws Exception {
		ContentValues v = new ContentValues();
		v.put("_data", path);
		v.put("_size", new File(path).length());
		v.put("mime_type", table.replaceAll("s$", "") + "/" + path.substring(path.lastIndexOf('.') + 1));
		if (!table.equals("audio")) {
			String[] wh = TestMedia.probe(path, "v:0", "stream=width,height").split(",");
			v.put("width", Integer.parseInt(wh[0]));
			v.put("height", Integer.parseInt(wh[1]));
		}
		if (!table.equals("images")) {
			v.put("duration", Math.round(TestMedia.duration(path) * 1000));
		}
		db.insert(table, null, v);
		return path;
	}

	static String table(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return db.query(table(uri), projection, selection, args, null, null, order);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = db.query(table(uri), new String[]{"_data"}, "_id = ?", new String[]{uri.getLastPathSegment()}, null,
				null, null);
		try {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		} finally {
			c.close();
		}
	}

	@Override
	public String getType(Uri uri) {
		return table(uri).equals("images") ? "image/png" : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
