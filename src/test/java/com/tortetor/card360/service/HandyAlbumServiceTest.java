/*
 * Checks that HandyAlbumService reports a stored picture only while it holds one, and that
 * deleting a picture by id also removes the thumbnail made when it was added. initApp runs first
 * so the service's storage exists, and a 400 by 300 PNG in the cache directory serves as the
 * source picture.
 */
package com.tortetor.card360.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandyAlbumServiceTest {

	@Test
	public void theAlbumIsInUseWhileItHoldsAPictureAndADeleteTakesItsThumbnailToo() throws Exception {
		AppService.singleton().initApp();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		HandyAlbumService album = HandyAlbumService.singleton();
		assertFalse(album.pictureFileExists());

		String pictureId = album.addPicture(photo.getPath()).getPictureId();
		// The thumbnail file is taken right after adding, so its removal can be checked after the
		// delete.
		File thumbnail = album.getThumbnailByPictureId(pictureId);
		assertTrue(album.pictureFileExists());

		album.deleteByPictureIdList(Arrays.asList(pictureId));

		assertFalse(thumbnail.exists());
		assertFalse(album.pictureFileExists());
	}
}
