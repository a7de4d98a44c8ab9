/*
 * Stores user pictures in a res folder under the web root, each as a full copy plus a square
 * thumbnail, and maps picture ids to those file paths. addPicture takes a new id from AppService,
 * copies the source file and writes the thumbnail, and paths are built by joining the storage
 * folder, the id and an optional _thumb suffix.
 */
package com.tortetor.card360.service;

import android.graphics.BitmapFactory;

import com.tortetor.card360.Util.ImageUtil;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.WebManager;

import java.io.File;

public class UserPortraitService {

	private static UserPortraitService _singleton = null;
	private static String _storageDirPath;
    
	/**
	 * The storage folder is read from the web controller only on the first call, so later changes
	 * to the web root are not picked up.
	 */
	public static UserPortraitService singleton() {
		if(_singleton == null){
			_singleton = new UserPortraitService();
			_storageDirPath = WebManager.getWebController().getWebRootDirPath() + File.separator 
					        + "res"; 
		}
		return _singleton;
	}
	
	public String getPictureFilePathByPictureId(String strPictureID){
		return _storageDirPath + File.separator + strPictureID;
	}
	
	public String getThumbnailFilePathByPictureId(String strPictureID){
		return _storageDirPath + File.separator + strPictureID + "_thumb";
	}
	
    public File getPictureByPictureId(String strPictureID){
    	return new File(this.getPictureFilePathByPictureId(strPictureID));
    }
    
    public File getThumbnailByPictureId(String strPictureID){
    	return new File(this.getThumbnailFilePathByPictureId(strPictureID));
    }
    
	/**
	 * Returns null if getting the new id fails. Errors while storing are caught inside
	 * storePictureFileWithId, so a thumbnail path can be returned even when no file was written.
	 */
	public String addPicture(String picture) {
		String strThumbnailPath = null;
		try {
			String picId = AppService.singleton().getNewDataId();
			storePictureFileWithId(picId, picture);
			strThumbnailPath = this.getThumbnailFilePathByPictureId(picId);
		} catch (Exception e) {
			SSLog.e("UserPortraitService.addPicture", e.toString(), e);
		}
		return strThumbnailPath;
	}
	
	/**
	 * Failures are logged and not thrown, so the caller cannot tell whether the copy or the
	 * thumbnail succeeded.
	 */
	private void storePictureFileWithId(String photoId, String picPath) {
		String picFilePath = this.getPictureFilePathByPictureId(photoId);
		String thumbPath = this.getThumbnailFilePathByPictureId(photoId);
		try {
			FileService.singleton().copyFileFrom(picPath, picFilePath);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, decodeFile fills only the size fields of options and
			// decodes no pixels.
			BitmapFactory.decodeFile(picPath, options);

			int bitmapWidth = options.outWidth;
			int bitmapHeight = options.outHeight;
			int diff;
			int startX = 0;
			int startY = 0;
			int chopDeltaX;
			int chopDeltaY;
			// crop the centered square of the image for the thumbnail
			if (bitmapWidth >= bitmapHeight) {
				chopDeltaY = bitmapHeight;
				chopDeltaX = chopDeltaY;
				diff = (bitmapWidth - chopDeltaX) / 2;
				startX = diff;
			} else {
				chopDeltaX = bitmapWidth;
				chopDeltaY = chopDeltaX;
				diff = (bitmapHeight - chopDeltaY) / 2;
				startY = diff;
			}

			// The centered square is handed over with a 600 by 600 target size to make the
			// thumbnail.
			ImageUtil.scaleImage(picPath, thumbPath, 600,
					600, startX, startY, chopDeltaX, chopDeltaY);
		} catch (Exception e) {
			SSLog.e("UserPortraitService.storePictureFileWithId", e.toString(), e);
		} 
	}

}
