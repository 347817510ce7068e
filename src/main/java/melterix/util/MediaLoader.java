/*
 * Indexes the device's pictures, GIFs, videos and audio from MediaStore into four static maps
 * keyed by name. loadAll starts one low-priority thread per map that is still empty; each thread
 * queries external storage with a filter on extension and size, and fillMap turns each row's file
 * path into a ProjectName. loadAll returns once the threads start, so the maps fill afterwards and
 * may be seen empty or partly filled.
 */
package melterix.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.Map;

public class MediaLoader {

	public static Map<String, ProjectName> pictures = new HashMap<String, ProjectName>();
	public static Map<String, ProjectName> gifs = new HashMap<String, ProjectName>();
	public static Map<String, ProjectName> videos = new HashMap<String, ProjectName>();
	public static Map<String, ProjectName> audios = new HashMap<String, ProjectName>();

	/**
	 * The "Melterix" entry goes in first, so a map is never empty after a load even when no row
	 * matches. A later row with the same name replaces an earlier one.
	 */
	private static void fillMap(Cursor cursor, Map<String, ProjectName> map) {

		map.put("Melterix", new ProjectName());
		ProjectName mf;

		int colIndex;
		// the cursor starts before the first row, so moveToNext visits every row
		while (cursor.moveToNext()) {
			// The Images DATA constant names the same file-path column in audio and video rows, so
			// one lookup serves all four queries.
			colIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
			String path = cursor.getString(colIndex);
			mf = new ProjectName(path);
			map.put(mf.getName(), mf);
		}
		// The cursor is closed here, so callers must not use it after fillMap.
		cursor.close();
	}
	public static void loadAudio(final ContentResolver contentResolver) {
		// Returns at once when audio is already loaded; any non-empty map counts, including one
		// holding only the Melterix entry.
		if(MediaLoader.audios.size() > 0)
			return;
		String[] projection = new String[]{
				MediaStore.Audio.AudioColumns.DATA,
		};
		
		// Matches .mp3 or .m4a paths with a duration over 1000 ms and a positive size; SQLite's
		// LIKE ignores ASCII case, so .MP3 matches too.
		String selection ="("+MediaStore.Audio.AudioColumns.DATA+" like '%.mp3' or " + 
		MediaStore.Audio.AudioColumns.DATA +" like '%.m4a' ) and "+ 
		MediaStore.Audio.AudioColumns.DURATION +" > 1000 and "+
		MediaStore.Audio.AudioColumns.SIZE +" > 0";

		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null,  null);

		fillMap(cursor,MediaLoader.audios);
	}
	
	private static void loadGifs(ContentResolver contentResolver){
		String[] projection = new String[]{
				MediaStore.Images.ImageColumns.DATA,
		};
		// Only .gif paths with a positive size and both dimensions above zero.
		String selection = MediaStore.Images.ImageColumns.DATA+" like '%.gif' and "+ MediaStore.Images.ImageColumns.SIZE +" > 0 and "+
		MediaStore.Images.ImageColumns.WIDTH +" > 0 and " + 
		MediaStore.Images.ImageColumns.HEIGHT +" > 0";
		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null,  null);
		fillMap(cursor, MediaLoader.gifs);
	
	
	}

	private static void loadPictures(ContentResolver contentResolver) {
		String[] projection = new String[]{
				MediaStore.Images.ImageColumns.DATA,
		};
		// Matches .png, .jpg and .jpeg paths whose size is positive; unlike the GIF query,
		// dimensions are not checked.
		String selection = "("+MediaStore.Images.ImageColumns.DATA+" like '%.png' or " + MediaStore.Images.ImageColumns.DATA +" like '%.jpg' or "+MediaStore.Images.ImageColumns.DATA +" like '%.jpeg')  and " + MediaStore.Images.ImageColumns.SIZE +" > 0 ";
		Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null,  null);

		fillMap(cursor, MediaLoader.pictures);
		
	}

	/**
	 * Each map left empty gets its own minimum-priority thread. A loader that throws before
	 * fillMap runs leaves its map empty, so a later call tries it again; exceptions are swallowed,
	 * so nothing reports the failure.
	 */
	public static synchronized void loadAll(final ContentResolver contentResolver) {
		try
		{
			if(MediaLoader.pictures.size() == 0){
				Thread t = new Thread(new Runnable() {
					public void run() {
						try
						{
							MediaLoader.loadPictures(contentResolver);
						}
						catch (Exception e)
						{
						}
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			if(MediaLoader.gifs.size() == 0){
				Thread t = new Thread(new Runnable() {
					public void run() {
						try
						{
							MediaLoader.loadGifs(contentResolver);
						}
						catch (Exception e)
						{
						}
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			if(MediaLoader.audios.size() == 0){
				Thread t = new Thread(new Runnable() {
					public void run() {
						try
						{
							MediaLoader.loadAudio(contentResolver);
						}
						catch (Exception e)
						{
						}
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
			if(MediaLoader.videos.size() == 0){
				Thread t = new Thread(new Runnable() {
					public void run() {
						try
						{
							MediaLoader.loadVideos(contentResolver);
						}
						catch (Exception e)
						{
						}
					}
				});
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
		catch (Exception e)
		{
		}
	}
	
	private static void loadVideos(ContentResolver contentResolver) {
		String[] projection = new String[]{
				MediaStore.Video.VideoColumns._ID,
				MediaStore.Video.VideoColumns.DATA,
		};
		// Six container extensions, duration above 999 ms, positive size and positive width and
		// height. _ID is projected, but fillMap reads only the path column.
		String selection = "("+MediaStore.Video.VideoColumns.DATA+" like '%.mp4' or " + MediaStore.Video.VideoColumns.DATA +" like '%.3gp' or "+MediaStore.Video.VideoColumns.DATA +" like '%.mkv' or "+
		MediaStore.Video.VideoColumns.DATA +" like '%.flv' or "+
		MediaStore.Video.VideoColumns.DATA +" like '%.avi' or "+
		MediaStore.Video.VideoColumns.DATA +" like '%.webm') and "+
		MediaStore.Video.VideoColumns.DURATION +" > 999 and "+
		MediaStore.Video.VideoColumns.SIZE +" > 0" +"" +
		" and "+ MediaStore.Video.VideoColumns.WIDTH +" > 0" +
		" and "+ MediaStore.Video.VideoColumns.HEIGHT +" > 0";

		Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, null,  null);

		fillMap(cursor, videos);
	}
}
