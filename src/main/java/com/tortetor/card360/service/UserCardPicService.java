/*
 * Manages UserCardInfo records, each identified by user id, bank type, partial card number and
 * owner name, plus card pictures stored as files in the "userCard" folder under the web root. Each
 * write method does the same steps: open a DBDataUtil, look up the record with
 * findUserCardInfoWithUserId, insert or update it by primary key, then queue a SyncDataService
 * command. That command carries the key string "userId,bankType,cardPartialNum,ownerName" and the
 * changed column names, comma-separated. Picture replacement copies the new file first, then
 * stores its id, then deletes the old file.
 */
package com.tortetor.card360.service;

import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.UserCardInfo;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.dataservice.DataService;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.util.SSLog;

import java.io.File;

public class UserCardPicService {
	private static UserCardPicService _singleton = null;

	/**
	 * Resolved once, when the instance is created, to the same folder that UserFileManager maps
	 * the UserCardInfo table to.
	 */
	private String _storageDirPath = UserFileManager.getUserFileDirPathWithDirName("userCard");

	public String getStorageDirPath() {
		return _storageDirPath;
	}

	public void setStorageDirPath(String storageDirPath) {
		this._storageDirPath = storageDirPath;
	}

	public static UserCardPicService singleton() {
		if(_singleton == null) {
			_singleton = new UserCardPicService();
		}

		return _singleton;
	}

	public String getPictureFilePathByPictureId(String pictureId) {
		// The picture id is used directly as the file name inside the storage folder.
		return _storageDirPath + File.separator + pictureId;
	}

	public File getPictureByPictureId(String pictureId) {
		String picPath = this.getPictureFilePathByPictureId(pictureId);
		File picFile = new File(picPath);

		return picFile;
	}

	// SQL字符串中的单引号转义
	private static String escapeSqlString(String value) {
		// Doubles each single quote so a value stays inside its quoted SQL literal, e.g. it's
		// becomes it''s.
		return value == null ? null : value.replace("'", "''");
	}

	public UserCardInfo findUserCardInfoWithUserId(String userId, int bankType, String cardPartialNum, String ownerName,
			DBDataUtil dbu) {
		// %@ and %d are ObjCStringFormat placeholders; bankType is numeric, so it is left
		// unquoted.
		String sqlSelect = "select * from UserCardInfo where userId = '%@' and bankType = %d and cardPartialNum = '%@' and ownerName = '%@' ";
		sqlSelect = ObjCStringFormat.stringWithFormat(sqlSelect, escapeSqlString(userId), bankType,
				escapeSqlString(cardPartialNum), escapeSqlString(ownerName));

		UserCardInfo retData = null;

		try {
			// Uses the caller's dbu and does not close it; the caller owns it. An exception gives
			// null, the same result as no match.
			retData = (UserCardInfo) dbu.getSqliteUtil().findData(sqlSelect, UserCardInfo.class);

		} catch (Exception e) {
			SSLog.e("UserCardPicService.findUserCardInfoWithUserId", e.toString(), e);

		}

		return retData;
	}

	public void updateUserCardInfoWithUserId(String userId, int bankType, String cardPartialNum, String ownerName,
			String cardNum, String validDate, String remark) {
		DBDataUtil dbu = null;

		try {
			// 保存数据
			DataService ds = AppService.singleton().getDataService();

			dbu = ds.getDbManager().createNewDBDataUtil();
			UserCardInfo data = findUserCardInfoWithUserId(userId, bankType, cardPartialNum, ownerName, dbu);

			boolean needInsert = false;
			StringBuilder modItems = new StringBuilder();

			// With no record, a row is inserted only if at least one of the three values is
			// non-empty. Otherwise the method returns without writing or syncing, and finally
			// still closes dbu.
			if(data == null){
				if((cardNum != null && cardNum.length() > 0)
						|| (validDate != null && validDate.length() > 0)
						|| (remark != null && remark.length() > 0)){
					data = new UserCardInfo();
					data.setUserId(userId);
					data.setBankType(bankType);
					data.setCardPartialNum(cardPartialNum);
					data.setOwnerName(ownerName);
					needInsert = true;

					// modItems lists only the non-empty inputs: cardNum "1234", validDate null and
					// remark "" give "cardNum".
					if(cardNum != null && cardNum.length() > 0){

						if(modItems.length() > 0){
							modItems.append(",");
						}

						modItems.append("cardNum");
					}

					if(validDate != null && validDate.length() > 0){

						if(modItems.length() > 0){
							modItems.append(",");
						}

						modItems.append("validDate");
					}

					if(remark != null && remark.length() > 0){

						if(modItems.length() > 0){
							modItems.append(",");
						}

						modItems.append("remark");
					}

				} else {

					return;
				}
			} else {
				// For an existing record each column is listed only if it differs from the stored
				// value, but all three are overwritten below either way.
				if(!data.getCardNum().equals(cardNum)){
					if(modItems.length() > 0){
						modItems.append(",");
					}

					modItems.append("cardNum");
				}

				if(!data.getValidDate().equals(validDate)){
					if(modItems.length() > 0){
						modItems.append(",");
					}

					modItems.append("validDate");
				}

				if(!data.getRemark().equals(remark)){
					if(modItems.length() > 0){
						modItems.append(",");
					}

					modItems.append("remark");
				}
			}

			data.setCardNum(cardNum);
			data.setValidDate(validDate);
			data.setRemark(remark);

			data.setUpdateTime(System.currentTimeMillis());

			if(needInsert){
				dbu.insertData("UserCardInfo", data);

			} else {
				dbu.updateDataByPK("UserCardInfo", data);
			}

			// The sync command gets no picture id here, because only text columns changed.
			SyncDataService.singleton().addSyncCmdWithUserId(userId, 0,
					ObjCStringFormat.stringWithFormat("%@,%d,%@,%@", userId, bankType, cardPartialNum, ownerName), data, null, modItems.toString());

		} catch (Exception e) {
			SSLog.e("UserCardPicService.updateUserCardInfoWithUserId", e.toString(), e);

		} finally {

			if (dbu != null) {
				dbu.close();
			}
		}
	}

