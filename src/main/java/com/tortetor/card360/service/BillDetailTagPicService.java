/*
 * Manages pictures attached to bill detail records: each picture and a 120x120 square thumbnail
 * are stored as files named by picture id in one directory, while rows in the BillDetailTagPic
 * table link them to a bill detail and user. Adding copies the file, inserts a row and queues a
 * sync command with 0; deleting removes rows, queues a sync command with -1 and deletes both
 * files. Reading rows rebuilds any missing thumbnail. Every path method reads the static directory
 * that only singleton() assigns, so it must run before them.
 */
package com.tortetor.card360.service;

import android.graphics.BitmapFactory;

import com.tortetor.card360.Util.ImageUtil;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.BillDetailTagPic;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.util.SSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class BillDetailTagPicService {
	/**
	 * Shared instance, created lazily and not synchronized.
	 */
	private static BillDetailTagPicService _billDetailTagPicService = null;
	private static String _storageDirPath;
	public static BillDetailTagPicService singleton()
	{
		if(_billDetailTagPicService == null)
			_billDetailTagPicService = new BillDetailTagPicService();
		// Reassigned on every call, not only on first creation, so paths follow whatever directory
		// UserFileManager currently returns.
		_storageDirPath = UserFileManager.getUserFileDirPathWithDirName ("billDetailTagPics");
		return _billDetailTagPicService;
	}
	public String getPictureFilePathByPictureId(String pictureId) {
		// For example, id "abc" gives "<dir>/abc".
		return _storageDirPath + File.separator + pictureId;
	}
	public String getThumbnailFilePathByPictureId(String pictureId) {
		// The thumbnail shares the picture's name with "_thumb" appended, e.g. "<dir>/abc_thumb".
		return _storageDirPath + File.separator + pictureId +"_thumb";
	}
	public File getPictureByPictureId(String pictureId) {
		return new File(getPictureFilePathByPictureId(pictureId));
	}
	public File getThumbnailByPictureId(String pictureId) {
		return new File(getThumbnailFilePathByPictureId(pictureId));
	}
	public void checkThumbnailIfNotExistsThenCreateWithId(String pictureId) 
	{
		String thumbnailPath = getThumbnailFilePathByPictureId(pictureId);
		int isExists = FileService.singleton().isExistsFile(thumbnailPath);
		// isExistsFile returns an int, and 0 is taken as absent; the thumbnail is then rebuilt
		// from the full-size picture.
		if(isExists == 0)
			createThumbnailOfPicture(thumbnailPath,getPictureFilePathByPictureId(pictureId));
	}
	// Doubles single quotes so a value can be placed inside a quoted SQL literal
	private static String escapeSqlValue(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	public List<BillDetailTagPic> findBillDetailTagPic(String billDetailId) {
		List<BillDetailTagPic> result = null;
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager ().createNewDBDataUtil ();
			// ObjCStringFormat fills "%@" with the escaped id, and rows come back oldest first by
			// updateTime.
			String sql = ObjCStringFormat.stringWithFormat("select * from BillDetailTagPic where billDetailId = '%@' order by updateTime",
					escapeSqlValue(billDetailId));
			result = dbDataUtil.getSqliteUtil().findDataList(sql,BillDetailTagPic.class);
			if(result != null)
			{
				// Reading has a side effect: a thumbnail is generated on disk for each row that
				// lacks one.
				for(int i=0;i<result.size();i++)
				{
					checkThumbnailIfNotExistsThenCreateWithId(result.get(i).getPictureId());
				}
			}
		}catch(Exception ex){
			SSLog.e("CreditCardViewService.searchUserBillInfo", ex.toString(), ex);
			// Any failure yields null rather than an empty list.
			result = null;
		} finally{
			// Each call opens its own DBDataUtil, and it is closed here whether or not an
			// exception occurred.
			if(dbDataUtil != null)
				dbDataUtil.close();
		}
		return result;
	}
	public void deleteByIdList(List<String> idList) {
		if(idList.size() == 0)
			return;
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager ().createNewDBDataUtil ();
			StringBuilder sql = new StringBuilder();
			// "1=1" lets each condition be appended with a leading "and".
			sql.append(" select * from BillDetailTagPic where 1=1");
			if(idList.size()>0)
			{
				sql.append(" and billDetailTagPicId in (");
				for(int i=0;i<idList.size();i++)
				{
					// Only the first id has no comma, so ids a and b give " and billDetailTagPicId
					// in ( 'a' ,'b' ) ".
					if(i==0)
						sql.append(" '"+escapeSqlValue(idList.get(i))+"'");
					else
						sql.append(" ,'"+escapeSqlValue(idList.get(i))+"'");
				}
				sql.append(" ) ");
			}
			List<BillDetailTagPic> datalist = dbDataUtil.getSqliteUtil().findDataList(sql.toString(),BillDetailTagPic.class);
			for(int i=0;i<datalist.size();i++)
			{
				BillDetailTagPic data = datalist.get(i);
				// Each matching row is deleted by primary key, then a -1 sync command is queued
				// with its user and picture id.
				dbDataUtil.deleteDataByPK("BillDetailTagPic", data);
				SyncDataService.singleton().addSyncCmdWithUserId(data.getUserId(), -1, data.getPictureId(), data,data.getPictureId(),null);
			}
			// Files are removed for every id in the list, including ids that matched no row.
			for(int i=0;i<idList.size();i++)
			{
				removePictureFileWithId(idList.get(i));
			}
		}catch(Exception ex){
			SSLog.e("BillDetailTagPicService.deleteByIdList", ex.toString(), ex);
		} finally{
			if(dbDataUtil != null)
				dbDataUtil.close();
		}
	}
	public void deleteById(String tagPicId) {
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager ().createNewDBDataUtil ();
			BillDetailTagPic paramData = new BillDetailTagPic();
			paramData.setBillDetailTagPicId(tagPicId);
			// The row is read before deletion so its userId and pictureId can go into the sync
			// command; if none is found, no command is queued but the delete and file removal
			// still run.
			BillDetailTagPic data = (BillDetailTagPic) dbDataUtil.findDataByPK("BillDetailTagPic",paramData);
			if(data != null){
				SyncDataService.singleton().addSyncCmdWithUserId(data.getUserId(), -1, data.getPictureId(),data,data.getPictureId(),null);
			}
			String sql = ObjCStringFormat.stringWithFormat(" delete from BillDetailTagPic where billDetailTagPicId = '%@'",escapeSqlValue(tagPicId));
			dbDataUtil.getSqliteUtil().executeUpdate(sql);
			// The row id serves as the picture id here; both add methods give the two fields the
			// same value.
			removePictureFileWithId(tagPicId);
		}catch(Exception ex){
			SSLog.e("BillDetailTagPicService.deleteByIdList", ex.toString(), ex);
		} finally{
			if(dbDataUtil != null)
				dbDataUtil.close();
		}
	}
	public BillDetailTagPic addPicture(String picture, String billDetailId, String userId) {
		BillDetailTagPic pic = null;
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager ().createNewDBDataUtil ();
			// One new id serves as row id, picture id and file name.
			String picId = AppService.singleton().getNewDataId();
			// Files are stored before the insert; a failed copy throws, so no row is inserted.
			storePictureFileWithId(picId,picture);
			pic = new BillDetailTagPic();
			pic.setBillDetailTagPicId(picId);
			pic.setBillDetailId(billDetailId);
			pic.setUserId(userId);
			pic.setPictureId(picId);
			pic.setUpdateTime(System.currentTimeMillis());
			dbDataUtil.insertData("BillDetailTagPic",pic);
			
			// Queues a 0 command for the new row, naming the columns
			// "billDetailTagPicId,pictureId".
			SyncDataService.singleton().addSyncCmdWithUserId(userId, 0, pic.getPictureId(),pic,pic.getPictureId(),"billDetailTagPicId,pictureId");
		}catch(Exception ex){
			SSLog.e("CreditCardViewService.searchUserBillInfo", ex.toString(), ex);
			pic = null;
		} finally{
			if(dbDataUtil != null)
				dbDataUtil.close();
		}
		return pic;
	}
	public BillDetailTagPic addPictureCopyFromFilePath(String pictureFilePath,String thumbnailFilePath,String billDetailId, String userId) {
		BillDetailTagPic pic = null;
		DBDataUtil dbDataUtil = null;
		try{
			dbDataUtil = AppService.singleton().getDataService().getDbManager ().createNewDBDataUtil ();
			String picId = AppService.singleton().getNewDataId();
			
			String toPicFilePath = getPictureFilePathByPictureId(picId);
			String toThumbnailPath = getThumbnailFilePathByPictureId(picId);
			// An existing thumbnail is copied rather than generated.
			FileService.singleton().copyFileFrom(pictureFilePath, toPicFilePath);
			FileService.singleton().copyFileFrom(thumbnailFilePath, toThumbnailPath);
			// Only the picture copy is verified; a missing thumbnail is rebuilt by the next
			// findBillDetailTagPic.
			if (!new File(toPicFilePath).isFile())
				throw new FileNotFoundException(pictureFilePath);
			
			pic = new BillDetailTagPic();
			pic.setBillDetailTagPicId(picId);
			pic.setBillDetailId(billDetailId);
			pic.setUserId(userId);
			pic.setPictureId(picId);
			pic.setUpdateTime(System.currentTimeMillis());
			dbDataUtil.insertData("BillDetailTagPic",pic);
			
			SyncDataService.singleton().addSyncCmdWithUserId(userId, 0, pic.getPictureId(),pic,pic.getPictureId(),"billDetailTagPicId,pictureId");
		}catch(Exception ex){
			SSLog.e("CreditCardViewService.searchUserBillInfo", ex.toString(), ex);
			pic = null;
		} finally{
			if(dbDataUtil != null)
				dbDataUtil.close();
		}
		return pic;
	}
	/**
	 * A failed copy is logged and thrown, so no record points to a missing file. The thumbnail is
	 * built from the source path.
	 */
	private void storePictureFileWithId(String picId,String picture)
	{
		String picFilePath = getPictureFilePathByPictureId(picId);
		String thumbnailPath = getThumbnailFilePathByPictureId(picId);
		
		try {
			FileService.singleton().copyFileFrom(picture, picFilePath);
			if (!new File(picFilePath).isFile())
				throw new FileNotFoundException(picFilePath);
		} catch (Exception e) {
			SSLog.e("BillDetailTagPicService.storePictureFileWithId", e.toString(), e);
			throw new IllegalStateException(e);
		}
		
		createThumbnailOfPicture(thumbnailPath,picture);
	}
	public void createThumbnailOfPicture(String thumbnailPath,String picture)
	{
		BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
		// Reads only the image dimensions, without decoding pixels.
		bmpOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picture, bmpOpts);
		
		int width = bmpOpts.outWidth;
		int height = bmpOpts.outHeight;
		int x,y,sw,sh;
		// Picks the largest centered square: 400x300 gives x=50, y=0, side 300; 300x400 gives x=0,
		// y=50, side 300.
		if(width >= height)
		{
			y = 0;
			x = (width - height) / 2;
			sw = sh = height;
		}
		else
		{
			x = 0;
			y = (height - width) / 2;
			sw = sh = width;
		}
		
		try {
			// The square region is scaled to 120x120; a failure is only logged, leaving no
			// thumbnail for a later check to rebuild.
			ImageUtil.scaleImage(picture, thumbnailPath, 120, 120,x,y,sw,sh);
		} catch (Exception e) {
			SSLog.e("BillDetailTagPicService.createThumbnailOfPicture", e.toString(), e);
		}
	}
	public void removePictureFileWithId(String picId)
	{
		String picFilePath = getPictureFilePathByPictureId(picId);
		String thumbnailPath = getThumbnailFilePathByPictureId(picId);
		// Both deletes run without checking results.
		FileService.singleton().deleteFile(picFilePath);
		FileService.singleton().deleteFile(thumbnailPath);
	}
}
