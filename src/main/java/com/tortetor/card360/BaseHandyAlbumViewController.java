/*
 * Shows the device's external-storage images in a grid inside the shared view-controller frame,
 * and reports a chosen image through a local broadcast. onCreateView builds the grid and its
 * adapter over an empty list. onStart then starts a background thread that queries MediaStore for
 * the images and their thumbnail paths, and hands the results to the adapter one at a time on the
 * UI thread. Tapping a cell broadcasts that image's file path under the name given to the
 * constructor and pops the controller. The volatile loadFlag, cleared in onDestroy, is what the
 * loader thread checks to stop early.
 */
package com.tortetor.card360;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortetor.card360.CommonView.CommonViewController;
import com.tortetor.card360.data.DB.HandyAlbum;
import com.tortetor.card360.data.DB.SysHandyAlbum;
import com.ralvevex.android.util.SSLog;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class BaseHandyAlbumViewController extends CommonViewController {

	protected ImageButton _cancelBtn;
	protected ImageButton _doneBtn;
	/**
	 * 标记是否已经被选取
	 */
	private boolean checkedFlag = false;
	/**
	 * 用于线程停止标志
	 */
	private volatile boolean loadFlag = true;
	protected static final String IMG_PATH_NAME = "CreditCardMateTmp";
	private static final String[] STORE_IMAGES = {
			Media._ID, Media.DATA,Media.DISPLAY_NAME
	};
	/**
	 * Starts as the empty list the adapter is built on. The loader thread then reassigns it to the
	 * full query result and walks it, while the adapter is switched to a separate list that grows
	 * on the UI thread.
	 */
	private List<SysHandyAlbum> _fileList;
	/**
	 * 每个图片的父控件，包括图片内容和选中标记
	 *
	 */
	private RelativeLayout _gridItem;
	/**
	 * 定义每个图片的控件
	 *
	 */
	private ImageView _ivItem;
	/**
	 * 内置相册的勾选图标
	 *
	 */
	private ImageView _ivAlbumCheck;


	/**
	 * <p>
	 * Description:
	 * </p>
	 * 显示内置相册内图片的网格控件
	 *
	 */
	private GridView _gridView;
	/**
	 * 内置相册中图片的每一栏的全部控件的高度
	 *
	 */
	private int _itemHeight;
	/**
	 * 内置相册每一栏上图片控件的列数
	 *
	 */
	private int _columnCount;
	/**
	 * 内置相册列表的图片适配器
	 *
	 */
	private ImageAdapter _imageAdapter;

	/**
	 * Broadcast name used when a single cell is tapped. Only the one-argument constructor sets it,
	 * so it stays null after the no-argument constructor.
	 */
	private String _notificationNameForDidSelect;

	String[] projection = new String[] { Media._ID, Media.DATA };

	private boolean _readonly = false;
	public BaseHandyAlbumViewController() {

	}
	public BaseHandyAlbumViewController(String notificationNameForDidSelect) {
		_notificationNameForDidSelect = notificationNameForDidSelect;
	}

	/**
	 * <p>
	 * Title: getColumnCount
	 * </p>
	 * <p>
	 * Description: 获取每一列的图片个数
	 * </p>
	 * 
	 * @return
	 */
	public int getColumnCount() {

		// createGridView reads this value once and uses it only when it is non-zero.
		return _columnCount;
	}

	/**
	 * <p>
	 * Title: setColumnCount
	 * </p>
	 * <p>
	 * Description: 设置每一列的图片个数
	 * </p>
	 * 
	 * @param counts
	 */
	public void setColumnCount(int counts) {

		// Takes effect only if called before onCreateView builds the grid. A value of 0 keeps the
		// four columns set there.
		_columnCount = counts;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		_titleLabelText.setText("系统相册");
		_fileList = new ArrayList<SysHandyAlbum>();
		// At first the grid and its adapter share the empty _fileList, and the images arrive later
		// from the loader started in onStart.
		createGridView(_fileList);
		_contentLayout.addView(_gridView);
		return _contentLayout;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Images are queried off the UI thread. loadFlag is checked before the query and after
		// each item, so onDestroy stops the loader at its next check. The grid's list is changed
		// only on the UI thread, through the activity of this start.
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			public void run() {

				// 如果在可见期间读取数估标志false，停止读取数据
				if (!loadFlag) {
					return;
				}

				// Two content-resolver queries per image run here, off the UI thread. The result
				// replaces _fileList while the adapter still points at its earlier list.
				_fileList =	findAllAlbumPictures();

				//情况部分显示队列数据
				final List<SysHandyAlbum> picList = new ArrayList<SysHandyAlbum>();
				// The adapter is switched to a list that starts empty and grows by one item per
				// step. Each step asks the UI thread to add the item and refresh the grid, then
				// sleeps 50 ms; for example, 200 images take at least 10 seconds to fill in.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// This has to run on the UI thread before any item is posted, because the
						// adds below go to picList and show only once the adapter reads from it.
						_imageAdapter.setFileList(picList);
					}
				});
				for (int i=0; i<_fileList.size(); i++) {
					// The item is captured as final so each posted runnable adds exactly its own
					// record. Posts run in order, so cells appear in the query's title order.
					final SysHandyAlbum picture = _fileList.get(i);
					// 停止线程
					if (!loadFlag) {
						return;
					}
					activity.runOnUiThread(new Runnable() {
						public void run() {
							picList.add(picture);
							_imageAdapter.notifyDataSetChanged();
						}
					});
					//网格图片现实一张一张操作的感觉
					try {
						// An interrupt is swallowed and the loop goes on; only loadFlag ends it
						// early.
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}

			}
		}).start();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Builds the grid below the title bar, filling the rest of the content layout, with one
	 * adapter over fileList and one click handler. The cell size is derived from the display
	 * width.
	 */
	private void createGridView(List<SysHandyAlbum> fileList) {

		_gridView = new GridView(getActivity());
		_gridView.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.BELOW, _titleBarLayout.getId());
		_gridView.setLayoutParams(layoutParams);

		// 默认设置为4列
		_gridView.setNumColumns(4);
		WindowManager wm = (WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE);
		int w = wm.getDefaultDisplay().getWidth();
		// Takes the width minus 50 pixels and splits it into four. For example, a 1080-pixel
		// display gives (1080 - 50) * 0.25 = 257.5, truncated to 257.
		int columnWidth = (int) ((w - 50) * 0.25);
		_gridView.setNumColumns(4);
		_gridView.setColumnWidth(columnWidth);
		// Cells are square: createGridItem uses this one value for the width and height of both
		// the cell and its image.
		_itemHeight = columnWidth;
		
		SSLog.d("_itemHeight======","_itemHeight======"+String.valueOf(_itemHeight));
		// A count from setColumnCount replaces the four columns, but the column width and cell
		// size above are still computed for four.
		if (_columnCount != 0) {

			_gridView.setNumColumns(_columnCount);

		}

		_gridView.setVerticalSpacing(10);
		_gridView.setHorizontalSpacing(10);
		// With STRETCH_COLUMN_WIDTH the grid widens the columns to fill leftover space, while each
		// cell keeps its fixed _itemHeight size.
		_gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		_gridView.setGravity(Gravity.CENTER);

		_imageAdapter = new ImageAdapter(this.getActivity(), fileList);
		_gridView.setAdapter(_imageAdapter);
		_gridView.setOnItemClickListener(new ItemClick());
	}

	/**
	 * Builds one square cell holding a single ImageView at child index 0, which getView and
	 * onItemClick find by that index. Each call also overwrites the _gridItem and _ivItem fields
	 * with the newest cell.
	 */
	private RelativeLayout createGridItem() {
		_gridItem = new RelativeLayout(getActivity());
		_gridItem.setId(CreditCardMateApplication.singleton().newViewId());
		AbsListView.LayoutParams gridItemParams = new AbsListView.LayoutParams(
				_itemHeight, _itemHeight);

		_gridItem.setLayoutParams(gridItemParams);

		_ivItem = new ImageView(getActivity());
		_ivItem.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams ivItemParams = new RelativeLayout.LayoutParams(
				_itemHeight, _itemHeight);

		ivItemParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		_ivItem.setLayoutParams(ivItemParams);
		_gridItem.addView(_ivItem);

		return _gridItem;
	}

	/**
	 * Replaces the title bar's left and right buttons with text labels. The left label runs
	 * completeBtnClick, and the right label pops this controller without any broadcast.
	 */
	private void createLeftRightButton()
	{
		// The old view is removed before its replacement is added, so each side of the bar holds
		// one view.
		_titleBarLayout.removeView(_titleBarLayout.getLeftButton());
		_leftLabelBtn = new TextView(getActivity());
		_leftLabelBtn.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnLayoutParams.leftMargin = leftMargin;
		_leftLabelBtn.setLayoutParams(btnLayoutParams);
		_leftLabelBtn.setVisibility(View.VISIBLE);
		_leftLabelBtn.setText("完成");
		_leftLabelBtn.setTextSize(18);
		_leftLabelBtn.setTextColor(Color.WHITE);
		_leftLabelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				completeBtnClick();
			}
		});
		_titleBarLayout.addView(_leftLabelBtn);

		_titleBarLayout.removeView(_titleBarLayout.getRightButton());
		_rightLabelBtn = new TextView(getActivity());
		_rightLabelBtn.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams rightbtnLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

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
				popSelf();
			}
		});
		_titleBarLayout.addView(_rightLabelBtn);
	}
	/**
	 * Visits only the cells currently attached to the grid, since getChildCount counts attached
	 * children and not every adapter item. It collects the tags of cells whose second child is
	 * visible, broadcasts that list under a fixed name, then pops.
	 */
	private void completeBtnClick()
	{
		List<HandyAlbum> fileList = new ArrayList<HandyAlbum>();
		for (int i = 0; i < _gridView.getChildCount(); i++) {
			RelativeLayout gridItem = (RelativeLayout) _gridView
					.getChildAt(i);
			ImageView picView = (ImageView) gridItem.getChildAt(0);
			ImageView checkImg = (ImageView) gridItem.getChildAt(1);
			if (checkImg.getVisibility() == View.VISIBLE) {
				HandyAlbum handyAlbum = (HandyAlbum)picView.getTag();
				fileList.add(handyAlbum);
			}
		}
		CreditCardMateApplication.singleton().sendWrappedLocalBroadcast(
                "HandyAlbumViewService.notificationNameForSystemHandyalbumSelect", fileList,
                "result");
		this.popSelf();
	}

	/**
	 * Queries every external image sorted by title and skips rows with no ID or path. For each
	 * kept row it runs a second query for that image's thumbnails. With several thumbnail rows the
	 * last one read wins; with none, no thumbnail path is set here and getView falls back to
	 * MediaStore by ID.
	 */
	private List<SysHandyAlbum> findAllAlbumPictures()
	{

		List<SysHandyAlbum> picList = new ArrayList<SysHandyAlbum>();
		String[] projection = new String[] { Media._ID, Media.DATA };
		String[] thumbProjection = new String[] { Thumbnails.DATA,Thumbnails.IMAGE_ID};
		Cursor cursor = CreditCardMateApplication.singleton().getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
				projection, null, null, Media.TITLE);
		while(cursor.moveToNext())
		{
			SysHandyAlbum data = new SysHandyAlbum();

			String id = cursor.getString(cursor
					.getColumnIndexOrThrow(Media._ID));
			String path = cursor.getString(cursor
					.getColumnIndexOrThrow(Media.DATA));
			if(id == null || path == null)
			{
				continue;
			}
			data.setPicId(id);
			data.setPath(path);
			data.setType(1);
			Cursor thumbnailsCur =  CreditCardMateApplication.singleton().getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					thumbProjection, "image_id= ?",
					new String[] { id }, null);
			while(thumbnailsCur.moveToNext())
			{
				// Media.DATA and Thumbnails.DATA both name the _data column, so this reads the
				// thumbnail's file path from thumbProjection.
				data.setThumbnailsPath(thumbnailsCur.getString(thumbnailsCur
						.getColumnIndexOrThrow((MediaStore.Images.Media.DATA))));
			}
			// Each per-image cursor is closed before the next row, so only one thumbnail cursor is
			// open at a time.
			thumbnailsCur.close();
			picList.add(data);
		}
		cursor.close();
		return picList;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The loader sees the cleared flag at its next check, either before the query or after
		// posting an item.
		loadFlag = false;
	}

	// 描述：相册图片的适配器
	class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private List<SysHandyAlbum> mFileList;

		@SuppressWarnings("unused")
        public List<SysHandyAlbum> getFileList() {

			return mFileList;

		}

		/**
		 * Swaps the backing list without notifying the grid. The loader refreshes the grid itself
		 * with notifyDataSetChanged after each add.
		 */
		public void setFileList(List<SysHandyAlbum> mFileList) {

			this.mFileList = mFileList;

		}

		public ImageAdapter(Context c, List<SysHandyAlbum> fileList) {

			mContext = c;

			this.mFileList = fileList;

		}

		@Override
		public int getCount() {

			// Called on the UI thread, and the list it counts only grows through runnables posted
			// to that same thread.
			return mFileList.size();

		}

		@Override
		public Object getItem(int index) {

			return mFileList.get(index);

		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout gridItem;
			// A recycled cell is reused as it is. Its image and tag are both overwritten below, so
			// it shows no stale picture.
			if (convertView == null) {

				gridItem = createGridItem();

			} else {
				gridItem = (RelativeLayout) convertView;
			}

			SysHandyAlbum handyAlbum = mFileList.get(position);

			ImageView imageview = (ImageView) gridItem.getChildAt(0);

			// A stored thumbnail path is shown by parsing it as a URI. Otherwise MediaStore
			// supplies a micro thumbnail by image ID on the UI thread, which needs the ID to parse
			// as a long.
			if(handyAlbum.getThumbnailsPath()!=null && !"".equals(handyAlbum.getThumbnailsPath()))
			{
				Uri uri = Uri.parse(handyAlbum.getThumbnailsPath());
				imageview.setImageURI(uri);
			}
			else
			{
				Bitmap img = MediaStore.Images.Thumbnails.getThumbnail(
						getActivity().getContentResolver(),
						Long.parseLong(handyAlbum.getPicId()),
						MediaStore.Images.Thumbnails.MICRO_KIND,
						new BitmapFactory.Options());
				imageview.setImageBitmap(img);
			}
			// The tag ties the cell to its record, and onItemClick reads it back from this
			// ImageView.
			imageview.setTag(handyAlbum);

			return gridItem;

		}

	}

	/**
	 * <p>
	 * Description:选取相片列表里的一则
	 * 
	 */
	class ItemClick implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
			// The clicked view is a cell built by getView, so its first child is the ImageView
			// whose tag holds the record. That record's path is broadcast, then the controller
			// pops.
			RelativeLayout gridItem = (RelativeLayout) v;
			ImageView picImg = (ImageView) gridItem.getChildAt(0);
			SysHandyAlbum handyAlbum = (SysHandyAlbum)picImg.getTag();
			CreditCardMateApplication.singleton().sendWrappedLocalBroadcast(
                    _notificationNameForDidSelect, handyAlbum.getPath(),
                    "result");
			popSelf();
		}
	}

}