	public String updateCardPic(String image, int cardPicIndex, String userId, int bankType, String cardPartialNum, String ownerName) {
		String picId = null;
		DBDataUtil dbu = null;

		try {
			// 保存数据
			DataService ds = AppService.singleton().getDataService();

			dbu = ds.getDbManager().createNewDBDataUtil();

			picId = AppService.singleton().getNewDataId();

			// The file is copied before the database write. A copy failure is only logged inside
			// saveUserCardPic, so the record still receives the new id.
			saveUserCardPic(picId, image);

			UserCardInfo data = findUserCardInfoWithUserId(userId, bankType, cardPartialNum, ownerName, dbu);

			boolean needInsert = false;
			String oldPicId = null;

			if(data == null){
				data = new UserCardInfo();
				data.setUserId(userId);
				data.setBankType(bankType);
				data.setCardPartialNum(cardPartialNum);
				data.setOwnerName(ownerName);
				needInsert = true;

			} else {

				// Any index other than 0 selects the second slot, cardPic1.
				if(cardPicIndex == 0){
					oldPicId = data.getCardPic0();

				} else {
					oldPicId = data.getCardPic1();
				}
			}

			data.setUpdateTime(System.currentTimeMillis());

			if(cardPicIndex == 0){
				data.setCardPic0(picId);
			} else {
				data.setCardPic1(picId);
			}

			if(needInsert){
				dbu.insertData("UserCardInfo", data);

			} else {
				dbu.updateDataByPK("UserCardInfo", data);
			}

			// The old file is removed only after the record update returned, so an exception
			// during the write leaves the old picture on disk.
			if(oldPicId != null && oldPicId.length() > 0){
				this.deleteUserCardPic(oldPicId);
			}

			String modItems = "";

			if(cardPicIndex == 0){
				modItems = "cardPic0";
			} else {
				modItems = "cardPic1";
			}

			// picId is passed along so the sync command refers to the new picture file.
			SyncDataService.singleton().addSyncCmdWithUserId(data.getUserId(), 0,
					ObjCStringFormat.stringWithFormat("%@,%d,%@,%@", userId, bankType, cardPartialNum, ownerName), data, picId, modItems);

		} catch (Exception e) {
			SSLog.e("UserCardPicService.updateCardPic", e.toString(), e);

			// A null return tells the caller the replacement failed.
			picId = null;

		} finally {

			if (dbu != null) {
				dbu.close();
			}
		}

		return picId;
	}

	public void deleteCardPic(int cardPicIndex, String userId, int bankType, String cardPartialNum, String ownerName) {
		DBDataUtil dbu = null;

		try {
			// 保存数据
			DataService ds = AppService.singleton().getDataService();

			dbu = ds.getDbManager().createNewDBDataUtil();

			UserCardInfo data = findUserCardInfoWithUserId(userId, bankType, cardPartialNum, ownerName, dbu);

			if(data != null){

				String cardPicId = "";

				// The slot is cleared to "" rather than null, and the file is deleted before the
				// record is updated.
				if(cardPicIndex == 0){
					cardPicId = data.getCardPic0();
					data.setCardPic0("");

				} else {
					cardPicId = data.getCardPic1();
					data.setCardPic1("");
				}

				data.setUpdateTime(System.currentTimeMillis());

				deleteUserCardPic(cardPicId);

				dbu.updateDataByPK("UserCardInfo", data);

				String modItems = "";

				if(cardPicIndex == 0){
					modItems = "cardPic0";
				} else {
					modItems = "cardPic1";
				}

	    		SyncDataService.singleton().addSyncCmdWithUserId(userId, 0,
	    				ObjCStringFormat.stringWithFormat("%@,%d,%@,%@", userId, bankType, cardPartialNum, ownerName), data, null, modItems);
			}

		} catch (Exception e) {
			SSLog.e("UserCardPicService.deleteCardPic", e.toString(), e);

		} finally {

			if (dbu != null) {
				dbu.close();
			}
		}
	}

	/**
	 * image is a source file path; its content is copied to a file named after picId in the
	 * storage folder.
	 */
	public void saveUserCardPic(String picId, String image) {
		String picPath = this.getPictureFilePathByPictureId(picId);

		try {
			FileService.singleton().copyFileFrom(image, picPath);

		} catch (Exception e) {
			SSLog.e("UserCardPicService.saveUserCardPic", e.toString(), e);

		}
	}

	public void deleteUserCardPic(String picId) {
		String picPath = this.getPictureFilePathByPictureId(picId);
		FileService.singleton().deleteFile(picPath);
	}
}
