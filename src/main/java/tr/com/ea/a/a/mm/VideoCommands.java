/*
 * Builds ffmpeg command lines for video, GIF and audio edits and hands them to runFfmpeg or
 * runFfmpegWithFlag from FfmpegHelper. Single-step methods assemble one argument array, mostly
 * reading the inherited currentPath or a given path and writing to a fresh temp or GIF output
 * path, and pass the caller's ResultCallback straight through. Multi-step methods such as
 * overlayStickers, composeStickersWithAudio, mergeGifs, splitVideo and trimVideo start
 * intermediate jobs with a null callback, spin until ProcessState.busy clears, then feed that file
 * to the next job and register it with addTempFile. Progress goes through the shared
 * ProgressDialog2, whose primary bar these methods advance between jobs.
 */
package tr.com.ea.a.a.mm;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ffmpeg.process.ProcessState;
import ffmpeg.process.ResultCallback;
import melterix.billing.BillingActivity;
import melterix.util.BitmapUtils;
import melterix.util.FfmpegHelper;
import melterix.util.VideoInfo;
import melterix.util.MediaScannerClient;
import melterix.util.ProgressDialog2;
import melterix.util.StickerData;
import melterix.util.StorageUtils;

/**
 * Static helpers that build ffmpeg argument lists and start jobs. Every method writes the shared
 * static outputPath, and many poll the global ProcessState.busy, so only one of these
 * operations may run at a time.
 */
public class VideoCommands extends FfmpegHelper
{
	/**
	 * Writes to the GIF output path from the given path, mapping only the filtered [out] video, so
	 * any audio is dropped. A flag of 1 picks the plain reverse and 2 the forward-then-reverse
	 * boomerang; any other flag still replaces outputPath but starts no job, so the callback is
	 * never reached.
	 */
	public static void reverseVideo(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, String path, int flag)
	{
		outputPath = getGifOutputPath(context);

		String[] args = new String[]{"-i", path, "-filter_complex", "[0:v]reverse[out]", "-strict", "-2", "-preset", PreferenceActivity.getGifQuality(context), "-pix_fmt", "yuv420p", "-map", "[out]", outputPath};
		// concat=n=2:v=1:a=0 takes the original video as the first segment and the reversed copy
		// as the second, so the result is twice the input's length and ends on its first frame; -y
		// lets it overwrite an existing file at outputPath.
		String[] boomerangArgs = new String[]{"-y", "-i", path, "-filter_complex", "[0:v]reverse[out1];[0:v][out1]concat=n=2:v=1:a=0[out]",  "-strict", "-2", "-preset", PreferenceActivity.getGifQuality(context), "-pix_fmt", "yuv420p", "-map", "[out]", outputPath};

		if (flag == 1)
			runFfmpeg(context, args, p, resultCallback, true, progressOffset);
		else if (flag == 2)
			runFfmpeg(context, boomerangArgs, p, resultCallback, true, progressOffset);

	}

	/**
	 * setpts=(1/label)*PTS divides every timestamp by the chosen factor: a label of 2 moves a
	 * frame at 4 s to 2 s, so the clip plays twice as fast, while a label of 0.5 moves it to 8 s
	 * and doubles the length. Frames are retimed, not dropped.
	 */
	public static void changeSpeed(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, String gifPath, int pos)
	{
		outputPath = getGifOutputPath(context);

		// Out-of-range positions fall back to index 5 (1.0).
		if (pos < 0 || pos >= speedLabels.length)
			pos = 5;

		String[] args = new String[]{"-i", gifPath, "-filter_complex", "[0:v] setpts=(1/" + speedLabels[pos] + ")*PTS[out]", "-strict", "-2", "-preset", PreferenceActivity.getGifQuality(context), "-pix_fmt", "yuv420p", "-map", "[out]", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);
	}

	/**
	 * Works on the inherited currentPath rather than a parameter and writes a temp file. The audio
	 * is reversed with areverse alongside the video, so the input needs an audio stream for [0:a]
	 * to resolve; flag picks the plain or boomerang graph as in reverseVideo.
	 */
	public static void reverseWithAudio(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, int flag)
	{
		outputPath = createTempPath(context);


		String[] args = new String[]{"-i", currentPath, "-filter_complex", "[0:v]reverse[out];[0:a]areverse[outa]" , "-strict", "-2", "-preset",PreferenceActivity.getVideoQuality(context), "-pix_fmt", "yuv420p", "-map", "[out]","-map", "[outa]", outputPath};
		// concat with v=1:a=1 reads its inputs per segment, video then audio, so the forward pair
		// [0:v][0:a] must come before the reversed pair [video_r][audio_r]; swapping the order
		// inside a pair would mismatch the stream types.
		String[] boomerangArgs = new String[]{"-y","-i", currentPath, "-filter_complex", "[0:v]reverse[video_r];[0:a]areverse[audio_r];[0:v][0:a][video_r][audio_r]concat=n=2:v=1:a=1[out][a]", "-strict", "-2", "-preset", PreferenceActivity.getVideoQuality(context), "-pix_fmt", "yuv420p", "-map", "[out]", "-map", "[a]",  outputPath};

		if (flag == 1)
			runFfmpeg(context, args, p, resultCallback, true, progressOffset);
		else if (flag == 2)
			runFfmpeg(context, boomerangArgs, p, resultCallback, true, progressOffset);

	}

	/**
	 * pos indexes both speedLabels and speedFilters, so the video retiming and the audio filter at
	 * the same index change together. There is no range check here as in changeSpeed, so pos must
	 * already be a valid index into both arrays. The preset is fixed to superfast instead of the
	 * video-quality preference.
	 */
	public static void changeSpeedWithAudio(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, int pos)
	{
		outputPath = createTempPath(context);

		String[] args = new String[]{"-i", currentPath, "-filter_complex", "[0:v] setpts=(1/" + speedLabels[pos] + ")*PTS[out];[0:a]" + speedFilters[pos] + "[outa]", "-strict", "-2", "-preset", "superfast", "-map", "[out]", "-map", "[outa]", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);
	}

	/**
	 * Forces the gif demuxer on gifPath and resizes with -s to size, which ffmpeg reads as a WxH
	 * string such as 480x360; the result goes to the GIF output path.
	 */
	public static void gifToVideo(Context context, String size, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, String gifPath)
	{
		outputPath = getGifOutputPath(context);

		String[] args = new String[]{"-f", "gif", "-i", gifPath, "-strict", "-2", "-s", size, "-preset", PreferenceActivity.getGifQuality(context), "-pix_fmt", "yuv420p", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);
	}

	/**
	 * Each side is scaled by ratio, halved, truncated and doubled, which rounds it down to an even
	 * number as yuv420p needs: with ratio 0.5 and a width of 1279, 639.5 / 2 = 319.75 truncates to
	 * 319, giving 638. Audio is re-encoded to AAC and -y overwrites an existing output.
	 */
	public static void scaleVideo(Context context, float ratio, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset)
	{
		outputPath = createTempPath(context);

		String[] args = new String[]{"-y", "-i", currentPath, "-strict", "-2", "-preset",PreferenceActivity.getVideoQuality(context), "-c:a", "aac", "-pix_fmt", "yuv420p", "-vf", "scale = trunc(iw*" + ratio + "/2)*2:trunc(ih*" + ratio + "/2)*2", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);
	}

	/**
	 * Returns the same temp path it passes to the job, so the caller learns where the result will
	 * be written.
	 */
	public static String addSilentAudio(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset)
	{
		outputPath = createTempPath(context);

		// anullsrc never ends, so -shortest stops the output when the video ends. It is mono so
		// that ffmpeg, which takes the audio with the most channels, keeps a mono source's sound.
		String[] args = new String[]{"-y", "-i", currentPath, "-f", "lavfi", "-i", "anullsrc=cl=mono", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "512k", "-preset", PreferenceActivity.getVideoQuality(context), "-strict", "-2", "-shortest", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);

		return outputPath;
	}

	/**
	 * Builds a three-chain graph on a GIF: a stretched, blurred copy fills width by height, a
	 * second copy is fitted inside that box keeping its aspect and padded with transparent
	 * borders, and the fitted copy is overlaid on the blur, so the letterbox areas show blurred
	 * content.
	 */
	public static void blurPadGif(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, String gifPath, int width, int height)
	{

		StringBuffer s = new StringBuffer("");

		outputPath = getGifOutputPath(context);

		// The blur radius is kept within half the smaller chroma side, which boxblur requires
		// (the 360 and 288 rows are too small for 94).
		s.append("[0:v]  scale=" + width + ":" + height + ",    boxblur=min(94\\,min(cw\\,ch)/2) [vblur0];");
		// The fit factor and the centring offsets both use min(width/iw, height/ih). For a 640x360
		// GIF into 480x480 the factor is min(0.75, 1.33) = 0.75, so the copy becomes 480x270 and
		// is padded at x = 0, y = (480 - 270) / 2 = 105. The backslash before each comma keeps the
		// filter parser from reading it as a separator between filters.
		s.append("[0:v] scale=iw*min(" + width + "/iw\\," + height + "/ih):ih*min(" + width + "/iw\\," + height + "/ih), pad=" + width + ":" + height + ":(" + width + "-iw*min(" + width + "/iw\\," + height + "/ih))/2:(" + height + "-ih*min(" + width + "/iw\\," + height + "/ih))/2:0x00000000   [v0];");
		s.append("[vblur0][v0] overlay [v]");

		// Only [v] is mapped, so the output has no audio; no -preset or -pix_fmt is given here, so
		// the encoder's defaults apply.
		String[] args = new String[]{"-f", "gif", "-i", gifPath, "-filter_complex", s.toString(), "-map", "[v]", "-strict", "-2", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);

	}

