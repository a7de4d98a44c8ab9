/*
 * Builds a full-screen camera capture screen in code, with a live preview surface, a take button,
 * and save and cancel buttons laid over a preview image. Surface callbacks open the camera and
 * start the preview, which enables the take button. A tap autofocuses and then captures; the JPEG
 * callback writes the bytes to external storage, shows the photo with the save and cancel buttons,
 * and releases the camera. In portrait it first decodes a downsampled copy, rotates it 90 degrees
 * and overwrites the file. Save broadcasts the file path under the name given to the constructor
 * and cancel deletes the file; both then close the screen.
 */
package com.tortetor.card360;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tortetor.card360.Util.ImageUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webcore.BaseViewController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint("ValidFragment")
public class CameraViewController extends BaseViewController implements SurfaceHolder.Callback {
	/**
	 * Tag passed to every SSLog call in this class.
	 */
	private static final String TAG = "CamaraViewController";

	/**
	 * Size limit, in pixels, used to pick the decode sample size. For example, a 3264-wide photo
	 * gives ceil(3264 / 1600) = 3, so it decodes at about 1088 wide.
	 */
	private static final int PHOTO_SIZE = 1600;
	/**
	 * Null while closed; surfaceCreated sets it and closeCamera clears it.
	 */
	protected Camera _camera;
	/**
	 * Captured from the container in onCreateView and reported through getViewContainerId.
	 */
	private int _viewContainerId;
	private int _entryId;

	/**
	 * Set by the picture callback, and null when no mounted storage was found; the save and cancel
	 * handlers read it.
	 */
	private String _filePath;
	

	// 这里没有new关键字，是接口来的,返回给对应的视图
	protected SurfaceHolder _surfaceHolder;
	protected SurfaceView _surfaceView;
	protected RelativeLayout _contentLayout;
	// 创建按钮
	Button _btnTake, _btnCancel, _btnOk;
	ImageView _previewImg;

	private static final String IMAGE_NAME_PREFIX = "camera_";
	/** 时间 格式 */
	private final SimpleDateFormat DateFormatYMD = new SimpleDateFormat(
			"yyyyMMddHHmmssSSS");

	/**
	 * While true, a tap on the take button starts focus and capture.
	 */
	private boolean takeFlag = true;

	/**
	 * Chooses how closeSelf leaves the screen: finish the activity when true, pop this controller
	 * otherwise.
	 */
	private boolean _presentFlag=false;
	/**
	 * Stays null when the no-argument constructor is used; the save handler broadcasts under this
	 * name.
	 */
	private String _notificationNameForDidSelect;

