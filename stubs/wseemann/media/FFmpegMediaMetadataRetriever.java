/*
 * Replacement for FFmpegMediaMetadataRetriever, which is served only as an AAR of Android native
 * libraries that cannot load on the JVM: the members the app calls, decoding through jcodec.
 */
package wseemann.media;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

public class FFmpegMediaMetadataRetriever
{
	public static final int OPTION_CLOSEST = 3;

	private SeekableByteChannel channel;
	private FrameGrab grab;

	/** Throws IllegalArgumentException when the file can't be read as video. */
	public void setDataSource(String path) throws IllegalArgumentException
	{
		try {
			channel = NIOUtils.readableChannel(new File(path));
			grab = FrameGrab.createFrameGrab(channel);
		} catch (IOException | JCodecException | RuntimeException e) {
			release();
			throw new IllegalArgumentException("Can't read video: " + path, e);
		}
	}

	/** The frame at timeUs microseconds, or null when there is none. */
	public Bitmap getFrameAtTime(long timeUs, int option)
	{
		try {
			grab.seekToSecondPrecise(timeUs / 1000000.0);
			return toBitmap(grab.getNativeFrame());
		} catch (IOException | JCodecException | RuntimeException e) {
			return null;
		}
	}

	/** The first frame, or null when there is none. */
	public Bitmap getFrameAtTime()
	{
		return getFrameAtTime(0, OPTION_CLOSEST);
	}

	public void release()
	{
		NIOUtils.closeQuietly(channel);
		channel = null;
		grab = null;
	}

	private static Bitmap toBitmap(Picture frame)
	{
		if (frame == null) {
			return null;
		}
		Picture rgb = Picture.create(frame.getWidth(), frame.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(frame.getColor(), ColorSpace.RGB).transform(frame, rgb);
		int w = frame.getCroppedWidth(), h = frame.getCroppedHeight(), stride = rgb.getWidth() * 3;
		byte[] data = rgb.getPlaneData(0);
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * stride + x * 3;
				pixels[y * w + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
			}
		}
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}
}
