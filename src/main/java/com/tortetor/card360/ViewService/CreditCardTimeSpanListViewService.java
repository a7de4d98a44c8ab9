/*
 * Backs the page that lists credit card bill details over a date range. It sets the title bar when
 * loaded and logs a show event on each appearance. searchBillDetail builds a SQLite query from the
 * filters, runs it on the local database queue and posts the rows under the caller's notification
 * name. gotoBillDetailTag pushes the tag page for one row.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.View.BillDetailRowData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class CreditCardTimeSpanListViewService extends CommonViewService {

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();

		//页面显示统计
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_creditCardTimeSpanList_Show");
	}

	@Override
	public void viewDidLoad() {
		TitleBar titleBar = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
		String title = titleBar.getTitleTextView().getText().toString();
		this.titleState = 2; //显示标题
		this.leftState = 1; //显示左侧按钮
		super.viewDidLoad();

		setTitleSetting(this.titleState, title);
		setLeftButtonSetting(this.leftState);
	}



	private void setTitleSetting(int titleState, String title) {
		if (titleState == 2) {
			//显示标题
			this._titleLabelText.setText(title);
		}
	}

	private void setLeftButtonSetting(int leftState) {
		if (leftState == 1) {
			//有效显示左侧第一个按钮
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}

	//转义单引号,避免拼接SQL时被注入
	private static String escapeSqlValue(String value) {
		if (value == null) {
			return null;
		}
		// Doubles each single quote so the value stays inside its quoted literal, e.g. O'Neil
		// becomes O''Neil; null is returned unchanged.
		return value.replace("'", "''");
	}

	public void searchBillDetail(String bankType, String categoryCode,
			String startDate, String endDate, String keyword, String notification) {
		//数据库从此查询
		final StringBuilder sql	= new StringBuilder();
		// DISTINCT folds duplicate rows the joins can yield, such as one bill detail with several
		// tag pictures that all give the same tagPicFlag.
		sql.append(" SELECT DISTINCT A.*"); 
		sql.append("      , B.categoryCode AS categoryCode");
		sql.append("      , B.remark AS remark");
		sql.append("      , B.hideDescFlg AS hideDescFlg");
		// tagPicFlag is 1 when a joined picture row has an id other than '0', and 0 when there is
		// no picture row or its id is null or '0'.
		sql.append("      , CASE WHEN IFNULL(C.billDetailTagPicId, '0') = '0' THEN 0 ELSE 1 END AS tagPicFlag");
		sql.append("   FROM BillDetail A");
		sql.append("   LEFT JOIN BillDetailTag B");
		sql.append("          ON A.billDetailId = B.billDetailId"); 
		sql.append("   LEFT JOIN BillDetailTagPic C");
		sql.append("          ON B.billDetailId = C.billDetailId");
		// The user and date bounds are always applied, the dates inclusively; the bank, category
		// and keyword filters are skipped when their argument is the empty string.
		sql.append(ObjCStringFormat.stringWithFormat("  WHERE A.userId = '%@'", LoginService.singleton().getCurrentLoginUser().getUserId()));
		if (!"".equals(bankType)) {
			sql.append(ObjCStringFormat.stringWithFormat("    AND A.bankType = '%@'", escapeSqlValue(bankType)));
		}
		sql.append(ObjCStringFormat.stringWithFormat("    AND A.transDate >= '%@'", escapeSqlValue(startDate)));
		sql.append(ObjCStringFormat.stringWithFormat("    AND A.transDate <= '%@'", escapeSqlValue(endDate)));	
		if (!"".equals(categoryCode)) {
			// Because this tests a column of the left-joined tag table in WHERE, details with no
			// tag row drop out whenever a category is given.
			sql.append(ObjCStringFormat.stringWithFormat("    AND B.categoryCode = '%@'", escapeSqlValue(categoryCode)));
		}
		if (!"".equals(keyword)) {
			// %% gives a literal percent, so keyword abc becomes like '%abc%'. The parenthesis
			// opened here closes in the next append, so the description and remark matches are
			// ORed inside the AND.
			sql.append(ObjCStringFormat.stringWithFormat("    AND (A.description like '%%%@%%'", escapeSqlValue(keyword)));
			sql.append(ObjCStringFormat.stringWithFormat("     or B.remark like '%%%@%%')", escapeSqlValue(keyword)));
		}
		sql.append("  ORDER BY A.transDate, A.bankType, A.rowNum");
		
		// The SQL runs off the calling thread. Each run opens its own DBDataUtil and closes it in
		// finally. On an exception the error is only logged and no notification is posted.
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
			@Override
			public void run() {
				DBDataUtil dbDataUtil = null;
				try {
					dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
					List <BillDetailRowData> dataList = dbDataUtil.getSqliteUtil().findDataList(sql.toString(), BillDetailRowData.class);
					AppService.singleton().getDataService().postNotification(
							notification, dataList);
				} catch (Exception e) {
					SSLog.e("CreditCardCalendarViewService.searchBillCalendarDay", e.toString(), e);
				} finally {
					if (dbDataUtil != null) {
						dbDataUtil.close();
					}
				}
			}
		});
	}

	public void gotoBillDetailTag(final String billDetailId) {
		// Navigation is posted to the UI thread, and the new page gets billDetailId as its
		// transition parameter.
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonWebViewController vc = new CommonWebViewController(CreditCardBillDetailTagViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("creditCardBillDetailTagView.title"));
				vc.setLocalPage("creditCardBillDetailTag.html");
				vc.setTransitionParam(billDetailId, "billDetailId");
				((CommonWebViewController) getThisView()).pushPageView(vc, true);
			}
		});	
	}
}
