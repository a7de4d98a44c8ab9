/*
 * Full-screen viewer for one photo of a stored card, with a back button and a delete button in its
 * title bar. The caller sets the card info and the photo index before the view is created.
 * onCreateView lets the base class build its layout and then adds the image under _titleBarLayout.
 * Delete removes that photo through UserCardPicService and then closes the view, and so does Back,
 * without deleting.
 */
package com.tortetor.card360;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortetor.card360.Common.AppConstants;
import com.tortetor.card360.CommonView.CommonViewController;
import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.data.DB.UserCardInfo;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.UserCardPicService;
import com.ralvevex.android.webviewutil.TitleBar;

import java.io.File;

public class UserCardInfoImageViewController extends CommonViewController {
	
	/**
	 * 當前卡片資訊
	 */
	private UserCardInfo userCardInfo;

	public UserCardInfo getUserCardInfo() {
		return userCardInfo;
	}

	public void setUserCardInfo(UserCardInfo userCardInfo) {
		this.userCardInfo = userCardInfo;
	}

	/**
	 * 卡片照片索引
	 */
	private int cardPicIndex;

	public int getCardPicIndex() {
		return cardPicIndex;
	}

	public void setCardPicIndex(int cardPicIndex) {
		this.cardPicIndex = cardPicIndex;
	}
	
	/**
	 * 圖像類型
	 */
	String _imageType;

	public String getImageType() {
		return _imageType;
	}

	public void setImageType(String _imageType) {
		this._imageType = _imageType;
	}
	
	/**
	 * 圖像ID
	 */
	String _picId;
	
	public String getPicId() {
		return _picId;
	}

	public void setPicId(String _picId) {
		this._picId = _picId;
	}
	
	/**
	 * 照片顯示
	 */
	ImageView _picView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class must run first, because createImageView reads _titleBarLayout and adds to
		// _contentLayout, which it expects to be set by then.
		super.onCreateView(inflater, container, savedInstanceState);
		createImageView();
		return _contentLayout;
	}
	
	/**
	 * 創建TopBar
	 */
	@Override
	protected TitleBar createTitleBarLayout() {
		//創建titleBar
		TitleBar titleBarLayout = new TitleBar(getActivity());
		titleBarLayout.setBackgroundColor(AppConstants.titleColor);
		titleBarLayout.setId(CreditCardMateApplication.singleton().newViewId());
		titleBarLayout.setClickable(true);
		// The bar height is NaviTitleBarHeight in dp, converted to pixels with the display
		// density. For example, 44 dp at density 2.0 would give 88 px.
		int titleBarHeight = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, CommonViewService.NaviTitleBarHeight, CreditCardMateApplication.singleton().getResources().getDisplayMetrics());
		RelativeLayout.LayoutParams titleLayoutParam = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleBarHeight);
		titleBarLayout.setLayoutParams(titleLayoutParam);

		_leftBtn = titleBarLayout.getLeftButton();
		// If the title bar already has a left button, that button is reused; otherwise a new one
		// is created and added to the bar.
		if(_leftBtn == null){
			_leftBtn = new Button(getActivity());
			_leftBtn.setId(CreditCardMateApplication.singleton().newViewId());
			titleBarLayout.addView(_leftBtn);
		}
		Drawable leftBtnDrawable = getActivity().getResources().getDrawable(R.drawable.btn_back_2x);
		// The back button gets half the drawable's intrinsic size, so a 60x40 px image gives a
		// 30x20 px button.
		int imgHeight = leftBtnDrawable.getIntrinsicHeight() / 2;
		int imgWidth = leftBtnDrawable.getIntrinsicWidth() / 2;

		RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
		btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		btnLayoutParams.leftMargin = leftMargin;
		_leftBtn.setLayoutParams(btnLayoutParams);
		_leftBtn.setBackgroundDrawable(leftBtnDrawable);
		_leftBtn.setVisibility(View.VISIBLE);
		_leftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popSelf();
			}
		});

		// If _rightLabelBtn is already set, it is reused rather than recreated. Either way it gets
		// new layout rules, the delete text and a click handler.
		if(_rightLabelBtn == null){
			_rightLabelBtn = new TextView(getActivity());
			_rightLabelBtn.setId(CreditCardMateApplication.singleton().newViewId());
		}
		RelativeLayout.LayoutParams rightBtnLayoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rightBtnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        rightBtnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rightBtnLayoutParams.rightMargin = rightMargin;
        _rightLabelBtn.setLayoutParams(rightBtnLayoutParams);
        _rightLabelBtn.setVisibility(View.VISIBLE);
        _rightLabelBtn.setText(AppService.singleton().getTextByKey("title.btn.delete"));
        _rightLabelBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				deleteBtnClick();
			}
		});
        titleBarLayout.addView(_rightLabelBtn);
        return titleBarLayout;
	}
	
	private void createImageView(){
		_picView = new ImageView(getActivity());
		_picView.setId(CreditCardMateApplication.singleton().newViewId());
		RelativeLayout.LayoutParams ivItemParams = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Placing the image below the title bar's id keeps the bar visible above the photo.
		ivItemParams.addRule(RelativeLayout.BELOW, _titleBarLayout.getId());
		_picView.setLayoutParams(ivItemParams);
        
        String picId;
        if(this.cardPicIndex == 0){
        	picId = this.userCardInfo.getCardPic0();
        }else{
        	picId = this.userCardInfo.getCardPic1();
        }
        File picFile = UserCardPicService.singleton().getPictureByPictureId(picId);
        // When no file is returned for the photo id, the image view is never added and the page
        // shows only the title bar.
        if(picFile != null){
			Uri uri = Uri.fromFile(picFile);
			_picView.setImageURI(uri);
			_contentLayout.addView(_picView);
        }
	}
	
	/**
	 * Passes the photo index with the card's user id, bank type, partial number and owner name to
	 * choose the photo to delete. It then closes this view with no confirmation step.
	 */
	private void deleteBtnClick(){
		UserCardPicService.singleton().deleteCardPic(
				this.cardPicIndex,
				this.userCardInfo.getUserId(),
				this.userCardInfo.getBankType(),
				this.userCardInfo.getCardPartialNum(),
				this.userCardInfo.getOwnerName());
		popSelf();
	}
}
