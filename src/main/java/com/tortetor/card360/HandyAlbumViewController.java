/*
 * Shows the album's pictures as a grid of square thumbnails under a toolbar, in one of two modes
 * chosen by _readonly before the view is built. In edit mode the toolbar adds pictures through a
 * camera/album picker and deletes checked ones. In read-only mode taps only check pictures, and
 * the title bar's done label broadcasts the checked HandyAlbum list and closes the activity. New
 * pictures arrive through a local broadcast receiver, are stored by HandyAlbumService, and the
 * grid is redrawn by querying the service again. checkedFlag decides whether a tap toggles a check
 * mark or opens the full picture, and _checkedIds holds the checked picture ids, shared by the
 * adapter, the click handler and both done actions.
 */
package com.tortetor.card360;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortetor.card360.CommonView.CommonViewController;
import com.tortetor.card360.Util.CameraAlbumPickerHelper;
import com.tortetor.card360.data.DB.HandyAlbum;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.HandyAlbumService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HandyAlbumViewController extends CommonViewController {
	

	
	protected static final String IMG_PATH_NAME = "CreditCardMateTmp";
    
    protected ImageButton _camaraBtn;
    protected ImageButton _deleteBtn;
    
    protected ImageButton _cancelBtn;
    protected ImageButton _doneBtn;
    
    private GridView _gridView;
    private RelativeLayout _gridItem;
    
    private ImageAdapter _imageAdapter;
    private int _itemHeight;
    
    private ImageView _ivItem;
    private ImageView _ivAlbumCheck;
    
    /**
     * Zero keeps the default of four columns. Any other value replaces the column count but not
     * the cell width, which is still sized for four columns.
     */
    private int _columnCount;

	/**
	 * When true, grid taps toggle check marks; when false, they open the picture. Read-only mode
	 * and the delete button set it, and the cancel button clears it.
	 */
	private boolean checkedFlag = false;
	
	/**
	 * Must be set before onCreateView, which reads it to pick the title bar buttons and the tap
	 * behaviour.
	 */
	private boolean _readonly;
	
	/**
	 * Current pictures in grid order, reloaded from the service on each refresh. completeBtnClick
	 * reads it to turn checked ids back into HandyAlbum objects.
	 */
	private List<HandyAlbum> _fileList;
	
	/**
	 * Picture ids checked so far. The list outlives view recycling, so getView restores each
	 * cell's mark from it.
	 */
	private List<String> _checkedIds = new ArrayList<String>();
	
	/**
	 * Registered in onCreateView and unregistered in onDestroyView.
	 */
	private HandyAlbumReceiver _broadcastReceiver = null;
	
	/**
	 * Holds the delayed camera timer so onStop can cancel it.
	 */
	private Timer _cameraTimer;
	
	public int getColumnCount() {
		return _columnCount;
	}

	public void setColumnCount(int columnCount) {
		this._columnCount = columnCount;
	}

	public boolean getReadonly() {
		return _readonly;
	}

	public void setReadonly(boolean readonly) {
		this._readonly = readonly;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // super builds _contentLayout and _titleBarLayout, which the steps below add to.
        super.onCreateView(inflater, container, savedInstanceState);
        
        // Read-only mode swaps the title bar buttons for text labels and starts with taps checking
        // pictures. Edit mode keeps the back button and wires it to pop this view.
        if (_readonly) {
        	createLeftRightButton();
        	checkedFlag = true;
        } else {
        	addLeftBtnSetting();
        }
        
        // The toolbar must be built before the grid, because the grid's layout rule places it
        // below the toolbar's id.
        _toolbarLayout = createHandyAlbumToolBar();
        _contentLayout.addView(_toolbarLayout);
    	
    	_fileList = HandyAlbumService.singleton().findAllAlbumPictures();
        createGridView(_fileList);
        _contentLayout.addView(_gridView);
        
        //监听
        IntentFilter localBroadcastIntentFilter = new IntentFilter();
    
        localBroadcastIntentFilter.addAction("HandyAlbumViewService.notificationNameForDidSelect");
        localBroadcastIntentFilter.addAction("HandyAlbumViewService.notificationNameForDidCancel");
        
        _broadcastReceiver = new HandyAlbumReceiver();
        
        // Local broadcasts deliver the picker's result; the receiver adds the picture and redraws
        // the grid.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(_broadcastReceiver, localBroadcastIntentFilter);

        // Reports an analytics event each time the view is created.
        MobclickAgent.onEvent(this.getActivity(), "F_handyAlbum_Show");
        
        return _contentLayout;
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Each time onStart runs in edit mode with an empty list, the camera screen opens after
		// one second, unless onStop comes first.
		if (_readonly == false && _fileList.size() == 0) {
			// The task cancels its own timer on its first run, so despite the one-second period it
			// fires at most once. The push is posted to the UI thread because timer tasks run on a
			// background thread.
			final Timer timer = _cameraTimer = new Timer();   
			final TimerTask timerTask = new TimerTask() {   
			    @Override   
			    public void run() {
			        timer.cancel(); 
			        getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The camera screen reports its picture under the same select action
							// the receiver listens for.
							CameraViewController cameraView = new CameraViewController("HandyAlbumViewService.notificationNameForDidSelect");
							pushView(cameraView);
						}
					});
			    }   
			};
			timer.schedule(timerTask, 1 * 1000 , 1 * 1000); 
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (_cameraTimer != null) _cameraTimer.cancel();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so the receiver stops getting results once
		// the view is gone.
		LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(_broadcastReceiver);
	}
    
    private void createGridView(List<HandyAlbum>fileList) {
        _gridView = new GridView(getActivity());
        _gridView.setId(CreditCardMateApplication.singleton().newViewId());
        
        RelativeLayout.LayoutParams imageViewLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageViewLayout.addRule(RelativeLayout.BELOW, _toolbarLayout.getId());
        _gridView.setLayoutParams(imageViewLayout);
        _gridView.setNumColumns(4);
        
        WindowManager wm = (WindowManager) getActivity().getSystemService(
                Context.WINDOW_SERVICE);
        // Cell size: four columns share the screen width minus 50 px. For example, a 720 px screen
        // gives (720 - 50) * 0.25 = 167.5, truncated to 167.
        int width = wm.getDefaultDisplay().getWidth();
        //默认4列
        int itemWidth = (int) ((width - 50) * 0.25) ;
        _gridView.setNumColumns(4);
        _gridView.setColumnWidth(itemWidth);
        
        // Cells are square: createGridItem uses this one value for both width and height.
        _itemHeight = itemWidth;
        SSLog.d("_itemHeight======" , "_itemHeight======" + String.valueOf(_itemHeight));
        if (_columnCount != 0) _gridView.setNumColumns(_columnCount);
        
        _gridView.setVerticalSpacing(10);
        _gridView.setHorizontalSpacing(10);
        // Stretch mode lets columns widen to fill any space the computed width leaves over.
        _gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        _gridView.setGravity(Gravity.CENTER);
              
        //取得文件列表,并数组化
        _imageAdapter = new ImageAdapter(getActivity(), fileList);
        _gridView.setAdapter(_imageAdapter);
        
        // ItemClick reads the tapped cell's children by index, so it depends on the layout built
        // in createGridItem.
        _gridView.setOnItemClickListener(new ItemClick());
    }
    
    /**
     * Builds one cell. Child 0 is the thumbnail and child 1 is the check mark, an order that
     * getView and ItemClick rely on when they call getChildAt. The check mark sits on the
     * thumbnail's bottom-right corner and starts hidden.
     */
    private RelativeLayout createGridItem() {
        //创建及初始化
        _gridItem = new RelativeLayout(getActivity());
        _gridItem.setId(CreditCardMateApplication.singleton().newViewId());
        // AbsListView params are used because the cell is a direct child of the GridView.
        AbsListView.LayoutParams gridItemParams = new AbsListView.LayoutParams(_itemHeight, _itemHeight);
        _gridItem.setLayoutParams(gridItemParams);
        
        //创建及初始化图片节点
        _ivItem = new ImageView(getActivity());
        _ivItem.setId(CreditCardMateApplication.singleton().newViewId());
        RelativeLayout.LayoutParams ivItemParams = new RelativeLayout.LayoutParams(_itemHeight, _itemHeight);
        ivItemParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        _ivItem.setLayoutParams(ivItemParams);
        
        _gridItem.addView(_ivItem);
        
        _ivAlbumCheck = new ImageView(getActivity());
        _ivAlbumCheck.setId(CreditCardMateApplication.singleton().newViewId());
        RelativeLayout.LayoutParams ivAlbumCheckParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ivAlbumCheckParams.addRule(RelativeLayout.ALIGN_BOTTOM, _ivItem.getId());
        ivAlbumCheckParams.addRule(RelativeLayout.ALIGN_RIGHT, _ivItem.getId());
        _ivAlbumCheck.setLayoutParams(ivAlbumCheckParams);
        _ivAlbumCheck.setScaleType(ImageView.ScaleType.CENTER_CROP);
        _ivAlbumCheck.setImageResource(R.drawable.album_checked);
        _ivAlbumCheck.setVisibility(View.INVISIBLE);
        
        _gridItem.addView(_ivAlbumCheck);

        return _gridItem;
    }
    
    /**
     * Builds the toolbar under the title bar: a camera button in the centre, a delete button at
     * the right, and cancel (right) and done (left) buttons that start hidden. Delete and cancel
     * share the same right-edge spot, so each mode switch shows one and hides the other.
     */
    private RelativeLayout createHandyAlbumToolBar() {
        RelativeLayout rLayout = new RelativeLayout(getActivity());
        rLayout.setId(CreditCardMateApplication.singleton().newViewId());

        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rLayoutParams.addRule(RelativeLayout.BELOW, _titleBarLayout.getId());
        rLayout.setGravity(Gravity.CENTER_VERTICAL);
        rLayout.setLayoutParams(rLayoutParams);
        // 创建 Toolbar 背景
        rLayout.setBackgroundResource(R.drawable.handy_album_back);
        rLayout.setClickable(true);

        //创建CameraButton
        _camaraBtn = new ImageButton(getActivity());
        _camaraBtn.setId(CreditCardMateApplication.singleton().newViewId());

        _camaraBtn.setBackgroundResource(R.drawable.btn_camera);
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        btnLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        _camaraBtn.setLayoutParams(btnLayoutParams);

        _camaraBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				// Camera and delete do nothing in read-only mode. Cancel and done need no such
				// check, because they only appear after delete is pressed.
				if (_readonly == false)
                	camaraBtnClick();
            }
        });
        
        rLayout.addView(_camaraBtn);
        
        //创建删除按钮
        _deleteBtn = new ImageButton(getActivity());
        _deleteBtn.setId(CreditCardMateApplication.singleton().newViewId());

        _deleteBtn.setBackgroundResource(R.drawable.handy_album_del);
        RelativeLayout.LayoutParams deleteBtnLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        deleteBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteBtnLayoutParams.rightMargin = rightMargin;
        _deleteBtn.setLayoutParams(deleteBtnLayoutParams);

        _deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (_readonly == false)
            		deleteBtnClick();
            }
        });
        
        rLayout.addView(_deleteBtn);

        //创建取消按钮
        _cancelBtn = new ImageButton(getActivity());
        _cancelBtn.setId(CreditCardMateApplication.singleton().newViewId());

        _cancelBtn.setBackgroundResource(R.drawable.handy_album_cancel);
        RelativeLayout.LayoutParams cancelBtnLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        cancelBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        cancelBtnLayoutParams.rightMargin = rightMargin;
        _cancelBtn.setLayoutParams(cancelBtnLayoutParams);
        
        _cancelBtn.setVisibility(View.INVISIBLE);
        _cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBtnClick();
            }
        });
        
        rLayout.addView(_cancelBtn);

        //创建完成按钮
        _doneBtn = new ImageButton(getActivity());
        _doneBtn.setId(CreditCardMateApplication.singleton().newViewId());

        _doneBtn.setBackgroundResource(R.drawable.handy_album_done);
        RelativeLayout.LayoutParams doneBtnLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        doneBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        doneBtnLayoutParams.leftMargin = leftMargin;
        _doneBtn.setLayoutParams(doneBtnLayoutParams);
        
        _doneBtn.setVisibility(View.INVISIBLE);
        _doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneBtnClick();
            }
        });
        
        rLayout.addView(_doneBtn);

        return rLayout;
    }
    

    /**
     * Opens the camera/album choice sheet with two localized labels and the select and cancel
     * action names. The chosen picture path comes back to HandyAlbumReceiver as a local broadcast.
     * Any exception is logged, and the sheet simply does not show.
     */
    private void camaraBtnClick() {
    	getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
		    	CameraAlbumPickerHelper pickerHelper = new CameraAlbumPickerHelper();
		    	try {
		    		pickerHelper.showCameraAlbumPicker(HandyAlbumViewController.this, "HandyAlbumViewService.notificationNameForDidSelect", "HandyAlbumViewService.notificationNameForDidCancel", 
		    				ServiceSupportUtil.newList(new String[]{
		    						AppService.singleton().getTextByKey("handyAlbumView.sheetForCamera.title.camera"),
	    							AppService.singleton().getTextByKey("handyAlbumView.sheetForCamera.title.album")}));

				} catch (Exception e) {
					SSLog.e("CreditCardViewService.gotoHandyAlbum" , e.toString(), e);
				}
			}
		});

    }
    
    /**
     * Handles the picker's local broadcasts. On select it reads the file path wrapped under
     * "result", stores it through the service and reloads the grid; the cancel action is received
     * but changes nothing.
     */
    private class HandyAlbumReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		    if (intent.getAction().equals("HandyAlbumViewService.notificationNameForDidSelect")) {
		    	String imageFilePath = (String)CreditCardMateApplication.singleton().getWrappedDataFromLocalBroadcast(intent, "result");
		    	HandyAlbumService.singleton().addPicture(imageFilePath);
		    	refreshGridView();
		    }
		    
            if (intent.getAction().equals("HandyAlbumViewService.notificationNameForDidCancel")) {
            }
		}
    }
    
    /**
     * Enters delete mode: taps now toggle checks, and the toolbar shows cancel and done in place
     * of delete.
     */
    private void deleteBtnClick() {
    	_cancelBtn.setVisibility(View.VISIBLE);
    	_doneBtn.setVisibility(View.VISIBLE);
    	_deleteBtn.setVisibility(View.INVISIBLE);
    	checkedFlag = true;
    }
    
    /**
     * Leaves delete mode and restores the toolbar; it does not touch _checkedIds.
     */
    private void cancelBtnClick() {
    	_cancelBtn.setVisibility(View.INVISIBLE);
    	_doneBtn.setVisibility(View.INVISIBLE);
    	_deleteBtn.setVisibility(View.VISIBLE);
    	checkedFlag = false;
    }
    
    /**
     * Deletes every checked picture, on screen or not.
     */
    private void doneBtnClick() {
		
    	// The ids are copied before the list is cleared, so the service still gets them while the
    	// screen's selection empties.
    	List<String> deleteFileList = new ArrayList<String>(_checkedIds);
    	_checkedIds.clear();
    	
    	HandyAlbumService.singleton().deleteByPictureIdList(deleteFileList);
    	
    	// Leaves delete mode, then reloads so the deleted pictures drop out of the grid.
    	cancelBtnClick();
    	refreshGridView();
    }
    
    /**
     * Reloads the pictures from the service and gives the new list to both _fileList and the
     * adapter. Taps and completeBtnClick then see the same list the grid shows.
     */
    private void refreshGridView() {
    	//取得文件列表,并数组化
    	_fileList = HandyAlbumService.singleton().findAllAlbumPictures();
        _imageAdapter.setFileList(_fileList);
        _imageAdapter.notifyDataSetChanged();
    }
    
	/**
	 * 创建完成按钮,取消按钮
	 */
	private void createLeftRightButton() {
		
		// Removes the title bar's left button and puts a white "完成" label in its place, which
		// sends the checked pictures through completeBtnClick.
		_titleBarLayout.removeView(_titleBarLayout.getLeftButton());
		_leftLabelBtn = new TextView(getActivity());
	
		_leftLabelBtn.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnLayoutParams.leftMargin = leftMargin;
		_leftLabelBtn.setLayoutParams(btnLayoutParams);
	
		_leftLabelBtn.setVisibility(View.VISIBLE);

		_leftLabelBtn.setText("完成");
		_leftLabelBtn.setTextSize(18);
		_leftLabelBtn.setTextColor(Color.WHITE);
		_leftLabelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				completeBtnClick();
			}
		});
		_titleBarLayout.addView(_leftLabelBtn);

		// The right button is likewise replaced by a "取消" label, which closes the activity without
		// broadcasting anything.
		_titleBarLayout.removeView(_titleBarLayout.getRightButton());
		_rightLabelBtn = new TextView(getActivity());
		_rightLabelBtn.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams rightbtnLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rightbtnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rightbtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightbtnLayoutParams.rightMargin = rightMargin;
		_rightLabelBtn.setLayoutParams(rightbtnLayoutParams);
		_rightLabelBtn.setText("取消");
		_rightLabelBtn.setTextSize(18);
		_rightLabelBtn.setTextColor(Color.WHITE);
		_rightLabelBtn.setVisibility(View.VISIBLE);
		_rightLabelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		_titleBarLayout.addView(_rightLabelBtn);
	}

	/**
	 * Collects the HandyAlbum of each checked picture and broadcasts the list under
	 * "result", then closes the activity. An empty list is still sent when nothing is checked.
	 */
	private void completeBtnClick() {
		
		List<HandyAlbum> fileList = new ArrayList<HandyAlbum>();

    	// Walks _fileList rather than _checkedIds, so the result keeps grid order and ids no
    	// longer in the list are left out.
    	for (HandyAlbum handyAlbum : _fileList) {
    		if (_checkedIds.contains(handyAlbum.getPictureId())) {
    			fileList.add(handyAlbum);
    		}
    	}
    	
    	CreditCardMateApplication.singleton().sendWrappedLocalBroadcast("HandyAlbumViewService.notificationNameForDidSelectReadonly", fileList, "result");
    	
		getActivity().finish();
	}
	
	/**
	 * In edit mode the back button pops this view; presented, that closes its activity.
	 */
	private void addLeftBtnSetting() {
		_leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popSelf();
			}
		});
	}
	
    /**
     * Feeds the grid from a list of HandyAlbum, which must not be null because getCount reads its
     * size. getItem and getItemId return null and 0, so the click handler gets the picture from
     * the thumbnail's tag instead.
     */
    class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private List<HandyAlbum> mFileList;
        
		public List<HandyAlbum> getFileList() {
			return mFileList;
		}

		/**
		 * Replacing the list needs a notifyDataSetChanged call afterwards, as refreshGridView
		 * does.
		 */
		public void setFileList(List<HandyAlbum> mFileList) {
			this.mFileList = mFileList;
		}
		
        public ImageAdapter(Context c, List<HandyAlbum> fileList) {
            mContext = c;
            mFileList = fileList;
        } 
        
        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public Object getItem(int position) {  
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	RelativeLayout gridItem;
            // A null convertView means a new cell; otherwise the cell is reused and its check
            // mark is set again from the selection.
            if (convertView == null) {
                //创建及初始化
            	gridItem = createGridItem();
            } else {
            	gridItem = (RelativeLayout)convertView;
            }
            
            HandyAlbum handyAlbum = mFileList.get(position);
            // The cell shows the service's thumbnail file, not the full picture.
            File file = HandyAlbumService.singleton().getThumbnailByPictureId(handyAlbum.getPictureId());
            Uri uri = Uri.fromFile(file); 
            ImageView imageview = (ImageView)gridItem.getChildAt(0);
            imageview.setImageURI(uri);
            // The tag carries the HandyAlbum to ItemClick, which reads it back from child 0.
            imageview.setTag(handyAlbum); 
            gridItem.getChildAt(1).setVisibility(_checkedIds.contains(handyAlbum.getPictureId()) ? View.VISIBLE : View.INVISIBLE);
            
            return gridItem;
        }
    }

	/**
	 * Handles a tap on a cell in one of two ways, chosen by checkedFlag.
	 */
	class ItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent,// The AdapterView where the
                                                // click happened
                View v,// The view within the AdapterView that was clicked
                int position,// The position of the view in the adapter
                long id// The row id of the item that was clicked
        ) {
        	if (checkedFlag) {
        		RelativeLayout gridItem =(RelativeLayout) v;
                ImageView checkImg = (ImageView) gridItem.getChildAt(1);
                String pictureId = ((HandyAlbum) ((ImageView) gridItem.getChildAt(0)).getTag()).getPictureId();
                // remove returns true only if the id was checked, so one tap unchecks it and hides
                // the mark. Otherwise the id is added and the mark is shown.
                if (_checkedIds.remove(pictureId))
                	checkImg.setVisibility(View.INVISIBLE);
                else {
                	_checkedIds.add(pictureId);
                	checkImg.setVisibility(View.VISIBLE);
                }
        	} else {
        		RelativeLayout gridItem =(RelativeLayout) v;
        		ImageView picImg = (ImageView) gridItem.getChildAt(0);
        		HandyAlbum handyAlbum = (HandyAlbum) picImg.getTag();
        		// Outside selection mode, the tap opens the full-size picture, looked up by id, in
        		// an ImageViewController pushed on top of this view.
        		ImageViewController imageViewController = new ImageViewController();
        		imageViewController.setTitle(AppService.singleton().getTextByKey("handyAlbumView.title"));
        		imageViewController.setPicPath(HandyAlbumService.singleton().getPictureFilePathByPictureId(handyAlbum.getPictureId()));
        		pushView(imageViewController);
        	}
        }
    }
}
