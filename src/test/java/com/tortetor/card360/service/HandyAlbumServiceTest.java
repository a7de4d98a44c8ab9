package com.tortetor.card360.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.tortetor.card360.data.DB.HandyAlbum;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HandyAlbumServiceTest {

	@Test
	public void aSavedPictureIsListedWithItsThumbnailAndGoneAfterDelete() throws Exception {
		AppService.singleton().initApp();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", photo);
		HandyAlbumService album = HandyAlbumService.singleton();
		assertFalse(album.pictureFileExists());

		album.addPicture(photo.getPath());

		List<HandyAlbum> pictures = album.findAllAlbumPictures();
		assertEquals(1, pictures.size());
		String pictureId = pictures.get(0).getPictureId();
		File picture = new File(album.getPictureFilePathByPictureId(pictureId));
		File thumbnail = album.getThumbnailByPictureId(pictureId);
		assertEquals(photo.length(), picture.length());
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(thumbnail.getPath(), bounds);
		assertEquals(120, bounds.outWidth);
		assertEquals(120, bounds.outHeight);
		assertTrue(album.pictureFileExists());

		album.deleteByPictureIdList(Arrays.asList(pictureId));

		assertEquals(0, album.findAllAlbumPictures().size());
		assertFalse(picture.exists());
		assertFalse(thumbnail.exists());
		assertFalse(album.pictureFileExists());
	}
}
