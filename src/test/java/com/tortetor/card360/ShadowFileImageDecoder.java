/*
 * Decodes an image from a file descriptor by wrapping the descriptor in a FileInputStream and
 * handing it to the stream form of nCreate with a 16 KiB read buffer, so images set from file URIs
 * decode under Robolectric.
 */
package com.tortetor.card360;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Host part, not the app's: Robolectric's image decoder (legacy graphics, SDK 35) makes no decoder
 * from a file descriptor, so ImageView.setImageURI on a file fails. Here it reads the file as a
 * stream, as the decoder does for streams.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source)
			throws IOException {
		// Reading starts from the descriptor's current position.
		return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
	}
}
