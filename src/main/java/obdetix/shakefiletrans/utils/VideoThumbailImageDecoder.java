/*
 * Decodes images for Universal Image Loader: a key that names a video file yields a frame
 * thumbnail from FileUtils, and every other key goes to the wrapped base decoder.
 */
package obdetix.shakefiletrans.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;

public class VideoThumbailImageDecoder implements ImageDecoder {

	public Context mContext;
	public BaseImageDecoder mBaseImageDecoder;

	public VideoThumbailImageDecoder(Context context,
			BaseImageDecoder baseImageDecoder) {
		mContext = context;
		mBaseImageDecoder = baseImageDecoder;
	}

	@SuppressLint("NewApi")
	@Override
	public Bitmap decode(ImageDecodingInfo imageDecodingInfo)
			throws IOException {
		String uri = imageDecodingInfo.getImageKey();
		uri = uri.replaceFirst("_\\d+x\\d+$", "");
		if (isVideo(uri)) {
			return FileUtils.getThumbnail(uri.replace("file://", ""));
		}
		return mBaseImageDecoder.decode(imageDecodingInfo);

	}

	/**
	 * Decides by extension alone; the file's contents are never read.
	 */
	private boolean isVideo(String uri) {
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		if (extension != null) {
			type = mime.getMimeTypeFromExtension(extension);
			if (type != null && type.startsWith("video")) {
				return true;
			}
		}

		return false;
	}

}
