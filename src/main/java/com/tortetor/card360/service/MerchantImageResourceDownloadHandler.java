/*
 * Downloads a merchant image by appending the resource id to a fixed storage base URL and saving
 * the file to the given path, reporting success as a boolean.
 */
package com.tortetor.card360.service;

import com.tortetor.card360.Util.ObjCStringFormat;
import com.ralvevex.android.dataservice.ResourceDownloadHandler;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.util.http.HttpClientUtil;

public class MerchantImageResourceDownloadHandler implements ResourceDownloadHandler {

	@Override
	public boolean downloadByResId(String resourceId, String savePath) {
		String downloadUrl = ObjCStringFormat.stringWithFormat("http://merchant.oss.aliyuncs.com/%@",resourceId);
		boolean returnBoolean=false;
		try{
			returnBoolean=HttpClientUtil.doGetMethodDownloadWithEncodedUrl(downloadUrl,savePath);	
		}catch(Exception ex){
			SSLog.e("MerchantImageResourceDownloadHandler", "downloadByResId", ex);
		}
		// Any exception is logged and reported as false, the same as a failed download.
		return returnBoolean;
	}

}
