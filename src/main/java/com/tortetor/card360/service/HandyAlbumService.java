/*
 * Stores album pictures as files in a directory supplied by UserFileManager, with one HandyAlbum
 * row per picture in the local database, keyed by picture id. addPicture copies the source file,
 * has BillDetailTagPicService write the thumbnail, and then inserts the row. deleteByPictureIdList
 * removes the row and both files for each id, and findAllAlbumPictures reads the rows back ordered
 * by updateTime. Every method opens its own DBDataUtil and closes it in finally. The directory
 * path is a static field that singleton() sets, so the path methods depend on singleton() having
 * been called.
 */
package com.tortetor.card360.service;

import com.tortetor.card360.data.DB.HandyAlbum;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.util.SSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The handy album: pictures kept on this device only (not per user, not synced). A picture and its
 * "_thumb" thumbnail live side by side in one directory, named by picture id, as in
 * BillDetailTagPicService.
 */
public class HandyAlbumService {
	private static HandyAlbumService _handyAlbumService = null;
	/**
	 * Recomputed on every singleton() call, so the paths follow whatever UserFileManager returns
	 * at that moment.
	 */
	private static String _storageDirPath;
	public static HandyAlbumService singleton()
	{
		if(_handyAlbumService == null)
			_handyAlbumService = new HandyAlbumService();
		_storageDirPath = UserFileManager.getUserFileDirPathWithDirName ("handyAlbum");
		return _handyAlbumService;
	}
	public String getPictureFilePathByPictureId(String pictureId) {
		return _storageDirPath + File.separator + pictureId;
	}
	public String getThumbnailFilePathByPictureId(String pictureId) {
		// Both file names derive from the id alone, so the row needs to store nothing but the id
		// and a time.
		return _storageDirPath + File.separator + pictureId +"_thumb";
	}
	public File getThumbnailByPictureId(String pictureId) {
		return new File(getThumbnailFilePathByPictureId(pictureId));
	}
	/**
	 * All pictures, oldest first; an empty list on any failure.
	 */
	public List<HandyAlbum> findAllAlbumPictures() {
		List<HandyAlbum> result = new ArrayList<HandyAlbum>();
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager ().createNewDBDataUtil ();
			// The empty list is replaced only when the query succeeds; rows with equal updateTime
			// have no order set here.
			result = dbDataUtil.getSqliteUtil().findDataList("select * from HandyAlbum order by updateTime",HandyAlbum.class);
		}catch(Exception ex){
			SSLog.e("HandyAlbumService.findAllAlbumPictures", ex.toString(), ex);
		} finally{
			if(dbDataUtil != null)
				dbDataUtil.close();
		}
		return result;
	}
	/**
	 * Copies the picture into the album and makes its 120x120 thumbnail. Returns null if anything
	 * throws.
	 */
	public HandyAlbum addPicture(String imageFilePath) {
		HandyAlbum pic = null;
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager ().createNewDBDataUtil ();
			// The id names both files and keys the row, so it is taken before anything is written.
			String picId = AppService.singleton().getNewDataId();
			FileService.singleton().copyFileFrom(imageFilePath, getPictureFilePathByPictureId(picId));
			// The thumbnail is made from the source file, not from the album's copy.
			BillDetailTagPicService.singleton().createThumbnailOfPicture(getThumbnailFilePathByPictureId(picId), imageFilePath);
			pic = new HandyAlbum();
			pic.setPictureId(picId);
			// Milliseconds of wall-clock time, which findAllAlbumPictures sorts on, so two
			// pictures added in the same millisecond have no set order between them.
			pic.setUpdateTime(System.currentTimeMillis());
			// Inserted last, so no row is made unless both files were written.
			dbDataUtil.insertData("HandyAlbum",pic);
		}catch(Exception ex){
			SSLog.e("HandyAlbumService.addPicture", ex.toString(), ex);
			pic = null;
		} finally{
			if(dbDataUtil != null)
				dbDataUtil.close();
		}
		return pic;
	}
	/**
	 * Removes the rows and both files of each picture. An exception stops the remaining work and is
	 * only logged.
	 */
	public void deleteByPictureIdList(List<String> pictureIds) {
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager ().createNewDBDataUtil ();
			for(int i=0;i<pictureIds.size();i++)
			{
				HandyAlbum data = new HandyAlbum();
				data.setPictureId(pictureIds.get(i));
				dbDataUtil.deleteDataByPK("HandyAlbum", data);
				FileService.singleton().deleteFile(getPictureFilePathByPictureId(data.getPictureId()));
				FileService.singleton().deleteFile(getThumbnailFilePathByPictureId(data.getPictureId()));
			}
		}catch(Exception ex){
			SSLog.e("HandyAlbumService.deleteByPictureIdList", ex.toString(), ex);
		} finally{
			if(dbDataUtil != null)
				dbDataUtil.close();
		}
	}
	/**
	 * Whether the album has been used on this device: it holds at least one file.
	 */
	public boolean pictureFileExists() {
		// list() returns null when the directory doesn't exist or can't be read, which counts as
		// unused; thumbnails count as files too.
		String[] files = new File(_storageDirPath).list();
		return files != null && files.length > 0;
	}
}
