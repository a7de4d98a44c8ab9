/*
 * Shows one picture at full size below a title bar whose back button pops this view. The caller
 * must set the picture path with setPicPath before the view is created, because createImageView
 * reads it while building the view.
 */
package com.tortetor.card360;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tortetor.card360.Common.AppConstants;
import com.tortetor.card360.CommonView.CommonViewController;
import com.ralvevex.android.webviewutil.TitleBar;

public class ImageViewController extends CommonViewController {
	
	ImageView _picView;
	
	String _picPath;
	String _imageType;
	
	public String getPicPath() {
		return _picPath;
	}

	public void setPicPath(String picPath) {
		this._picPath = picPath;
	}

	public String getImageType() {
		return _imageType;
	}

	public void setImageType(String _imageType) {
		this._imageType = _imageType;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        
		createImageView();

        return _contentLayout;
    }
	
    @Override
    protected TitleBar createTitleBarLayout() {
        // Replaces the base title bar so that the left button always exists and shows the back
        // image.
        TitleBar titleBarLayout = new TitleBar(getActivity());
        titleBarLayout.setBackgroundColor(AppConstants.titleColor);
        titleBarLayout.setId(CreditCardMateApplication.singleton().newViewId());
        titleBarLayout.setClickable(true);
        /* 创建返回按钮*/
        this._leftBtn = titleBarLayout.getLeftButton();
        // 标题栏没有返回按钮时新建一个
        if (this._leftBtn == null) {
        	this._leftBtn = new Button(getActivity());
        	this._leftBtn.setId(CreditCardMateApplication.singleton().newViewId());
        	titleBarLayout.addView(this._leftBtn);
        }

        Drawable leftBtnDrawable = this.getActivity().getResources().getDrawable(R.drawable.btn_back_2x);
        // The back drawable is shown at half its intrinsic size; for example, an 88 x 60 drawable
        // becomes a 44 x 30 button.
        int imgHeight = leftBtnDrawable.getIntrinsicHeight() / 2;
        int imgWidth = leftBtnDrawable.getIntrinsicWidth() / 2;
        
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
    	btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
        btnLayoutParams.leftMargin = leftMargin;
        this._leftBtn.setLayoutParams(btnLayoutParams);
        
        this._leftBtn.setBackgroundDrawable(leftBtnDrawable);
        this._leftBtn.setVisibility(View.VISIBLE);
        
        this._leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popSelf();
			}
		});
        
        return titleBarLayout;
    }
	

	private void createImageView() {
		_picView = new ImageView(getActivity());
		_picView.setId(CreditCardMateApplication.singleton().newViewId());
		
		RelativeLayout.LayoutParams ivItemParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		ivItemParams.addRule(RelativeLayout.BELOW, _titleBarLayout.getId());
		
		_picView.setLayoutParams(ivItemParams);
		
		// The stored path is passed to Uri.parse rather than Uri.fromFile, so it is used exactly
		// as given.
		Uri uri = Uri.parse(_picPath); 
		
		_picView.setImageURI(uri);
		
        _contentLayout.addView(_picView);
	}
}
