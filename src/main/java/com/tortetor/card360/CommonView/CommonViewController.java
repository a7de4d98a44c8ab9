/*
 * Builds the base screen for view controllers: a full-size white RelativeLayout whose only child
 * at creation is a title bar of fixed height. onCreateView records the container id, gets the bar
 * from createTitleBarLayout, sizes it and adds it to the layout. createTitleBarLayout swaps the
 * bar's own title text for a centered label on a background image and sets up a left button. The
 * label copies _title when the bar is built, so setTitle has to be called before onCreateView for
 * the text to show.
 */
package com.tortetor.card360.CommonView;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortetor.card360.Common.AppConstants;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.R;
import com.ralvevex.android.webcore.BaseViewController;
import com.ralvevex.android.webviewutil.TitleBar;

public class CommonViewController extends BaseViewController {

    protected RelativeLayout _toolbarLayout;
    protected TitleBar _titleBarLayout;
    protected TextView _titleLabelText;

    protected Button _leftBtn;
    protected Button _rightBtn;
    protected TextView _leftLabelBtn;
    protected TextView _rightLabelBtn;

    /**
     * Static, so a change affects every controller whose title bar is built afterward; it is
     * applied as a left margin in raw pixels to the left button.
     */
    protected static int leftMargin = 15;
    protected static int rightMargin = 15;

    /**
     * Read once, when the title bar is built; changing it later does not update _titleLabelText.
     */
    private String _title;

    public String getTitle() {
        return _title;
    }

    public void setTitle(String value) {
        _title = value;
    }

    @Override
    public int getViewContainerId() {
        return _viewContainerId;
    }

    @Override
    public void setViewContainerId(int value) {
        _viewContainerId = value;
    }

    /**
     * Set through the setter, and replaced in onCreateView by the container's id when a container
     * is passed.
     */
    private int _viewContainerId;

    @Override
    public int getBackStackEntryId() {
        return _entryId;
    }

    @Override
    public void setBackStackEntryId(int value) {
        _entryId = value;
    }

    private int _entryId;
    protected RelativeLayout _contentLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null container, the id set earlier through setViewContainerId is kept.
        if (container != null) {
            _viewContainerId = container.getId();
        }

        _contentLayout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        _contentLayout.setLayoutParams(contentLayoutParams);
        _contentLayout.setBackgroundColor(Color.WHITE);
        // Subclasses can override createTitleBarLayout to supply a different bar; whatever it
        // returns is sized and added below.
        _titleBarLayout = createTitleBarLayout();

        // Title bar is 44dp high.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CommonViewService.NaviTitleBarHeight, CreditCardMateApplication.singleton().getResources().getDisplayMetrics());
        // The density-independent height is converted to pixels for the current screen, e.g. 44 at
        // density 3.0 gives 132 pixels, and the int cast drops any fraction.
        final ViewGroup.LayoutParams titleLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        _titleBarLayout.setLayoutParams(titleLayoutParam);

        if (_titleBarLayout != null)
            _contentLayout.addView(_titleBarLayout);

        return _contentLayout;
    }

    /**
     * Besides returning the bar, this fills _titleLabelText and _leftBtn, so those fields stay
     * null until onCreateView has run.
     */
    protected TitleBar createTitleBarLayout() {
        final TitleBar titleBarLayout = new TitleBar(getActivity());
        titleBarLayout.setBackgroundColor(AppConstants.titleColor);
        titleBarLayout.setId(CreditCardMateApplication.singleton().newViewId());
        titleBarLayout.setClickable(true);

        // Replace the default title text with a centered label on a background image.
        titleBarLayout.removeView(titleBarLayout.getTitleTextView());
        RelativeLayout rLayout = new RelativeLayout(getActivity());
        rLayout.setId(CreditCardMateApplication.singleton().newViewId());
        Drawable backImg = getResources().getDrawable(R.drawable.navi_center_back_2x);
        // The label container is half the drawable's intrinsic size, e.g. a 200x60 image gives a
        // 100x30 box, centered in the bar with 5-pixel vertical margins.
        int imgHeight = backImg.getIntrinsicHeight() / 2;
        int imgWidth = backImg.getIntrinsicWidth() / 2;
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
        rLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rLayoutParams.topMargin = 5;
        rLayoutParams.bottomMargin = 5;
        rLayout.setLayoutParams(rLayoutParams);
        rLayout.setBackgroundDrawable(backImg);
        rLayout.setGravity(Gravity.CENTER);
        _titleLabelText = new TextView(getActivity());
        _titleLabelText.setId(CreditCardMateApplication.singleton().newViewId());
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.topMargin = 5;
        textLayoutParams.bottomMargin = 5;
        _titleLabelText.setLayoutParams(textLayoutParams);
        _titleLabelText.setTextSize(22);
        _titleLabelText.setText(_title);
        // Text size 22 is in scaled pixels, the TextView default unit, so it follows the user's
        // font-size setting.
        _titleLabelText.setTextColor(Color.rgb(147, 104, 69));
        _titleLabelText.setClickable(true);
        rLayout.addView(_titleLabelText);
        titleBarLayout.addView(rLayout);

        // Reuses the title bar's own left button when it has one; otherwise creates one with a
        // fresh id and adds it to the bar.
        _leftBtn  = titleBarLayout.getLeftButton();
        if (_leftBtn == null) {
            _leftBtn = new Button(getActivity());
            _leftBtn.setId(CreditCardMateApplication.singleton().newViewId());
            titleBarLayout.addView(_leftBtn);
        }
        Drawable leftBtnDrawable = getActivity().getResources().getDrawable(R.drawable.btn_back_2x);
        // The left button is likewise half its drawable's intrinsic size, vertically centered and
        // pinned to the bar's left edge.
        imgHeight = leftBtnDrawable.getIntrinsicHeight() / 2;
        imgWidth = leftBtnDrawable.getIntrinsicWidth() / 2;
        RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
        btnLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        btnLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnLayoutParams.leftMargin = leftMargin;
        _leftBtn.setLayoutParams(btnLayoutParams);
        _leftBtn.setBackgroundDrawable(leftBtnDrawable);
        // Forced visible, so it shows even if the bar's own button had been hidden.
        _leftBtn.setVisibility(View.VISIBLE);
        return titleBarLayout;
    }
}
