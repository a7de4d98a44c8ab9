/*
 * Lets the user choose between the camera and a photo album through an ActionSheet, then opens the
 * matching view controller. showCameraAlbumPicker() stores the two notification names and the
 * calling controller, passes the helper itself as the sheet's delegate, and shows the sheet.
 * didDismissWithButtonIndex() later reads those stored values, so the picker must be shown first.
 * A cancel dismissal sends the cancel notification, while a button tap pushes a camera or album
 * controller that is given the select notification name.
 */
package com.tortetor.card360.Util;

import com.tortetor.card360.BaseHandyAlbumViewController;
import com.tortetor.card360.CameraViewController;
import com.tortetor.card360.CreditCardMateApplication;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.BaseViewController;
import com.ralvevex.android.webcore.WebManager;
import com.ralvevex.android.webviewutil.BaseViewControllerActivity;

import java.util.List;

public class CameraAlbumPickerHelper  implements ActionSheetDelegate {
	private String _imageStorageDirPath = null;
	private String _saveToFileName;
	private String _notificationNameForDidCancel;
	private String _notificationNameForDidSelect;
	BaseViewController _viewController = null;
	private int _originalOrientation = 0;
	public CameraAlbumPickerHelper() {
		super();
		// The default storage directory comes from the web controller's resource file manager; the
		// setter can replace it.
		_imageStorageDirPath  = WebManager.getWebController().getResourceFileManager().getFileStorageDirPath();
	}
	public String getImageStorageDirPath() {
		return _imageStorageDirPath;
	}
	public void setImageStorageDirPath(String imageStorageDirPath) {
		this._imageStorageDirPath = imageStorageDirPath;
	}
	public void showCameraAlbumPicker(BaseViewController viewController,String notificationNameForDidSelect, String notificationNameForDidCancel ,List<String> menuList){
		_notificationNameForDidSelect = notificationNameForDidSelect;
		 _notificationNameForDidCancel = notificationNameForDidCancel;
		 _viewController = viewController;
		 
		// The empty title hides the title row, and there is no destructive button, so the menuList
		// entries get indices 0, 1, ... and the cancel button gets -1.
		final ActionSheet _menu = new ActionSheet("",  this ,"取消", null,menuList,  viewController.getActivity());
		
	 	// The listener set here replaces any earlier onDestroyListener on that activity.
	 	if(viewController.getActivity() instanceof BaseViewControllerActivity){
	 		((BaseViewControllerActivity) viewController.getActivity()).onDestroyListener =new BaseViewControllerActivity.OnDestroyListener() {
				@Override
				public void onDestroy() {
					try{
						// Dismissing here also runs the delegate callback, so if no button was
						// tapped the cancel notification is sent; any exception is logged and
						// swallowed so activity teardown continues.
						_menu.dismiss();
					}catch (Exception e) {
						SSLog.d("CameraAlbumPickerHelper", "", e);
					}
				}
			};
		}
		_menu.show();			
	}

	 

	
	
	@Override
	public void didDismissWithButtonIndex(ActionSheet actionSheet, Integer buttonIndex) {

		
		
		SSLog.d("CameraAlbumPickerActivity", "didDismissWithButtonIndex() buttonIndex:" + buttonIndex);
		if (buttonIndex == ActionSheet.CANCEL_BUTTON_INDEX) {
			CreditCardMateApplication.singleton().sendWrappedLocalBroadcast(_notificationNameForDidCancel, null, "result");
		} else {			
			// Only index 0 opens the camera and every other index opens the album, so the first
			// menuList entry must be the camera option.
			if (buttonIndex == 0) {
				CameraViewController cameraView = new CameraViewController(
						_notificationNameForDidSelect);
				_viewController.pushView(cameraView);
			} else {				
				BaseHandyAlbumViewController handyAlbumView = new BaseHandyAlbumViewController(
						_notificationNameForDidSelect);
				_viewController.pushView(handyAlbumView);
			}
		}
	}
	
	/**
	 * Skips the sheet and pushes the camera controller onto the given controller directly, passing
	 * it the select notification name.
	 */
	public void openCameraActivity(BaseViewController controller,
			String notificationNameForDidSelect,
			String notificationNameForDidCancel) {
		CameraViewController cameraView = new CameraViewController(
				notificationNameForDidSelect);
		controller.pushView(cameraView);
	}

}
