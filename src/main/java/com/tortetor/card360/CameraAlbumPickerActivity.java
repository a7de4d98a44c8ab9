/*
 * Host activity with an empty layout that launches either the system camera or the image picker
 * once, then finishes and reports a file path through a local broadcast. Callers choose the source
 * and name the select and cancel notifications in intent extras. onResume starts the launch
 * through a short timer, and onActivityResult turns the outcome into either a path or a cancel.
 * The camera output path lives in a static field and in saved state, and a static open time tells
 * a fresh open apart from a recreation.
 */
package com.tortetor.card360;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;

import com.ralvevex.android.util.SSLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CameraAlbumPickerActivity extends Activity {

    public static final int ACTIVITY_REQUEST_OPEN_CAMERA = 1;
    public static final int ACTIVITY_REQUEST_OPEN_ALBUM = 2;

    /**
     * Open time of the last intent seen. A recreated activity gets the same intent back, so a
     * matching time marks the picker as already launched.
     */
    private static long _activityOpenTime = -1;

    private RelativeLayout _contentLayout;
    private int _pickerSourceTypeVal;
    private String _notificationNameForDidSelect;
    private String _notificationNameForDidCancel;
    private boolean _isOpenByCameraActivity = false;

    private static final String IMAGE_NAME_PREFIX = "camera_";
    /**
     * Millisecond-precision pattern, so two captures within the same second still get different
     * file names.
     */
    private final SimpleDateFormat DateFormatYMD = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /* 定义CallBack图片路径 */
    private static String _tmpImgFilePath;

    private int _isRecevieFlag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _contentLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams contentLayoutParams =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _contentLayout.setLayoutParams(contentLayoutParams);

        this.setContentView(_contentLayout);

        long openTime = getIntent().getLongExtra("activityOpenTime", 0);
        // A matching time means this instance is a recreation, so onResume must not launch the
        // camera or picker again.
        if (openTime == _activityOpenTime) {
            _isOpenByCameraActivity = true;
        }
        else {
            _isOpenByCameraActivity = false;
            _activityOpenTime = openTime;
        }
        // A value of 0 opens the camera and any other value opens the album. A missing extra reads
        // as 0, which means camera.
        _pickerSourceTypeVal = getIntent().getIntExtra("pickerSourceType", 0);
        _notificationNameForDidSelect = getIntent().getStringExtra("notificationNameForDidSelect");
        _notificationNameForDidCancel = getIntent().getStringExtra("notificationNameForDidCancel");
        // Restores the camera output path. The static field may already hold it when only the
        // activity, and not the process, was recreated.
        if (savedInstanceState != null) {
            _tmpImgFilePath = savedInstanceState.getString("tmpImgFilePath");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tmpImgFilePath", _tmpImgFilePath);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The picker is opened once, 100 ms after the first resume. The timer cancels itself on
        // its first run, so the period never repeats, and a later resume opens nothing.
        if(_isOpenByCameraActivity == false) {
            _isOpenByCameraActivity = true;
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            timer.cancel();
                            if (_pickerSourceTypeVal == 0) {
                                openCamera();
                            } else {
                                openAlbum();
                            }
                        }
                    });
                }
            };
            timer.schedule(timerTask, 100, 100);
        }
    }

    /**
     * Names a new file in the external storage root and asks the camera, through EXTRA_OUTPUT, to
     * write its picture there.
     */
    private void openCamera() {
        Intent intent = new Intent();
        // 指定开启系统相机的Action
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // 根据文件地址创建文件
        File tmpImgFile = new File(Environment.getExternalStorageDirectory(),generateNewFileName());
        // Stored statically and in the saved state so onActivityResult can still find the output
        // file if the activity or its process was recreated while the camera was in front.
        _tmpImgFilePath = tmpImgFile.getAbsolutePath();
        SSLog.d("CameraAlbumPickerActivity.openCamera", "_tmpImgFilePath ===========" + _tmpImgFilePath);

        // 把文件地址转换成Uri格式
        Uri uri = Uri.fromFile(tmpImgFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_CAMERA);
    }


    private void openAlbum(){
        // The picker lists external images, and its result intent carries the chosen item's
        // content URI.
        Intent intent =  new Intent(Intent.ACTION_PICK,Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, ACTIVITY_REQUEST_OPEN_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every branch finishes the activity first and then sends exactly one broadcast: select
        // with a path, or cancel with null. resultCode is not read; the outcome is judged only
        // from data and the output file.
        if (requestCode == ACTIVITY_REQUEST_OPEN_CAMERA) {
            SSLog.d("CameraAlbumPickerActivity.openCamera22222", "_tmpImgFilePath222 ===========" + _tmpImgFilePath);
            // 相机返回了图片Uri时直接使用，否则使用预先指定的临时文件
            if (data != null && data.getData() != null) {
                Uri imgUri = data.getData();

                SSLog.d("imgUri", imgUri.getEncodedPath());

                this.finish();
                SSLog.d("CameraAlbumPickerActivity", "sendWrappedLocalBroadcast start");
                // Sends the URI's encoded path string, not the URI itself.
                CreditCardMateApplication.singleton().sendWrappedLocalBroadcast(_notificationNameForDidSelect,
                        imgUri.getEncodedPath(), "result");
                SSLog.d("CameraAlbumPickerActivity", "sendWrappedLocalBroadcast end");
            }else{
                // Without a picture in the output file (none, or the empty one the system may
                // make for it) the camera was cancelled.
                File tmpImgFile = new File(_tmpImgFilePath);
                // File.length returns 0 both for a missing file and for an empty one, so this one
                // check covers both cases.
                if(tmpImgFile.length() > 0){
                    SSLog.d("CameraAlbumPickerActivity", "_tmpImgFile exists");

                    this.finish();
                    CreditCardMateApplication.singleton().
                            sendWrappedLocalBroadcast(_notificationNameForDidSelect, tmpImgFile.getAbsolutePath(), "result");
                }else{
                    this.finish();
                    CreditCardMateApplication.singleton().
                            sendWrappedLocalBroadcast(_notificationNameForDidCancel, null, "result");
                }
            }
        }
        else if (requestCode == ACTIVITY_REQUEST_OPEN_ALBUM) {
            // A null data intent is taken as the picker being backed out of.
            if(data != null){
                Uri imgUri = data.getData();
                // Columns are read by position from a full-projection query. Only the DATA column
                // is broadcast as the path; the others are only logged.
                Cursor cursor = getContentResolver().query(imgUri, null, null, null, null);
                String albumImgNum = null;
                String albumImgPath = null;
                String albumImgSize = null;
                String albumImgName = null;
                // The finally block closes the cursor even when a read throws, and the exception
                // still propagates out of onActivityResult.
                try {
                    cursor.moveToFirst();
                    int columnIndex = 0;
                    albumImgNum= cursor.getString(columnIndex);

                    columnIndex = cursor.getColumnIndex(Media.DATA);
                    albumImgPath = cursor.getString(columnIndex);

                    columnIndex = 2;
                    albumImgSize = cursor.getString(columnIndex);

                    columnIndex = 3;
                    albumImgName = cursor.getString(columnIndex);
                }finally {
                    //必须把Cursor close掉
                    cursor.close();
                }

                SSLog.d("CameraAlbumPickerActivity", "albumImgNum:"+albumImgNum+" albumImgPath:"+
                        albumImgPath+" albumImgSize:"+albumImgSize+" albumImgName:"+albumImgName);
                this.finish();
                CreditCardMateApplication.singleton().
                        sendWrappedLocalBroadcast(_notificationNameForDidSelect, albumImgPath, "result");
            }else{
                // The cancel notification has a null payload.
                this.finish();
                CreditCardMateApplication.singleton().
                        sendWrappedLocalBroadcast(_notificationNameForDidCancel, null, "result");
            }
        }
    }

    private String generateNewFileName()
    {
        // Yields camera_ followed by 17 digits, from year through milliseconds, and then .jpg.
        return IMAGE_NAME_PREFIX.concat(DateFormatYMD.format(new Date())).concat(".jpg");
    }
}