	/**
	 * 构造函数
	 */
	public CameraViewController() {
	}
	public CameraViewController(String notificationNameForDidSelect){
		_notificationNameForDidSelect=notificationNameForDidSelect;
	}
	public boolean getPresentFlag(){
		return this._presentFlag;
	}
	public void setPresentFlag(boolean presentFlag){
		this._presentFlag=presentFlag;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container the id stays 0 until setViewContainerId is called.
		if (container != null) {
			_viewContainerId = container.getId();
		}

		_contentLayout = new RelativeLayout(getActivity());
		_contentLayout.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_contentLayout.setLayoutParams(contentLayoutParams);
		_contentLayout.setBackgroundColor(Color.BLACK);

		_surfaceView = new SurfaceView(getActivity());
		_surfaceView.setId(CreditCardMateApplication.singleton()
				.newViewId());
		RelativeLayout.LayoutParams surfaceLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		_surfaceView.setLayoutParams(surfaceLayoutParams);

		_surfaceHolder = _surfaceView.getHolder();
		// Push-buffer surfaces are the type older Android releases require for a camera preview.
		_surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Registering here means surfaceCreated opens the camera only once the surface exists.
		_surfaceHolder.addCallback(this);
		_contentLayout.addView(_surfaceView);

		_btnTake = new Button(getActivity());
		_btnTake.setId(CreditCardMateApplication.singleton().newViewId());
		// 设置你需要的图片大小
		Drawable takeImg = getActivity().getResources().getDrawable(
				R.drawable.camera_shot);
		// The button is sized to half of the drawable's intrinsic width and height.
		int imgHeight = takeImg.getIntrinsicHeight() / 2;
		int imgWidth = takeImg.getIntrinsicWidth() / 2;

		RelativeLayout.LayoutParams btnTakeLayoutParams = new RelativeLayout.LayoutParams(
				imgWidth, imgHeight);
		btnTakeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnTakeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_btnTake.setLayoutParams(btnTakeLayoutParams);
		_btnTake.setBackgroundDrawable(takeImg);
		// Stays disabled until surfaceCreated has started the preview, so a tap always finds an
		// open camera.
		_btnTake.setEnabled(false);
		_btnTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (takeFlag) {
					// Taps are ignored until a capture's focus fails or the preview starts again.
					takeFlag = false;
					// Capture runs only after a successful focus, and of the four callbacks only
					// LSPictureCallback does real work.
					_camera.autoFocus(new AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							if (success) {
								_camera.takePicture(new MyShutterCallback(),
										new MyRawCallback(),
										new MyPostViewCallback(),
										new LSPictureCallback());
							} else {
								// After a failed focus the flag is reset, so the user can tap
								// again.
								takeFlag = true;
							}

						}

					});
				}

			}
		});
		_contentLayout.addView(_btnTake);

		_btnCancel = new Button(getActivity());
		_btnCancel.setId(CreditCardMateApplication.singleton()
				.newViewId());
		RelativeLayout.LayoutParams btnCancelLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnCancelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnCancelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnCancelLayoutParams.leftMargin = 20;
		_btnCancel.setLayoutParams(btnCancelLayoutParams);
		_btnCancel.setText("\u53d6\u6d88");
		_btnCancel.setTextSize(22);
		_btnCancel.setTextColor(Color.WHITE);
		// Hidden until a photo has been saved, so _filePath is already set whenever this handler
		// runs.
		_btnCancel.setVisibility(View.INVISIBLE);
		_btnCancel.setBackgroundColor(Color.TRANSPARENT);
		_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = new File(_filePath);
				file.delete();
				closeSelf();
			}
		});
		_contentLayout.addView(_btnCancel);

		_btnOk = new Button(getActivity());
		_btnOk.setId(CreditCardMateApplication.singleton().newViewId());

		RelativeLayout.LayoutParams btnOkLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnOkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btnOkLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnOkLayoutParams.rightMargin = 20;
		_btnOk.setLayoutParams(btnOkLayoutParams);
		_btnOk.setText("\u4fdd\u5b58");
		_btnOk.setTextSize(22);
		_btnOk.setTextColor(Color.WHITE);
		_btnOk.setBackgroundColor(Color.TRANSPARENT);
		_btnOk.setVisibility(View.INVISIBLE);
		_btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the saved path under the key "result" to listeners of the given
				// notification name.
				CreditCardMateApplication.singleton()
						.sendWrappedLocalBroadcast(_notificationNameForDidSelect, _filePath,"result");
				closeSelf();
			}
		});

		_contentLayout.addView(_btnOk);

		// 预览图片
		_previewImg = new ImageView(this.getActivity());
		_previewImg.setId(CreditCardMateApplication.singleton()
				.newViewId());
		RelativeLayout.LayoutParams previewImgLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Added last, so it is drawn over the surface once it becomes visible.
		previewImgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		_previewImg.setLayoutParams(previewImgLayoutParams);
		_previewImg.setVisibility(View.INVISIBLE);
		_contentLayout.addView(_previewImg);

		return _contentLayout;
	}

	@Override
	public int getViewContainerId() {
		return _viewContainerId;
	}

	@Override
	public void setViewContainerId(int viewContainerId) {
		_viewContainerId = viewContainerId;
	}

	@Override
	public int getBackStackEntryId() {
		return _entryId;
	}

	@Override
	public void setBackStackEntryId(int entryId) {
		_entryId = entryId;
	}

	private class MyShutterCallback implements ShutterCallback {
		@Override
		public void onShutter() {
			SSLog.d(TAG, "onShutter ");
		}
	}

	private class MyRawCallback implements PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			SSLog.d(TAG, "onPictureTaken - raw end");
		}
	}

	private class MyPostViewCallback implements PictureCallback {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			SSLog.d(TAG, "onPictureTaken - PostView");
		}
	}

	private class LSPictureCallback implements PictureCallback {

		@SuppressLint("NewApi")
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			SSLog.d(TAG, "onPictureTaken - start");
			try {
				// On a null result the user sees a toast and the screen closes; the finally block
				// still releases the camera.
				_filePath = saveToSDCard(data);
				if (_filePath == null) {
					Toast.makeText(getActivity(), "检查不到SD卡，无法保存照片。", Toast.LENGTH_SHORT).show();
					closeSelf();
					return;
				}
				// The take button is hidden below, so one controller keeps at most one photo.
				takeFlag = false;
				// Hides the live preview so the captured image replaces it.
				_surfaceView.setVisibility(View.INVISIBLE);
				int orientationNow = getResources().getConfiguration().orientation;
				// Outside landscape the preview is shown turned 90 degrees (see surfaceCreated),
				// so the saved image is turned to match.
				if (orientationNow != Configuration.ORIENTATION_LANDSCAPE) {
					BitmapFactory.Options bmpOpts = new BitmapFactory.Options();
					// A bounds-only decode reads the dimensions without allocating any pixels.
					bmpOpts.inJustDecodeBounds = true;
					// decodeFile 从一个文件中获取一个位图
					BitmapFactory.decodeFile(_filePath, bmpOpts);
					int width = bmpOpts.outWidth;
					int height = bmpOpts.outHeight;

					// 初始化采样比例
					int scale = 1;
					// Width is checked first and height only when the width fits. For example,
					// 1200x2000 gives ceil(2000 / 1600) = 2.
					if (width > CameraViewController.PHOTO_SIZE) {
						scale = (int) Math.ceil((double) width / PHOTO_SIZE);
					} else if (height > CameraViewController.PHOTO_SIZE) {
						scale = (int) Math.ceil((double) height / PHOTO_SIZE);
					}

					Matrix matrix = new Matrix();
					BitmapFactory.Options option = new BitmapFactory.Options();
					// 位图内存可被系统回收
					option.inPurgeable = true;
					// int inSampleSize 是缩略图缩放的比例
					option.inSampleSize = scale;
					// Sets the field through reflection when the platform has it; any failure is
					// ignored.
					try {
						// 通过反射设置 inNativeAlloc 字段
						Field f = BitmapFactory.Options.class
								.getField("inNativeAlloc");
						f.setBoolean(option, true);
					} catch (Exception e) {
					}
					// 从文件输出一个位图
					Bitmap img = BitmapFactory.decodeFile(_filePath, option);
					
					int w = img.getWidth();
					int h = img.getHeight();

					// A 90-degree turn swaps the dimensions, so a w x h image becomes h x w.
					matrix.preRotate(90);
					Bitmap rotateImg = Bitmap.createBitmap(img, 0, 0, w, h,
							matrix, true);
					
					// Frees the unrotated bitmap once the rotated copy exists.
					img.recycle();
					_previewImg.setImageBitmap(rotateImg);

					// Overwrites the original capture with the rotated image at quality 100.
					ImageUtil.saveImageToJPG(rotateImg, _filePath, 100);
				} else {
					// In landscape the file is shown unchanged.
					Uri uri = Uri.parse(_filePath);
					_previewImg.setImageURI(uri);
				}
				_previewImg.setVisibility(View.VISIBLE);
				_btnOk.setVisibility(View.VISIBLE);
				_btnCancel.setVisibility(View.VISIBLE);
				_btnTake.setVisibility(View.INVISIBLE);

			} catch (Exception ex) {
				SSLog.e(TAG, "onPictureTaken - jpeg", ex);
			} finally {
				// Releases the camera after every capture, whether it succeeded or failed; a
				// camera opens again only in a later surfaceCreated.
				closeCamera();
			}
			SSLog.d(TAG, "onPictureTaken - jpeg end");
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Stays null if getParameters throws, which skips the fallback in the catch block.
		Parameters parameters = null;
		try {
			// check的检查是不是摄像头正在使用
			if (_camera == null)
				_camera = Camera.open();
		} catch (Exception e) {
			// If the default open throws, the highest-indexed camera is opened instead.
			_camera = Camera.open(Camera.getNumberOfCameras() - 1);
			System.out.println("open()方法有问题");
		}

		try {
			parameters = _camera.getParameters();
			// This only changes the local Parameters object; it reaches the camera only through
			// setParameters in the catch path.
			parameters.set("orientation", "portrait");
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// rotation
				_camera.setDisplayOrientation(90);
			} else {
				_camera.setDisplayOrientation(0);
			}
		} catch (Exception e) {
			// Runs when setting the display orientation throws; it applies orientation and
			// rotation through the parameters instead.
			if (_camera != null && parameters != null) {
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					parameters.set("orientation", "portrait");
					parameters.set("rotation", 90);
				} else {
					parameters.set("orientation", "landscape");
					parameters.set("rotation", 90);
				}
				_camera.setParameters(parameters);
			}
		}

		try {
			if (_camera != null) {
				// 设置Camera 预览 图像显示下SurfaceView
				_camera.setPreviewDisplay(holder);
				// 启动Camera的预览
				_camera.startPreview();
				// The button is enabled and the tap guard reset only after the preview is actually
				// running.
				_btnTake.setEnabled(true);
				takeFlag = true;
			}

		} catch (IOException e) {
			try {
				// If attaching the preview fails, the camera is released and the take button stays
				// disabled.
				closeCamera();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface releases the camera, so a later surfaceCreated opens it again.
		closeCamera();
	}

	private void closeCamera() {
		if (_camera != null) {
			// 通知相机拍摄停止
			_camera.stopPreview();
			// 相机释放并未被使用
			_camera.release();
			// Cleared so that surfaceCreated's null check opens a new camera.
			_camera = null;
		}
	}

	/**
	 * 将拍下来的照片存放在SD卡中
	 */
	public String saveToSDCard(byte[] data) throws IOException {
		// SD card
		String filename = generateNewFileName();
		File fileFolder = null;
		String path = null;
		// Photos are written only when external storage is mounted; otherwise the method returns
		// null.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			fileFolder = new File(Environment.getExternalStorageDirectory()
					+ "/card360Camera/");
			if (!fileFolder.exists()) {
				// mkdir creates only the last directory level under the storage root.
				fileFolder.mkdir();
			}
			File jpgFile = new File(fileFolder, filename);// 在指定的文件夹中创建文件
			FileOutputStream outputStream = new FileOutputStream(jpgFile);
			outputStream.write(data);
			outputStream.close(); // 关闭输出流
			path = jpgFile.getPath(); // 获得图像的路径
		} else {
			path = null;
		}
		return path;
	}

	/**
	 * The name uses a 17-digit timestamp down to milliseconds, so captures at least a millisecond
	 * apart get different files.
	 */
	private String generateNewFileName() {
		String newFileName = IMAGE_NAME_PREFIX.concat(
				DateFormatYMD.format(new Date())).concat(".jpg");
		return newFileName;
	}

	/**
	 * The first pass keeps sizes whose aspect ratio is within 0.2 of w/h and picks the height
	 * nearest h. For example, with w=1280 and h=720, 640x480 (ratio 1.33) is skipped and 1280x720
	 * (difference 0) beats 1920x1080 (difference 360). If nothing matches, a second pass ignores
	 * the ratio. A null list returns null.
	 */
	private Size getOptimalPreviewSize(List<Size> sizes, int w, int h) {

		double targetRatio = (double) w / h;
		if (sizes == null)
			return null;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;
		// 尝试找到一个相匹配的尺寸预览尺寸相匹配
		for (Size size : sizes) {
			SSLog.d(TAG, "Checking size " + size.width + "w " + size.height + "h");
			// 图像比例
			double ratio = (double) size.width / size.height;
			// 框的比例 不等于 预览尺寸比例 跳过
			if (Math.abs(ratio - targetRatio) > 0.2)
				continue;
			//如果找到小 使预览尺寸与屏幕尺寸接近
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// 找不到没有匹配的预览尺寸。忽略图像比率并挑选最接近尺寸目标
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}

		return optimalSize;
	}

	/**
	 * Called after save, cancel or a failed save, and picks how to leave based on _presentFlag.
	 */
	private void closeSelf(){
		if(_presentFlag){
			this.getActivity().finish();
		}else{
			this.popSelf();
		}
	}
}