	/**
	 * Same blur-and-pad layout as blurPadGif but on currentPath, with a fixed boxblur of 89 and
	 * setpts=PTS-STARTPTS on both chains so the two copies start at zero and overlay pairs
	 * matching frames. -map 0:a copies the source audio, so the input needs an audio stream or the
	 * map matches nothing and ffmpeg stops.
	 */
	public static void blurPadVideo(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, int width, int height)
	{

		StringBuffer s = new StringBuffer("");

		outputPath = createTempPath(context);

		s.append("[0:v]  scale=" + width + ":" + height + ",    boxblur=89 , setpts=PTS-STARTPTS[vblur0];");
		s.append("[0:v] scale=iw*min(" + width + "/iw\\," + height + "/ih):ih*min(" + width + "/iw\\," + height + "/ih), pad=" + width + ":" + height + ":(" + width + "-iw*min(" + width + "/iw\\," + height + "/ih))/2:(" + height + "-ih*min(" + width + "/iw\\," + height + "/ih))/2:0x00000000 , setpts=PTS-STARTPTS  [v0];");
		s.append("[vblur0][v0] overlay [v]");

		String[] args = new String[]{"-y", "-i", currentPath, "-filter_complex", s.toString(), "-map", "[v]", "-map","0:a", "-strict", "-2", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);

	}

	/**
	 * directoryPath is handed to -i as is, so it must be a pattern the image2 demuxer expands to a
	 * numbered sequence, and -framerate fps sets how many of those images make one second. The
	 * first chain applies the rotation filter and rounds each side down to even; the second fits
	 * the result into the GIF screen width and height, keeping aspect.
	 */
	public static void imagesToVideo(Context context, ProgressDialog2 p, ResultCallback resultCallback, String directoryPath, int fps, int rotation, int progressOffset)
	{


		outputPath = getGifOutputPath(context);

		StringBuffer s = new StringBuffer();

		String w = PreferenceActivity.getGifScreenWidth(context);
		String h = PreferenceActivity.getGifScreenHeight(context);

		// The rotation filter string is placed directly before scale, so whatever
		// getRotationFilter(rotation, true) returns becomes the head of this chain.
		s.append("[0:v] " + getRotationFilter(rotation, true) + "scale = 2*trunc(iw/2):2*trunc(ih/2)[out];");

		// [out] is consumed here and emitted again under the same name; a label links one filter
		// output to the next input that names it, so chains can be threaded through a single
		// label, a pattern used throughout this class.
		s.append("[out] scale = iw * min(" + w + "/iw\\, " + h + "/ih):ih * min(" + w + "/iw\\, " + h + "/ih)[out]");

		// -metadata:s:v rotate=0 clears the rotation tag on the output stream, so players do not
		// turn frames that the filter has already rotated.
		String[] args = new String[]{"-framerate", String.valueOf(fps), "-i", directoryPath, "-filter_complex", s.toString(), "-preset", PreferenceActivity.getGifQuality(context), "-strict", "-2", "-pix_fmt", "yuv420p", "-metadata:s:v", "rotate=0", "-map","[out]", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);


	}

	/**
	 * Renders the chosen range of currentPath at 15 fps, bounded to 640x640, into the GIF output
	 * path with a watermark for free users and the stickers burned in, and drops audio with -an.
	 * When the range differs from the whole clip it is first cut into a temp file. Flag 0 keeps
	 * the direction, 1 reverses, and 2 renders forward and then runs a second boomerang job.
	 */
	public static void overlayStickers(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, int startTime, int duration, int speedPos, List<StickerData> stickers, String gifPath, int flag)
	{

		outputPath = getGifOutputPath(context);

		String input = currentPath;

		// duration is in tenths of a second, matching getDuration(false) in ms divided by 100:
		// 12300 ms gives 123. Any other value means a cut is needed first.
		boolean cutVideo = duration != getCurrentMedia().getDuration(false) / 100;

		if (cutVideo)
		{
			input = createTempPath(context);

			// -ss before -i seeks the input and -c copy keeps the streams without re-encoding;
			// -avoid_negative_ts 1 shifts timestamps so the copied cut starts at a non-negative
			// time.
			String[] args = new String[]{"-ss", formatSeconds(startTime), "-i", currentPath, "-t", formatSeconds(duration), "-c", "copy", "-avoid_negative_ts", "1", input};

			p.setSecondaryProgress(0);
			p.setSecondaryMax(duration * 10);

			runFfmpegWithFlag(context, args, p, null, true, progressOffset, true);

			// This blocks the calling thread until the job started above clears
			// ProcessState.busy, so the next step reads a finished file. Interrupts are
			// ignored.
			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}

			// VideoInfo reads the finished cut, which is only complete because the busy loop above
			// has waited for the job.
			VideoInfo media = new VideoInfo(input);

			// A stream-copy cut can only start on a keyframe, so the result may run longer than
			// asked. If it is more than 2 s too long (duration 85 is checked against 8 + 2 = 10 s),
			// the cut is repeated with re-encoding.
			if (media.getDurationSeconds(false) > duration / 10 + 2)
			{
				// The too-long stream copy is registered for cleanup before input is pointed at a
				// new temp path for the re-encoded cut.
				addTempFile(input);

				input = createTempPath(context);

				p.setSecondaryProgress(0);
				p.setSecondaryMax(duration * 10);

				String[] reencodeArgs = new String[]{"-ss", formatSeconds(startTime), "-i", currentPath, "-t", formatSeconds(duration), "-strict", "-2", input};

				runFfmpegWithFlag(context, reencodeArgs, p, null, true, progressOffset, true);

				while (ProcessState.busy)
				{
					try
					{
						Thread.sleep(100);
					}
					catch (Exception e)
					{

					}
				}
			}

			// The primary bar moves one step for the finished cut stage before the render job
			// starts.
			p.setProgress(p.getProgress() + 100);

			addTempFile(input);
		}

		// The secondary bar is set full here, so the no-cut case shows the same state as the end
		// of the cut stage.
		p.setSecondaryMax(100);
		p.setSecondaryProgress(100);

		List<String> args = new ArrayList<>();

		args.add("-i");
		args.add(input);


		// Input 1 is gifPath looped as a still image; it is the watermark overlaid for free users
		// and otherwise goes unused, but it still holds index 1, which is why sticker inputs are
		// counted from 2.
		args.add("-loop");
		args.add("1");

		args.add("-i");
		args.add(gifPath);

		for (StickerData sticker : stickers)
		{
			// Stickers of type 5 get the gif demuxer's -ignore_loop 0, so an animated file repeats
			// as its own loop setting says; the rest are repeated as stills with -loop 1 and never
			// end, which is why each overlay below uses shortest=1.
			if (sticker.getType() == 5)
			{
				args.add("-ignore_loop");
				args.add("0");
			}
			else
			{
				args.add("-loop");
				args.add("1");
			}

			args.add("-i");
			args.add(sticker.getURL());

		}

		args.add("-filter_complex");

		StringBuffer s = new StringBuffer("");

		// scale is the factor that fits the source into 640x640, the same one the scale in the
		// first chain applies to the video, so sticker sizes and positions given in source pixels
		// land correctly on the smaller frame. A 1280x720 source gives min(0.5, 0.889) = 0.5.
		float scale = Math.min(640.0f / getCurrentMedia().getWidth(), 640.0f / getCurrentMedia().getHeight());


		// Retiming comes first, then fps=15 resamples the retimed stream and scale fits it inside
		// 640x640; for flag 1, reverse and fifo follow.
		s.append("[0:v]  setpts=(1/" + speedLabels[speedPos] + ")*PTS, fps=15, scale=iw*min(640/iw\\,640/ih):ih*min(640/iw\\,640/ih) " + ((flag == 1) ? ",reverse,fifo" : "") + " " + " [out]");

		if (BillingActivity.isFreeUser(context))
		{
			// The watermark is a quarter of the source width for landscape sources and a third
			// otherwise, multiplied by scale: 1280x720 gives 1280 / 4 = 320, times 0.5 = 160 px
			// wide, with -1 keeping its aspect. The integer division happens before the float
			// multiply.
			if (getCurrentMedia().getWidth() > getCurrentMedia().getHeight())
				s.append("; [1:v]  scale=" + (int) (getCurrentMedia().getWidth() / 4 * scale) + ":-1 [logo];");
			else
				s.append("; [1:v]   scale=" + (int) (getCurrentMedia().getWidth() / 3 * scale) + ":-1 [logo];");

			// The watermark sits 4 px in from the bottom-right corner; shortest=1 ends the output
			// with the video instead of following the endlessly looped watermark.
			s.append("[out][logo]  overlay=shortest=1:x=(main_w-overlay_w-4):y=(main_h-overlay_h-4)  [out]");
		}

		// i is each sticker's input index, after the video at 0 and gifPath at 1, and also names
		// its intermediate label s2, s3 and so on.
		int i = 2;

		for (StickerData sticker : stickers)
		{
			s.append(";");
			// Each sticker is scaled to its size times scale, then rotated by its degrees
			// converted to radians; rotw and roth enlarge the output box to hold the rotated image
			// and fill it with transparent black, so corners are not cut off.
			s.append("[" + String.valueOf(i) + ":v] " + "scale = " + (int) (sticker.getWidth() * scale) + ":" + (int) (sticker.getHeight() * scale) + ", rotate=" + sticker.getRotation() + "*PI/180:c=black@0:oh='roth(" + sticker.getRotation() + "*PI/180)':ow='rotw(" + sticker.getRotation() + "*PI/180)':bilinear=1 [s" + String.valueOf(i) + "];");
			// x and y are the sticker's scaled centre: half the overlay's own width and height is
			// subtracted, so a centre of (100, 50) with a 40x20 rotated box puts its top-left at
			// (80, 40).
			s.append("[out][s" + String.valueOf(i) + "] overlay=shortest=1:x=" + (int) (sticker.getX() * scale) + "-(overlay_w/2):y=" + (int) (sticker.getY() * scale) + "-(overlay_h/2) " + "[out]");

			i++;

		}

		args.add(s.toString());

		args.add("-map");
		args.add("[out]");

		args.add("-strict");
		args.add("-2");

		args.add("-an");

		args.add(outputPath);

		String[] temp = new String[args.size()];

		args.toArray(temp);

		// Flags 0 and 1 finish in one job that gets the caller's callback; a flag other than 0, 1
		// or 2 builds the command but runs nothing.
		if (flag == 1 || flag == 0)
		{
			runFfmpeg(context, temp, p, resultCallback, true, progressOffset);

		}
		else if (flag == 2)
		{
			// For flag 2 the forward render runs first with no callback and the thread waits for
			// it; only then is the boomerang job below started with the caller's callback.
			p.setSecondaryProgress(0);

			p.setSecondaryMax(p.getMax());

			runFfmpegWithFlag(context, temp, p, null, true, progressOffset, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}



			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}

			p.setProgress(p.getProgress() + 100);

			// renderedPath keeps the finished forward render before the array literal below
			// assigns a fresh GIF output path to outputPath, which the boomerang job writes to.
			String renderedPath = outputPath;

			addTempFile(renderedPath);

			// The boomerang concatenates the render with its reverse, so a 3 s render yields a 6 s
			// output.
			String[] boomerangArgs = new String[]{"-y", "-i", renderedPath, "-filter_complex", "[0:v]reverse,fifo[out1];[0:v][out1]concat=n=2:v=1:a=0[out]", "-strict", "-2", "-map", "[out]", (outputPath = getGifOutputPath(context))};

			runFfmpeg(context, boomerangArgs, p, resultCallback, false, progressOffset);

		}
	}

	/**
	 * Combines currentPath's video, fitted over its own blurred copy, with a still image and
	 * encodes the result at the video screen size with the clip's audio. Input 0 is the looped
	 * image and input 1 the video, so [1:v] and 1:a refer to the clip.
	 */
	public static void blendWithPhoto(Context context, ProgressDialog2 p, ResultCallback resultCallback, String imagePath, int flag, int progressOffset)
	{

		// The output is limited to the clip's duration less 500 ms, which also stops the endless
		// looped image: a 10000 ms clip gives 9500 ms.
		long duration = getCurrentMedia().getDuration(false) - 500;

		outputPath = createTempPath(context);

		String effect = "";

		switch (flag)
		{

			// Flag 0 blends with a weight that moves with time: m = mod(T, 8), f = m below 3 and 7
			// - m from 3 on, video weight 0.6 + f / 10. At T = 0 this is 0.6 video and 0.4 image,
			// at T = 2 it is 0.8 and 0.2, at T = 3 it is 1.0 and 0.0, and at T = 6 it is 0.7 and
			// 0.3.
			case 0:
				effect = "[out][mask] blend=all_expr='A*(0.6+if(gte(mod(T,8),3),(7-mod(T,8)),mod(T,8))/10)+B*(0.4-if(gte(mod(T,8),3),(7-mod(T,8)),mod(T,8))/10)' [out]";
				break;
			// Flag 1 mixes fixed weights of 70 per cent video and 30 per cent image; flag 2 puts
			// the image on top with a plain overlay, so the video shows only where the image is
			// transparent.
			case 1:
				effect = "[out][mask] blend=all_expr='A*0.7+B*0.3' [out]";
				break;
			case 2:
				effect = "[out][mask] overlay [out]";
				break;
		}

		String w = PreferenceActivity.getVideoScreenWidth(context);
		String h = PreferenceActivity.getVideoScreenHeight(context);

		// Both blend inputs are scaled to w x h with setsar=1:1, because blend needs frames of
		// equal size; the image becomes [mask] and the fitted-over-blur video becomes [out], which
		// effect then combines.
		String filterComplex = ("[1:v]  scale=" + w + "x" + h + ",setsar=1:1,setdar=1:1,  boxblur=45  , setpts=PTS-STARTPTS[videoblur];[1:v]  scale=trunc(iw*min(" + w + "/iw\\," + h + "/ih)/2)*2:trunc(ih*min(" + w + "/iw\\," + h + "/ih)/2)*2, pad=" + w + ":" + h + ":(" + w + "-iw*min(" + w + "/iw\\," + h + "/ih))/2:(" + h + "-ih*min(" + w + "/iw\\," + h + "/ih))/2:0x00000000  ,setsar=1:1,setdar=1:1, setpts=PTS-STARTPTS[video];[0:v] scale=" + w + "x" + h + " ,setsar=1:1,setdar=1:1 [mask];[videoblur][video] overlay [out];" + effect);

		// -loop 1 applies only to the image input it precedes. -ac 2 makes the output audio
		// stereo, and -map 1:a means the clip must have an audio stream.
		String[] args = new String[]{"-y", "-loop", "1", "-i", imagePath, "-i", currentPath, "-strict", "-2",  "-preset",PreferenceActivity.getVideoQuality(context), "-filter_complex", filterComplex, "-t", formatTime(duration), "-s", w + "x" + h, "-ac", "2", "-pix_fmt", "yuv420p", "-map", "[out]", "-map","1:a",  outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);

	}

	/**
	 * Turns an image sequence into a video that shows each image for duration seconds, over either
	 * silence or the given audio repeated to cover the slideshow. -t fixes the output at duration
	 * times imageCount seconds, so the endless anullsrc or any extra song repeats are cut off.
	 */
	public static void slideshowWithAudio(Context context, ProgressDialog2 p, ResultCallback resultCallback, int duration, int imageCount, String imagePath, String audio, int progressOffset) throws IOException
	{

		outputPath = createTempPath(context);

		String w = PreferenceActivity.getVideoScreenWidth(context);
		String h = PreferenceActivity.getVideoScreenHeight(context);

		List<String> args = new ArrayList<String>();

		args.add("-thread_queue_size");
		args.add("512");

		// Input 0 is always the audio source: endless silence from anullsrc when no audio is
		// given, otherwise the concat list built below.
		if (audio == null)
		{
			args.add("-f");
			args.add("lavfi");
			args.add("-i");
			args.add("anullsrc");
		}
		else
		{

			// The concat list is written to a fixed name in the download directory, so each call
			// overwrites the previous list.
			String txt = StorageUtils.getDownloadDir(context) + "/" + "concat.txt";

			String s = "file '" + audio + "'";

			int songDuration = 0;

			Uri uri = Uri.parse(audio);

			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(context, uri);
			// METADATA_KEY_DURATION is in milliseconds; dividing by 1000 gives whole seconds, and
			// the clamp to 1 below keeps a sub-second song from causing a division by zero.
			songDuration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

			if (songDuration < 1)
				songDuration = 1;

			metaRetriever.release();

			// The loop below runs from 0 to loop inclusive and writes loop + 1 lines. With
			// duration 3, imageCount 10 and a 7 s song: 30 / 7 = 4, plus 2 gives 6, so 7 lines and
			// 49 s of audio for a 30 s slideshow.
			int loop = (((duration * imageCount) / songDuration) + 1) + 1;

			// Exceptions while writing are caught and ignored, and the job below starts either
			// way.
			try (BufferedWriter output = new BufferedWriter(new FileWriter(txt)))

			{

				for (int i = 0; i <= loop; i++)
				{
					output.write(s, 0, s.length());
					output.newLine();
				}

				output.flush();
				output.close();
			}
			catch (Exception e)
			{

			}

			// -safe 0 lets the concat demuxer accept the absolute path written into each file
			// line.
			args.add("-f");
			args.add("concat");
			args.add("-safe");
			args.add("0");
			args.add("-i");
			args.add(txt);
		}

		args.add("-framerate");
		// -framerate 1/duration makes each image last duration seconds: with 3 the input runs at
		// one frame every 3 s. A duration of 1 or less falls back to one image per second, and fps
		// in the graph then duplicates frames up to the preferred output rate.
		args.add(duration > 1 ? "1/" + duration : "1");
		args.add("-i");
		args.add(imagePath);
		args.add("-filter_complex");
		// Input 0 is the audio and input 1 the images in both branches, so [1:v] and 0:a stay
		// valid whether or not a song was chosen.
		args.add("[1:v] scale=" + w + ":" + h + ", fps=" + PreferenceActivity.getVideoFps(context) + "  [out]");
		args.add("-map");
		args.add("[out]");
		args.add("-map");
		args.add("0:a");
		args.add("-c:v");
		args.add("libx264");
		args.add("-pix_fmt");
		args.add("yuv420p");
		args.add("-c:a");
		args.add("aac");
		args.add("-strict");
		args.add("-2");
		args.add("-t");
		args.add(String.valueOf(duration * imageCount));
		args.add(outputPath);

		String[] temp = new String[args.size()];

		args.toArray(temp);

		runFfmpeg(context, temp, p, resultCallback, true, progressOffset);

	}

	/**
	 * crop keeps a w by h window whose top-left corner is at x, y in the source, so the values
	 * must fit inside the GIF's frame.
	 */
	public static void cropGif(Context context, int w, int h, int x, int y, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, String gifPath)
	{
		outputPath = getGifOutputPath(context);

		String[] args = new String[]{"-f", "gif", "-i", gifPath, "-vf", "crop=" + w + ":" + h + ":" + x + ":" + y, "-strict", "-2",  "-preset",PreferenceActivity.getGifQuality(context), "-pix_fmt", "yuv420p", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);
	}

	/**
	 * Same crop as cropGif, applied to currentPath into a temp file, with -map 0:a carrying the
	 * source audio, so the clip must have an audio stream.
	 */
	public static void cropVideo(Context context, int w, int h, int x, int y, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset)
	{
		outputPath = createTempPath(context);

		String[] args = new String[]{"-y", "-i", currentPath, "-strict", "-2", "-filter_complex", "[0:v]crop=" + w + ":" + h + ":" + x + ":" + y + "[out]", "-preset",PreferenceActivity.getVideoQuality(context), "-pix_fmt", "yuv420p", "-map", "[out]", "-map","0:a", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);
	}

	/**
	 * Renders a GIF with the image at imagePath in the bottom-right corner and stickers burned in,
	 * optionally reversed or boomeranged, and optionally laid over a cut of the given audio.
	 * Inputs are the GIF at 0, endless silence at 1, the looped image at 2 and stickers from 3.
	 * Each job waits on ProcessState.busy before the next reads its file, and only the last job
	 * gets the caller's callback.
	 */
	public static void composeStickersWithAudio(Context context, ProgressDialog2 p, ResultCallback resultCallback, String gifPath, String imagePath, int progressOffset, String audioPath, int startTime, int duration, List<StickerData> stickers, int w, int h, int flag, int speedPos) throws IOException
	{

		// photoVideoPath receives the silent render when audio is added. In every branch the last
		// job writes to outputPath, and in the no-audio boomerang branch the first render does too
		// before outputPath is replaced.
		String photoVideoPath = createTempPath(context);
		outputPath = createTempPath(context);

		String audioCutPath = getM4aOutputPath(context);

		// The audio cut file is registered for cleanup even when no audio is used.
		addTempFile(audioCutPath);

		boolean hasAudio = true;

		if (audioPath == null || audioPath.trim().length() <= 0)
			hasAudio = false;

		// This is built every time but only run when hasAudio is set. It cuts the chosen audio
		// segment into audioCutPath without video.
		String[] args = new String[]{"-ss", formatSeconds(startTime), "-i", audioPath, "-t", formatSeconds(duration), "-vn", "-strict", "-2", "-preset", "ultrafast", audioCutPath};

		if (hasAudio)
		{
			p.setSecondaryProgress(0);
			p.setSecondaryMax(duration * 10);

			runFfmpegWithFlag(context, args, p, null, true, 0, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}

			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}

			p.setSecondaryProgress(100);
			p.setSecondaryMax(100);

			// The primary bar advances by 100 for each finished job, here and in the branches
			// below.
			p.setProgress(p.getProgress() + 100);
		}

		StringBuffer s = new StringBuffer("");


		// Retimes with the speed label, rounds each side down to even for yuv420p and, for flag 1,
		// reverses.
		s.append("[0:v] setpts=(1/" + speedLabels[speedPos] + ")*PTS, scale=trunc(iw/2)*2:trunc(ih/2)*2 " + ((flag == 1) ? ",reverse,fifo" : "") + " [out];");

		if (BillingActivity.isFreeUser(context))
		{
			// Both orientations scale the image to w / 3 wide, so w = 720 gives a 240 px logo; -1
			// keeps its aspect.
			if (w > h)
				s.append(" [2:v]  scale=" + w / 3 + ":-1 [logo];");
			else
				s.append("[2:v]  scale=" + w / 3 + ":-1 [logo];");

			s.append("[out][logo]  overlay=shortest=1:x=(main_w-overlay_w-4):y=(main_h-overlay_h-4)  [out]");
		}
		else
		{
			// Paid users still get input 2 overlaid, unscaled, 10 px in from the bottom-right
			// corner instead of 4.
			s.append("[out][2:v]  overlay=shortest=1:x=(main_w-overlay_w-10):y=(main_h-overlay_h-10)  [out]");
		}

		// Sticker inputs start at 3, after the GIF, the silent source and the image. Unlike
		// overlayStickers, sizes and positions are used unscaled, in the GIF's own pixels.
		int i = 3;

		for (StickerData sticker : stickers)
		{
			s.append(";");
			s.append("[" + String.valueOf(i) + ":v] " + "scale = " + sticker.getWidth() + ":" + sticker.getHeight() + ", rotate=" + sticker.getRotation() + "*PI/180:c=black@0:oh='roth(" + sticker.getRotation() + "*PI/180)':ow='rotw(" + sticker.getRotation() + "*PI/180)':bilinear=1 [s" + String.valueOf(i) + "];");
			s.append("[out][s" + String.valueOf(i) + "] overlay=shortest=1:x=" + sticker.getX() + "-(overlay_w/2):y=" + sticker.getY() + "-(overlay_h/2) " + "[out]");

			i++;

		}

		List<String> args2 = new ArrayList<>();

		args2.add("-f");
		args2.add("gif");
		args2.add("-i");
		args2.add(gifPath);
		args2.add("-f");
		args2.add("lavfi");
		args2.add("-i");
		// anullsrc gives the render a silent audio track; because it never ends, -shortest stops
		// the output when the video ends.
		args2.add("anullsrc");
		args2.add("-loop");
		args2.add("1");
		args2.add("-i");
		args2.add(imagePath);

		for (StickerData sticker : stickers)
		{
			if (sticker.getType() == 5)
			{
				args2.add("-ignore_loop");
				args2.add("0");
			}
			else
			{
				args2.add("-loop");
				args2.add("1");
			}

			args2.add("-i");
			args2.add(sticker.getURL());
		}

		args2.add("-filter_complex");

		args2.add(s.toString());

		args2.add("-strict");
		args2.add("-2");

		args2.add("-map");
		args2.add("[out]");

		args2.add("-map");
		args2.add("1:a");

		args2.add("-shortest");

		args2.add("-preset");
		args2.add("superfast");


		// With audio the render is an intermediate that is later looped under the audio cut;
		// without audio it is either the result or the boomerang step's input.
		args2.add(hasAudio ? photoVideoPath : outputPath);

		String[] temp = new String[args2.size()];

		args2.toArray(temp);

		// The four branches cover hasAudio crossed with flag; a flag other than 0, 1 or 2 starts
		// nothing after the optional audio cut.
		if (!hasAudio && (flag == 1 || flag == 0))
		{

			runFfmpeg(context, temp, p, resultCallback, true, progressOffset);

		}
		else if (!hasAudio && flag == 2)
		{

			p.setSecondaryProgress(0);
			p.setSecondaryMax(1000);

			runFfmpegWithFlag(context, temp, p, null, true, 0, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}


			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}

			p.setSecondaryProgress(100);
			p.setSecondaryMax(100);

			p.setProgress(p.getProgress() + 100);

			// The forward render at outputPath becomes the boomerang input and is registered for
			// cleanup; the array literal then gives outputPath a new temp path for the final file.
			String input = outputPath;

			addTempFile(input);

			String[] args3 = new String[]{"-i", input, "-filter_complex", "[0:v]reverse,fifo[out1];[0:v][out1]concat=n=2:v=1:a=0[out]", "-strict", "-2", "-map", "[out]", (outputPath = createTempPath(context))};

			runFfmpeg(context, args3, p, resultCallback, false, progressOffset);


		}
		else if (hasAudio && (flag == 1 || flag == 0))
		{

			p.setSecondaryProgress(0);
			p.setSecondaryMax(1000);

			runFfmpegWithFlag(context, temp, p, null, true, 0, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}


			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}

			p.setProgress(p.getProgress()+100);

			p.setSecondaryProgress(100);
			p.setSecondaryMax(100);

			String txt = StorageUtils.getDownloadDir(context) + "/" + "concat.txt";

			addTempFile(txt);

			// The concat list repeats the silent render so its video covers the audio cut;
			// -shortest then ends the output at the shorter stream.
			String concatLine = "file '" + photoVideoPath + "'";

			int clipDuration = 0;

			Uri uri = Uri.parse(photoVideoPath);

			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(context, uri);
			// The metadata duration becomes whole seconds after dividing milliseconds by 1000 and
			// is clamped to 1, so the division below stays defined.
			clipDuration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

			if (clipDuration < 1)
				clipDuration = 1;

			metaRetriever.release();

			// The rendered clip is repeated in the concat list until it covers duration. With
			// duration 20 and a 6 s clip, 20 / 6 + 2 = 5, so 6 lines are written, and -shortest
			// trims to the audio.
			int loop = (((duration) / clipDuration) + 1) + 1;

			try (BufferedWriter output = new BufferedWriter(new FileWriter(txt)))

			{

				for (int j = 0; j <= loop; j++)
				{
					output.write(concatLine, 0, concatLine.length());
					output.newLine();
				}

				output.flush();
				output.close();
			}
			catch (Exception e)
			{

			}

			List<String> args4 = new ArrayList<>();

			args4.add("-thread_queue_size");
			args4.add("512");

			args4.add("-f");
			args4.add("concat");
			args4.add("-safe");
			args4.add("0");
			args4.add("-i");
			args4.add(txt);

			args4.add("-i");
			args4.add(audioCutPath);
			// Only the looped video from input 0 and the cut audio from input 1 are mapped, so the
			// render's silent track is left out.
			args4.add("-map");
			args4.add("0:v");
			args4.add("-map");
			args4.add("1:a");
			args4.add("-shortest");
			args4.add("-preset");
			args4.add("superfast");
			args4.add(outputPath);

			String[] temp2 = new String[args4.size()];

			args4.toArray(temp2);

			runFfmpeg(context, temp2, p, resultCallback, true, progressOffset);

		}
		else if (hasAudio && flag == 2)
		{

			p.setSecondaryProgress(0);
			p.setSecondaryMax(1000);

			runFfmpegWithFlag(context, temp, p, null, true, 0, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}


			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}

			p.setSecondaryProgress(100);
			p.setSecondaryMax(100);

			p.setProgress(p.getProgress() + 100);

			// This branch loops the forward-plus-reverse clip instead of the plain render, so the
			// concat list and its duration below are based on boomerangPath.
			String input = photoVideoPath;

			addTempFile(input);

			String boomerangPath = createTempPath(context);

			addTempFile(boomerangPath);

			String[] args3 = new String[]{"-i", input, "-filter_complex", "[0:v]reverse,fifo[out1];[0:v][out1]concat=n=2:v=1:a=0[out]", "-strict", "-2", "-map", "[out]", boomerangPath};

			p.setSecondaryProgress(0);
			p.setSecondaryMax(1000);

			runFfmpegWithFlag(context, args3, p, null, true, 0, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}


			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}

			p.setProgress(p.getProgress() + 100);

			p.setSecondaryProgress(100);
			p.setSecondaryMax(100);

			String txt = StorageUtils.getDownloadDir(context) + "/" + "concat.txt";

			addTempFile(txt);

			String concatLine = "file '" + boomerangPath + "'";

			int clipDuration = 0;

			Uri uri = Uri.parse(boomerangPath);

			MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
			metaRetriever.setDataSource(context, uri);
			clipDuration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

			if (clipDuration < 1)
				clipDuration = 1;

			metaRetriever.release();

			// With duration 10 and a clipDuration of 4, 10 / 4 = 2, plus 2 gives 4, and the loop
			// from 0 to 4 writes 5 lines.
			int loop = (((duration) / clipDuration) + 1) + 1;

			try (BufferedWriter output = new BufferedWriter(new FileWriter(txt)))

			{

				for (int j = 0; j <= loop; j++)
				{
					output.write(concatLine, 0, concatLine.length());
					output.newLine();
				}

				output.flush();
				output.close();
			}
			catch (Exception e)
			{

			}

			List<String> args4 = new ArrayList<>();

			args4.add("-thread_queue_size");
			args4.add("512");

			args4.add("-f");
			args4.add("concat");
			args4.add("-safe");
			args4.add("0");
			args4.add("-i");
			args4.add(txt);

			args4.add("-i");
			args4.add(audioCutPath);
			args4.add("-map");
			args4.add("0:v");
			args4.add("-map");
			args4.add("1:a");
			args4.add("-shortest");
			args4.add("-preset");
			args4.add("superfast");
			args4.add(outputPath);

			String[] temp2 = new String[args4.size()];

			args4.toArray(temp2);

			runFfmpeg(context, temp2, p, resultCallback, true, progressOffset);

		}
	}

	/**
	 * -vsync 0 passes each decoded frame through with its own timestamp, so frames are neither
	 * duplicated nor dropped; %03d numbers them output001.png, output002.png and so on. This
	 * method leaves outputPath unchanged.
	 */
	public static void extractFrames(Context context, String input, String output, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset)
	{
		// Writes every frame of the input as a numbered PNG into the output directory

		String[] args = new String[]{"-i", input, "-vsync", "0", output + "/output%03d.png"};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);
	}

	/**
	 * Plays all clips from inputPaths one after another in a 480x480 window at 80,80 on a 640x640
	 * output, over the looped image at input 0. Each clip is fitted over its blurred copy; before
	 * clip i starts, a one-second 80x80 thumbnail of it slides from its grid position to the
	 * centre of the output.
	 */
	public static void collageVideo(Context context, ProgressDialog2 p, ResultCallback resultCallback, String imagePath, int progressOffset)
	{
		outputPath = createTempPath(context);

		List<String> args = new ArrayList<>();
		args.add("-y");

		args.add("-loop");
		args.add("1");
		args.add("-i");
		args.add(imagePath);

		for (int i = 0; i < getMediaCount(); i++)
		{
			args.add("-i");
			args.add(inputPaths.get(i));
		}

		args.add("-strict");
		args.add("-2");

		args.add("-preset");
		args.add("superfast");

		args.add("-filter_complex");

		String s = "";

		for (int i = 0; i < getMediaCount(); i++)
		{
			// Clip 0 gets no sliding thumbnail. For the others, trim keeps one second and setpts
			// shifts it to start at (getTotalDuration(i) - 1000) / 1000 seconds, whole seconds by
			// integer division: 5500 gives 4.
			if (i != 0)
				s += "[" + (i + 1) + ":v] " + "trim=duration=1 , scale=80:80 " + ",setsar=1:1,setdar=1:1,     setpts=PTS+" + (getTotalDuration(i) - 1000) / 1000 + "/TB" + "[moving" + i + "];";

			// Clip i is input i + 1 because the background image is input 0; both copies are reset
			// to start at zero so concat gets segments that begin at their own start.
			s += "[" + (i + 1) + ":v] scale=480:480 " + ",setsar=1:1,setdar=1:1,    boxblur=45,  setpts=PTS-STARTPTS [blur" + i + "];";
			s += "[" + (i + 1) + ":v]  scale=iw*min(480/iw\\,480/ih):ih*min(480/iw\\,480/ih) , pad=480:480:(480-iw*min(480/iw\\,480/ih))/2:(480-ih*min(480/iw\\,480/ih))/2:0x00000000  ,setsar=1:1,setdar=1:1, setpts=PTS-STARTPTS [main" + i + "];";
		}

		for (int i = 0; i < getMediaCount(); i++)
		{
			s += "[blur" + i + "][main" + i + "] overlay [v" + i + "];";
		}

		int k = 0;

		// k++ yields the old value before the second (k) is read, so each pass pairs [v k] with
		// the audio of input k + 1: the first pass writes [v0][1:a].
		while (k < getMediaCount())
			s += "[v" + (k++) + "][" + (k) + ":a]";

		s += "concat=n=" + getMediaCount() + ":v=1:a=1[tmp][a];";

		// 80 + 480 + 80 = 640, so the concatenated clips sit centred on the 640x640 output.
		s += "[0:v][tmp] overlay=x=80:y=80  [out]";

		for (int i = 0; i < getMediaCount(); i++)
		{
			BitmapUtils.GridPosition position = null;

			// BitmapUtils.getPositions() is indexed only below 28; position stays null otherwise
			// and is read only in the i < 28 branch.
			if (i < 28)
			{
				position = BitmapUtils.getPositions()[i];
			}


			long second = getTotalDuration(i) / 1000 - 1;

			if (i != 0)
			{
				// The thumbnail moves linearly for one second: x = offsetX + (280 - offsetX) * (t
				// - second), at its grid position when t = second and at 280 when t = second + 1;
				// 280 plus half of 80 is 320, the output's centre. NAN before that and enable
				// outside the interval hide it. Clips from 28 on drop straight down at x = 280
				// from y = 0.
				if (i < 28)
					s += ";[out][moving" + i + "] overlay=x='if(gte(t," + second + "), " + position.getOffsetX() + "+ (280-" + position.getOffsetX() + ")*(t-" + second + "), NAN)':y='if(gte(t," + second + "), " + position.getOffsetY() + "+ (280-" + position.getOffsetY() + ")*(t-" + second + "), NAN)':enable='between(t," + second + "," + (second + 1) + ")'  [out]";
				else
					s += ";[out][moving" + i + "] overlay=x='if(gte(t," + second + "), 280, NAN)':y='if(gte(t," + second + "),  (280)*(t-" + second + "), NAN)':enable='between(t," + second + "," + (second + 1) + ")'  [out]";
			}
		}

		args.add(s);

		args.add("-t");
		// The output stops 500 ms before getTotalDuration(getMediaCount()), which also bounds the
		// endless looped background.
		args.add(formatTime(getTotalDuration(getMediaCount()) - 500));

		args.add("-s");

		args.add("640x640");

		args.add("-ac");
		args.add("2");
		args.add("-c:v");
		args.add("libx264");
		args.add("-pix_fmt");
		args.add("yuv420p");
		args.add("-b:v");
		args.add("1700k");

		args.add("-map");
		args.add("[out]");


		args.add("-map");
		args.add("[a]");

		args.add(outputPath);

		String[] temp = new String[args.size()];
		args.toArray(temp);

		runFfmpeg(context, temp, p, resultCallback, true, progressOffset);
	}

	/**
	 * Needs at least four entries in inputPaths and uses exactly the first four; the background at
	 * input 0 is looped, so -t with getTotalDuration(4) ends the output.
	 */
	public static void mosaicVideo(Context context, ProgressDialog2 p, ResultCallback resultCallback, String imagePath, int progressOffset)
	{
		outputPath = createTempPath(context);

		List<String> args = new ArrayList<>();
		args.add("-y");

		args.add("-loop");
		args.add("1");
		args.add("-i");
		args.add(imagePath);

		for (int i = 0; i < 4; i++)
		{
			args.add("-i");
			args.add(inputPaths.get(i));
		}

		args.add("-strict");
		args.add("-2");

		args.add("-preset");
		args.add("superfast");

		args.add("-filter_complex");

		// The four clips play one after the other, each in its quadrant of the 640x640 background
		// (input 0), fitted to 320x320 over a blurred copy. Before and after its turn a quadrant
		// shows that clip's thumbnail from the background.
		String s = "[0:v] scale=640:640 ,setsar=1:1 [out];";

		for (int i = 0; i < 4; i++)
		{
			// Dividing by 1000.0 keeps fractions, so 2500 delays the clip by 2.5 s, unlike the
			// whole seconds in collageVideo.
			s += "[" + (i + 1) + ":v] scale=320:320 ,setsar=1:1,    boxblur=45,  setpts=PTS-STARTPTS+" + getTotalDuration(i) / 1000.0 + "/TB [blur" + i + "];";
			s += "[" + (i + 1) + ":v]  scale=iw*min(320/iw\\,320/ih):ih*min(320/iw\\,320/ih) , pad=320:320:(320-iw*min(320/iw\\,320/ih))/2:(320-ih*min(320/iw\\,320/ih))/2:0x00000000  ,setsar=1:1, setpts=PTS-STARTPTS+" + getTotalDuration(i) / 1000.0 + "/TB [main" + i + "];";
			s += "[blur" + i + "][main" + i + "] overlay [v" + i + "];";
			// The quadrant comes from i: x = (i % 2) * 320 and y = (i / 2) * 320, so clips 0 to 3
			// go to (0,0), (320,0), (0,320) and (320,320). eof_action=pass lets the background
			// through once a clip ends instead of holding its last frame.
			s += "[out][v" + i + "] overlay=x=" + (i % 2) * 320 + ":y=" + (i / 2) * 320 + ":eof_action=pass [out];";
		}

		// Clip i sits at input i+1, so the sound is the four clips' audio in turn.
		s += "[1:a][2:a][3:a][4:a]concat=n=4:v=0:a=1[a]";

		args.add(s);

		args.add("-t");
		args.add(formatTime(getTotalDuration(4)));

		args.add("-ac");
		args.add("2");
		args.add("-c:v");
		args.add("libx264");
		args.add("-pix_fmt");
		args.add("yuv420p");
		args.add("-b:v");
		args.add("1700k");

		args.add("-map");
		args.add("[out]");

		args.add("-map");
		args.add("[a]");

		args.add(outputPath);

		String[] temp = new String[args.size()];
		args.toArray(temp);

		runFfmpeg(context, temp, p, resultCallback, true, progressOffset);
	}

	/**
	 * Normalizes each GIF path in getLabels() to the GIF screen size over a blurred background,
	 * one job each, then concatenates the normalized files and finally re-encodes the result at
	 * the preferred GIF frame rate into the GIF output path. Only the final job gets the caller's
	 * callback.
	 */
	public static void mergeGifs(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, String path)
	{

		clearAll();

		String w = PreferenceActivity.getGifScreenWidth(context);
		String h = PreferenceActivity.getGifScreenHeight(context);

		for (int i = 0; i < getLabels().size(); i++)
		{

			outputPath = createTempPath(context);

			// The first chain below has no input label, so ffmpeg connects it to the first unused
			// video input, here the GIF at input 0.
			StringBuffer s = new StringBuffer("");

			// setsar=1:1: the stretched background would carry each GIF's own aspect into the
			// segment, and concat refuses segments whose aspects differ.
			s.append("scale=" + w + ":" + h + ",    boxblur=45 ,setsar=1:1, setpts=PTS-STARTPTS[vblur0];");
			// trunc(... / 2) * 2 rounds the fitted size down to even, as yuv420p needs: a fitted
			// width of 333 becomes 332.
			s.append("[0:v] scale = trunc(iw * min(" + w + "/iw\\, " + h + "/ih)/2)*2: trunc(ih * min(" + w + "/iw\\, " + h + "/ih)/2)*2, pad=" + w + ":" + h + ":(" + w + "-iw*min(" + w + "/iw\\," + h + "/ih))/2:(" + h + "-ih*min(" + w + "/iw\\," + h + "/ih))/2:0x00000000 , setpts=PTS-STARTPTS [v];");
			s.append("[vblur0][v]  overlay[out]");

			String[] args = new String[]{"-f", "gif", "-i", getLabels().get(i), "-filter_complex", s.toString(), "-strict", "-2", "-pix_fmt", "yuv420p", "-map", "[out]",  "-shortest", "-preset",PreferenceActivity.getGifQuality(context), outputPath};

			p.setSecondaryProgress(0);
			p.setSecondaryMax(10000);

			runFfmpegWithFlag(context, args, p, null, true, progressOffset, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}

			// Each normalized file is recorded both as a concat input and as a temp file for
			// cleanup.
			addInputPath(outputPath);
			addTempFile(outputPath);

			p.setProgress(p.getProgress() + 100);
		}

		outputPath = createTempPath(context);


		List<String> args = new ArrayList<>();

		args.add("-y");

		for (int i = 0; i < getMediaCount(); i++)
		{
			args.add("-i");
			args.add(inputPaths.get(i));
		}

		args.add("-strict");
		args.add("-2");

		args.add("-preset");
		args.add(PreferenceActivity.getGifQuality(context));

		args.add("-filter_complex");

		String s = "";

		for (int i = 0; i < getMediaCount(); i++)
		{
			s += ("[" + i + ":v]");
		}

		// The labels run [0:v][1:v] and so on with n equal to their count; the segments share one
		// size because the loop above normalized each of them.
		args.add(s + "concat=n=" + getMediaCount() + ":v=1:a=0[v]");

		args.add("-map");
		args.add("[v]");

		args.add(outputPath);

		String[] temp = new String[args.size()];
		args.toArray(temp);

		p.setSecondaryProgress(0);
		p.setSecondaryMax(10000);

		runFfmpegWithFlag(context, temp, p, null, true, progressOffset, true);

		while (ProcessState.busy)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}
		}
		addTempFile(outputPath);

		p.setProgress(p.getProgress() + 100);

		String input = outputPath;

		outputPath = getGifOutputPath(context);

		// -r with getGifFps sets the output frame rate; this final job gets the caller's callback
		// and is not waited on.
		String[] finalArgs = new String[]{"-i", input, "-strict", "-2", "-pix_fmt", "yuv420p", "-r", PreferenceActivity.getGifFps(context), outputPath};

		p.setSecondaryProgress(0);
		p.setSecondaryMax(10000);

		runFfmpegWithFlag(context, finalArgs, p, resultCallback, true, progressOffset, true);
	}

	/**
	 * Joins all clips in inputPaths with their audio. If every clip has clip 0's width, height and
	 * rotation and those sides are even, a plain concat is used; otherwise each clip is fitted
	 * over its blurred copy at the video screen size so concat receives frames of one size.
	 */
	public static void concatClips(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset)
	{
		outputPath = createTempPath(context);

		String w = PreferenceActivity.getVideoScreenWidth(context);
		String h = PreferenceActivity.getVideoScreenHeight(context);

		List<String> args = new ArrayList<>();
		args.add("-y");


		// The first clip's size and rotation are the reference every clip is compared with.
		int width = getMedia(0).getWidth();
		int height = getMedia(0).getHeight();
		int rotation = getMedia(0).getRotation();

		boolean sameSize = true;

		for (int i = 0; i < getMediaCount(); i++)
		{
			args.add("-i");
			args.add(inputPaths.get(i));

			if (sameSize)
			{
				// The check starts at clip 0, which matches itself; once one clip differs,
				// sameSize stays false.
				if (width != getMedia(i).getWidth() || height != getMedia(i).getHeight() || rotation != getMedia(i).getRotation())
				{
					sameSize = false;
				}
			}
		}

		// Odd sides force the normalized path because yuv420p needs even dimensions: 1081x1920
		// takes it even when every clip matches.
		if (width % 2 == 1 || height % 2 == 1)
			sameSize = false;

		if (sameSize)
		{
			args.add("-strict");
			args.add("-2");

			args.add("-preset");
			args.add(PreferenceActivity.getVideoQuality(context));

			args.add("-filter_complex");

			String s = "";

			for (int i = 0; i < getMediaCount(); i++)
			{
				// concat with a=1 expects video and then audio for each segment, so every clip
				// needs an audio stream.
				s += ("[" + i + ":v]" + "[" + i + ":a]");
			}

			args.add(s + "concat=n=" + getMediaCount() + ":v=1:a=1[v][a]");
			args.add("-ac");
			args.add("2");
			args.add("-c:v");
			args.add("libx264");
			args.add("-pix_fmt");
			args.add("yuv420p");

			args.add("-map");
			args.add("[v]");

			args.add("-map");
			args.add("[a]");

			args.add(outputPath);

			String[] temp = new String[args.size()];
			args.toArray(temp);

			runFfmpeg(context, temp, p, resultCallback, true, progressOffset);
		}
		else
		{
			args.add("-strict");
			args.add("-2");

			args.add("-preset");
			args.add(PreferenceActivity.getVideoQuality(context));

			args.add("-filter_complex");

			String s = "";

			for (int i = 0; i < getMediaCount(); i++)
			{
				s += "[" + i + ":v]   scale=" + w + ":" + h + ",setsar=1:1,setdar=1:1,    boxblur=45 , setpts=PTS-STARTPTS[vblur" + i + "];";
				s += "[" + i + ":v]   scale=iw*min(" + w + "/iw\\," + h + "/ih):ih*min(" + w + "/iw\\," + h + "/ih), pad=" + w + ":" + h + ":(" + w + "-iw*min(" + w + "/iw\\," + h + "/ih))/2:(" + h + "-ih*min(" + w + "/iw\\," + h + "/ih))/2:0x00000000 ,setsar=1:1,setdar=1:1, setpts=PTS-STARTPTS  [v" + i + "];";
			}

			if (!sameSize)
			{
				for (int i = 0; i < getMediaCount(); i++)
				{
					// The overlay result reuses the label v i, replacing the fitted copy with the
					// composite that the concat line reads.
					s += "[vblur" + i + "][v" + i + "] overlay [v" + i + "];";
				}
			}

			for (int i = 0; i < getMediaCount(); i++)
			{
				s += "[v" + i + "]" + "[" + i + ":a]";
			}

			args.add(s + "concat=n=" + getMediaCount() + ":v=1:a=1[v][a]");
			args.add("-ac");
			args.add("2");

			if (!sameSize)
			{
				args.add("-s");
				args.add(w + "x" + h);
			}

			args.add("-c:v");
			args.add("libx264");
			args.add("-pix_fmt");
			args.add("yuv420p");

			args.add("-map");
			args.add("[v]");

			args.add("-map");
			args.add("[a]");

			args.add("-t");
			// Only this branch ends the output 500 ms before getTotalDuration(getMediaCount()).
			args.add(formatTime(getTotalDuration(getMediaCount()) - 500));

			args.add(outputPath);

			String[] temp = new String[args.size()];
			args.toArray(temp);

			runFfmpeg(context, temp, p, resultCallback, true, progressOffset);
		}
	}

	/**
	 * Re-encodes currentPath with -an so the result has no audio, and returns the temp path the
	 * job writes to.
	 */
	public static String stripAudio(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset)
	{
		outputPath = createTempPath(context);

		String[] args = new String[]{"-y", "-i", currentPath, "-strict", "-2", "-an", "-preset", PreferenceActivity.getVideoQuality(context), "-shortest", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);

		return outputPath;
	}

	/**
	 * Burns stickers into a GIF. The GIF is input 0 and sticker n is input n, each looped as a
	 * still with -loop 1 whatever its type, so shortest=1 on each overlay ties the output length
	 * to the GIF.
	 */
	public static void overlayGifStickers(Context context, ProgressDialog2 p, ResultCallback resultCallback, String gifPath, int progressOffset, List<StickerData> stickers)
	{
		outputPath = getGifOutputPath(context);

		List<String> args = new ArrayList<String>();

		args.add("-f");
		args.add("gif");
		args.add("-i");
		args.add(gifPath);

		for (StickerData sticker : stickers)
		{
			args.add("-loop");
			args.add("1");
			args.add("-i");
			args.add(sticker.getURL());
		}

		args.add("-filter_complex");

		int i = 1;

		StringBuffer s = new StringBuffer("");

		// The GIF's sides are rounded down to even before the overlays; sticker sizes and
		// positions are used in the GIF's own pixels.
		s.append("[0:v] scale = trunc(iw/2)*2:trunc(ih/2)*2 [out];");

		for (StickerData sticker : stickers)
		{
			s.append("[" + String.valueOf(i) + ":v] " + "scale = " + sticker.getWidth() + ":" + sticker.getHeight() + ", rotate=" + sticker.getRotation() + "*PI/180:c=black@0:oh='roth(" + sticker.getRotation() + "*PI/180)':ow='rotw(" + sticker.getRotation() + "*PI/180)':bilinear=1  [s" + String.valueOf(i) + "];");
			s.append("[out][s" + String.valueOf(i) + "] overlay=shortest=1:x=" + sticker.getX() + "-(overlay_w/2):y=" + sticker.getY() + "-(overlay_h/2) " + "[out]");

			// A separator follows every sticker but the last: with three stickers, after the first
			// and the second.
			if (i < stickers.size())
				s.append(";");

			i++;

		}

		args.add(s.toString());

		args.add("-strict");
		args.add("-2");

		args.add("-map");
		args.add("[out]");

		args.add("-shortest");

		args.add(outputPath);

		String[] temp = new String[args.size()];

		args.toArray(temp);

		runFfmpeg(context, temp, p, resultCallback, true, progressOffset);
	}

	/**
	 * Same sticker graph as overlayGifStickers, but on the video at videoPath with its audio
	 * mapped through, and with type 5 stickers given -ignore_loop 0 as in overlayStickers.
	 */
	public static void overlayStickersWithAudio(Context context, ProgressDialog2 p, ResultCallback resultCallback, String videoPath, int progressOffset, List<StickerData> stickers)
	{
		outputPath = createTempPath(context);

		List<String> args = new ArrayList<String>();

		args.add("-y");

		args.add("-i");
		args.add(videoPath);

		for (StickerData sticker : stickers)
		{
			if (sticker.getType() == 5)
			{
				args.add("-ignore_loop");
				args.add("0");
			}
			else
			{
				args.add("-loop");
				args.add("1");
			}

			args.add("-i");
			args.add(sticker.getURL());
		}

		args.add("-filter_complex");

		int i = 1;

		StringBuffer s = new StringBuffer("");

		s.append("[0:v] scale = trunc(iw/2)*2:trunc(ih/2)*2 [out];");

		for (StickerData sticker : stickers)
		{
			s.append("[" + String.valueOf(i) + ":v] " + "scale = " + sticker.getWidth() + ":" + sticker.getHeight() + ", rotate=" + sticker.getRotation() + "*PI/180:c=black@0:oh='roth(" + sticker.getRotation() + "*PI/180)':ow='rotw(" + sticker.getRotation() + "*PI/180)':bilinear=1  [s" + String.valueOf(i) + "];");
			s.append("[out][s" + String.valueOf(i) + "] overlay=shortest=1:x=" + sticker.getX() + "-(overlay_w/2):y=" + sticker.getY() + "-(overlay_h/2) " + "[out]");

			if (i < stickers.size())
				s.append(";");

			i++;

		}

		args.add(s.toString());

		args.add("-strict");
		args.add("-2");

		args.add("-pix_fmt");
		args.add("yuv420p");

		args.add("-map");
		args.add("[out]");

		args.add("-map");
		args.add("0:a");

		args.add("-preset");
		args.add(PreferenceActivity.getVideoQuality(context));

		args.add(outputPath);

		String[] temp = new String[args.size()];

		args.toArray(temp);

		runFfmpeg(context, temp, p, resultCallback, true, progressOffset);
	}

	/**
	 * Here getRotationFilter(rotation, false) is the whole -filter:v value, not a prefix as in
	 * imagesToVideo.
	 */
	public static void applyGifFilter(Context context, int rotation, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, String gifPath)
	{
		outputPath = getGifOutputPath(context);

		String[] args = new String[]{"-f", "gif", "-i", gifPath, "-strict", "-2",  "-preset",PreferenceActivity.getGifQuality(context), "-pix_fmt", "yuv420p", "-filter:v", getRotationFilter(rotation, false), outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);
	}

	/**
	 * No -map is given, so ffmpeg's default stream selection keeps one video and one audio stream
	 * if the source has them.
	 */
	public static void rotateVideo(Context context, int rotation, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset)
	{
		outputPath = createTempPath(context);

		// The frames are turned clockwise (transpose or both flips); ffmpeg no longer writes a
		// rotate tag into the MP4, so a tag alone would leave the video unrotated.
		String[] args = new String[]{"-y", "-i", currentPath, "-strict", "-2",  "-preset",PreferenceActivity.getVideoQuality(context), "-vf", getRotationFilter(rotation, false), "-pix_fmt", "yuv420p", outputPath};

		runFfmpeg(context, args, p, resultCallback, true, progressOffset);
	}

	/**
	 * setCurrentPath replaces the shared currentPath with input, so later methods that read
	 * currentPath work on this audio file until it is set again.
	 */
	public static void extractAudio(Context context, int startTime, int duration, String input, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset)
	{
		setCurrentPath(input);

		// The output extension follows the input type set just above: .mp3 stays mp3, any other
		// audio becomes .m4a.
		if (isMp3())
			outputPath = getMp3OutputPath(context);
		else
			outputPath = getM4aOutputPath(context);

		// -vn drops any video or cover-art stream so only audio is written.
		String[] args = new String[]{"-ss", formatSeconds(startTime), "-i", input, "-t", formatSeconds(duration), "-vn", "-strict", "-2", outputPath};

		runFfmpeg(context, args, p, resultCallback, false, progressOffset);
	}

	/**
	 * Prepares a source and splits it into clipCount pieces whose URIs are collected in getUris().
	 * The source is the original file, a plain re-encoded cut, or a render with speed, direction,
	 * watermark and stickers. Every job runs with a null callback and is waited on, and the
	 * caller's callback only gets showCompletionNotification at the end, so it must not be null.
	 */
	public static void splitVideo(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, int startTime, int duration, int speedPos, List<StickerData> stickers, String gifPath, int flag, int timePassed, int clipCount)
	{

		getUris().clear();

		outputPath = createTempPath(context);

		String sourcePath = currentPath;

		// Any speed factor other than exactly 1.0f counts as a speed change and sends the work
		// through the filter branch.
		boolean speedChanged = getSpeed(speedPos) != 1.0f;
		boolean cutVideo = duration != getCurrentMedia().getDuration(false) / 100;

		// A plain cut is re-encoded without filters (a stream copy would start at the keyframe
		// before the cut). Stickers, a speed change or a reversal force the filter branch. If none
		// applies, the original file is split as is.
		if (cutVideo && stickers.size() == 0 && !speedChanged && flag == 0)
		{
			p.incrementProgressBy(500);

			String[] args = new String[]{"-ss", formatSeconds(startTime), "-i", currentPath, "-t", formatSeconds(duration), "-strict", "-2", "-preset", "superfast", "-avoid_negative_ts", "1", outputPath};

			p.setSecondaryProgress(0);
			p.setSecondaryMax(duration * 10);

			runFfmpegWithFlag(context, args, p, null, true, progressOffset, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}
			}

			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}

			// Progress is set here, not added: each stage moves the bar to a fixed milestone, 300
			// after the cut, 400 after a render, then 500 and 600 during the split.
			p.setProgress(300);

			sourcePath = outputPath;

			addTempFile(sourcePath);

		}
		else if (cutVideo || stickers.size() > 0 || speedChanged || flag != 0)
		{
			// 500 / 5 * 3 is 300, the same progress milestone the plain-cut branch reaches.
			p.setProgress(500 / 5 * 3);

			p.setSecondaryMax(100);
			p.setSecondaryProgress(100);

			List<String> args = new ArrayList<>();

			args.add("-ss");
			args.add(formatSeconds(startTime));
			// The input is limited to the chosen range, so sound, reverse and boomerang take only
			// that range.
			args.add("-t");
			args.add(formatSeconds(duration));
			args.add("-i");
			args.add(currentPath);


			// This -t sits before the next -i, so it limits the looped watermark input, not the
			// video. With a speed change it is duration / speed, the retimed length: 100 at speed
			// 2 gives 50.
			if (getSpeed(speedPos) != 1.0f)
			{
				// duration is overwritten here, and the retimed value later sets the secondary
				// bar's maximum.
				duration = (int) (duration / getSpeed(speedPos));
				args.add("-t");
				args.add(formatSeconds(duration));
			}
			else
			{
				// Without a speed change, a range that reaches the end of the clip uses the full
				// media duration instead: start 50 and duration 100 against a length of 120 give
				// 150, which is not below 120, so formatTime of the whole duration is used.
				int length = getCurrentMedia().getDurationSeconds() * 10;

				args.add("-t");
				args.add(startTime + duration < length ? formatSeconds(duration) : formatTime(getCurrentMedia().getDuration(false)));
			}


			args.add("-loop");
			args.add("1");

			args.add("-i");
			args.add(gifPath);

			for (StickerData sticker : stickers)
			{
				if (sticker.getType() == 5)
				{
					args.add("-ignore_loop");
					args.add("0");
				}
				else
				{
					args.add("-loop");
					args.add("1");
				}

				args.add("-i");
				args.add(sticker.getURL());
			}

			args.add("-filter_complex");

			StringBuffer s = new StringBuffer("");

			s.append("[0:v] setpts=(1/" + speedLabels[speedPos] + ")*PTS " + ((flag == 1) ? ",reverse,fifo" : "") + "  [out];");

			// A flag of 1 reverses the video only. A flag of 2 (boomerang) plays the range forward
			// then back: the sound here, the video after the logo and stickers below.
			s.append("[0:a]" + speedFilters[speedPos] + ((flag == 2) ? ",asplit[fa][ba];[ba]areverse[ra];[fa][ra]concat=n=2:v=0:a=1" : "") + "[outa]");


			// The watermark is sized from the source width without the 640 factor used in
			// overlayStickers, a quarter for landscape and a third otherwise: 1920x1080 gives 480
			// px.
			if (BillingActivity.isFreeUser(context))
			{
				if (getCurrentMedia().getWidth() > getCurrentMedia().getHeight())
					s.append("; [1:v]  scale=" + getCurrentMedia().getWidth() / 4 + ":-1 [logo];");
				else
					s.append("; [1:v]  scale=" + getCurrentMedia().getWidth() / 3 + ":-1 [logo];");

				s.append("[out][logo]  overlay=shortest=1:x=(main_w-overlay_w-4):y=(main_h-overlay_h-4)  [out]");
			}

			// Sticker inputs start at 2, after the video at 0 and the watermark at 1.
			int i = 2;

			for (StickerData sticker : stickers)
			{
				s.append(";");
				s.append("[" + String.valueOf(i) + ":v] " + "scale = " + sticker.getWidth() + ":" + sticker.getHeight() + ", rotate=" + sticker.getRotation() + "*PI/180:c=black@0:oh='roth(" + sticker.getRotation() + "*PI/180)':ow='rotw(" + sticker.getRotation() + "*PI/180)':bilinear=1 [s" + String.valueOf(i) + "];");
				s.append("[out][s" + String.valueOf(i) + "] overlay=shortest=1:x=" + sticker.getX() + "-(overlay_w/2):y=" + sticker.getY() + "-(overlay_h/2) " + "[out]");

				i++;

			}

			// The boomerang video is built after all overlays, so the watermark and stickers
			// appear in both halves; split gives two copies of [out], one reversed and appended,
			// matching the audio concat above.
			if (flag == 2)
				s.append(";[out]split[fw][bw];[bw]reverse,fifo[rv];[fw][rv]concat=n=2:v=1:a=0[out]");

			args.add(s.toString());

			args.add("-map");
			args.add("[out]");

			args.add("-map");
			args.add("[outa]");

			args.add("-strict");
			args.add("-2");

			args.add("-preset");
			args.add("superfast");

			args.add(outputPath);

			String[] temp = new String[args.size()];

			args.toArray(temp);

			p.setSecondaryProgress(0);
			p.setSecondaryMax(duration * 10);

			runFfmpegWithFlag(context, temp, p, null, true, progressOffset, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}

			}

			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}

			p.setProgress(400);

			sourcePath = outputPath;

			addTempFile(sourcePath);

		}

		// The first clipCount - 1 pieces are timePassed long and start at i * timePassed. With
		// clipCount 3 and timePassed 150, they start at 0 and 150, and the last piece starts at
		// 300. Each piece is re-encoded so that it starts and ends where asked, not at keyframes.
		for (int i = 0; i < clipCount - 1; i++)
		{
			outputPath = createTempPath(context);

			getUris().add(Uri.fromFile(new File(outputPath)));

			// Each piece is cut with -ss before -i and -t timePassed from the prepared source, and
			// is re-encoded with superfast.
			runFfmpegWithFlag(context, new String[]{"-ss", formatSeconds(i * timePassed), "-i", sourcePath, "-t", formatSeconds(timePassed), "-strict", "-2", "-preset", "superfast", "-avoid_negative_ts", "1", outputPath}, p, null, true, progressOffset, true);

			while (ProcessState.busy)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{

				}

			}

			new MediaScannerClient(context).scanFile(outputPath);
		}

		p.setProgress(500);
		p.setSecondaryProgress(100);
		p.setSecondaryMax(100);

		outputPath = createTempPath(context);

		getUris().add(Uri.fromFile(new File(outputPath)));

		// The last piece has no -t, so it runs from (clipCount - 1) * timePassed to the end of the
		// source and takes any remainder.
		runFfmpegWithFlag(context, new String[]{"-ss", formatSeconds((clipCount - 1) * timePassed), "-i", sourcePath, "-strict", "-2", "-preset", "superfast", "-avoid_negative_ts", "1", outputPath}, p, null, true, progressOffset, true);

		while (ProcessState.busy)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}

		}

		p.setProgress(600);

		resultCallback.showCompletionNotification("");
		
	}

	/**
	 * Cuts the range from currentPath with a stream copy, waits and checks the result's length. A
	 * copy more than 2 s longer than asked, over 32 s for a duration of 300, is discarded and the
	 * range re-encoded in a second job that gets the callback; otherwise the callback is told
	 * directly that the work is complete.
	 */
	public static void trimVideo(Context context, int startTime, int duration, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset)
	{
		outputPath = createTempPath(context);

		p.setSecondaryProgress(0);
		p.setSecondaryMax(duration * 10);

		// This first job gets no callback, so the caller hears only from the re-encode or from the
		// direct notification below.
		runFfmpegWithFlag(context, new String[]{"-ss", formatSeconds(startTime), "-i", currentPath, "-t", formatSeconds(duration), "-strict", "-2", "-c", "copy", "-avoid_negative_ts", "1", outputPath}, p, null, true, progressOffset, true);

		while (ProcessState.busy)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{

			}
		}

		VideoInfo mediaItem = new VideoInfo(outputPath);

		if (mediaItem.getDurationSeconds(false) > duration / 10 + 2)
		{
			addTempFile(outputPath);

			outputPath = createTempPath(context);

			runFfmpeg(context, new String[]{"-ss", formatSeconds(startTime), "-i", currentPath, "-t", formatSeconds(duration), "-strict", "-2", outputPath}, p, resultCallback, false, progressOffset);
		}
		else
		{
			resultCallback.showCompletionNotification("");
		}
	}

	/**
	 * Lays the audio file under currentPath's video, repeating whichever is shorter through concat
	 * and ending the output with -shortest. The video length comes from the current media and the
	 * audio length from AudioEditorActivity.getAudioDuration().
	 */
	public static void concatAudioVideo(Context context, ProgressDialog2 p, ResultCallback resultCallback, int progressOffset, String audioPath)
	{
		outputPath = createTempPath(context);

		long videoDuration = getCurrentMedia().getDuration(false);
		long audioDuration = AudioEditorActivity.getAudioDuration();

		int videoCount = 2;
		int audioCount = 2;

		// The shorter stream is repeated, at least twice, and often enough to cover the longer
		// one, which -shortest then ends. With video 10000 ms and audio 3000 ms, audioCount is 4
		// and videoCount is 1. With video 4000 ms and audio 9000 ms, videoCount is 3 and
		// audioCount is 1.
		if (videoDuration > audioDuration)
		{
			videoCount = 1;
			// (a + b - 1) / b is a ceiling division: video 9000 and audio 3000 give 11999 / 3000 =
			// 3, while video 9001 gives 12000 / 3000 = 4.
			audioCount = (int) ((videoDuration + audioDuration - 1) / audioDuration);
			if (audioCount < 2) audioCount = 2;
		}
		else
		{
			audioCount = 1;
			videoCount = (int) ((audioDuration + videoDuration - 1) / videoDuration);
			if (videoCount < 2) videoCount = 2;
		}

		List<String> args = new ArrayList<>();
		StringBuffer videoLabels = new StringBuffer();
		StringBuffer audioLabels = new StringBuffer();

		for (int i = 0; i < videoCount; i++)
		{
			args.add("-i");
			args.add(currentPath);
			videoLabels.append("[" + i + ":v]");
		}

		// Audio inputs follow the videoCount copies of the video, so the first audio input has
		// index videoCount: with 3 video copies it is 3:a. It is used only when the video is the
		// repeated stream.
		int aindex = videoCount > 1 ? videoCount : 1;

		for (int i = 0; i < audioCount; i++)
		{
			args.add("-i");
			args.add(audioPath);
			// Audio labels start at input 1, which matches the input layout only when videoCount
			// is 1; that holds whenever audioCount is above 1, the only case in which these labels
			// are used.
			audioLabels.append("[" + (i + 1) + ":a]");
		}

		args.add("-filter_complex");
		// Only one concat is built: the repeated audio when audioCount is above 1, otherwise the
		// repeated video.
		args.add(audioCount > 1 ? audioLabels + "concat=n=" + audioCount + ":v=0:a=1[out_a]" : videoLabels + "concat=n=" + videoCount + ":v=1:a=0[out_v]");

		args.add("-strict");
		args.add("-2");

		args.add("-pix_fmt");
		args.add("yuv420p");

		args.add("-map");

		if (audioCount > 1)
		{
			args.add("0:v");
			args.add("-map");
			args.add("[out_a]");

		}
		else
		{
			args.add("[out_v]");
			args.add("-map");
			args.add(aindex + ":a");
		}

		args.add("-shortest");

		args.add("-preset");
		args.add(PreferenceActivity.getVideoQuality(context));

		args.add(outputPath);

		runFfmpeg(context, args.toArray(new String[args.size()]), p, resultCallback, true, progressOffset);
	}

	/**
	 * Picks a free name by appending _1, _2 and so on: if song and song_1 both exist, song_2 is
	 * used. The chosen name is then probed for writability before the job is started.
	 */
	public static void extractAudioToFile(Context context, ProgressDialog2 p, ResultCallback r, String input, int startTime, int duration, int progressOffset, String fileName)
	{
		outputPath = getAudioOutputPath(context, fileName);

		File f = new File(outputPath);

		int duplicate = 1;

		while (f.exists())
		{
			outputPath = getAudioOutputPath(context, fileName + "_" + duplicate);
			f = new File(outputPath);
			duplicate++;
		}

		try
		{
			// Creating and deleting the file checks that the name is writable. If that fails, the
			// output falls back to the m4a output path.
			if (f.createNewFile())
				f.delete();
			else
				outputPath = getM4aOutputPath(context);
		}
		catch (IOException e)
		{
			outputPath = getM4aOutputPath(context);
		}

		// -ss before -i seeks the input, -t limits the length and -vn keeps only audio; the preset
		// comes from the audio-quality preference.
		String[] args = new String[]{"-ss", formatSeconds(startTime), "-i", input, "-t", formatSeconds(duration), "-strict", "-2",  "-preset",PreferenceActivity.getAudioQuality(context), "-vn", outputPath};

		runFfmpeg(context, args, p, r, true, progressOffset);
	}

}
