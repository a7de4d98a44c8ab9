/*
 * Backs the bill search page: it sets up the title and back button on load, queries the local Bill
 * table for the current user on the local-DB queue, and publishes results through postNotification
 * under the caller's notification name. searchBillData returns the matching bills,
 * searchBillMinYear returns the year of the oldest bill, and gotoBillDetail opens one bill's
 * monthly list. Filter values are passed through escapeSqlText before they go into single-quoted
 * SQL literals.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 账单搜索页面的服务类
 */
public class BillSearchViewService extends CommonViewService {

	//友盟统计 - VIEW记录
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_billSearch_Show");
	}
		
	/**
	 * VIEW加载完毕
	 */
	@Override
	public void viewDidLoad() {
		
		//设置标题
		TitleBar _titleBarLayout = ((CommonWebViewController)this.getThisView()).getTitleBarLayout();
		// The title is captured before super.viewDidLoad() and restored by setTitleSetting
		// afterwards.
		String _titleStr = _titleBarLayout.getTitleTextView().getText().toString();
		titleState = 2;
		leftState = 1;

		//CommonViewService的VIEW加载完毕
		super.viewDidLoad();
		
		//画面标题的设置
		this.setTitleSetting(titleState, _titleStr);
		
		//画面左按钮的设置
		this.setLeftButtonSetting(leftState);
	}
	
	/**
	 * 查询账单信息
	 * @param notification
	 */
	public void searchBillData(final String bankType, final String startYearMonth, final String endYearMonth, final String notification){
		
		// The SQL is built on the caller's thread and only executed on the local-DB queue.
		StringBuilder _sbSql = new StringBuilder();
		_sbSql.append(" SELECT A.bankType AS bankType");
		_sbSql.append("      , A.billMonth AS billMonth");
		_sbSql.append("      , A.userName AS userName");
		_sbSql.append("      , A.billId AS billId");
		_sbSql.append("   FROM Bill A");
		_sbSql.append(ObjCStringFormat.stringWithFormat("  WHERE A.userId = '%@'", LoginService.singleton().getCurrentLoginUser().getUserId()));
		// An empty bankType drops the bank filter and returns every bank.
		if(!"".equals(bankType)){
			_sbSql.append(ObjCStringFormat.stringWithFormat("    AND A.bankType = '%@'", escapeSqlText(bankType)));
		}
		// The month bounds are compared as text and both are inclusive, so bounds 201401 and
		// 201412 keep bills for both of those months.
		_sbSql.append(ObjCStringFormat.stringWithFormat("    AND A.billMonth  >= '%@'", escapeSqlText(startYearMonth)));
		_sbSql.append(ObjCStringFormat.stringWithFormat("    AND A.billMonth  <= '%@'", escapeSqlText(endYearMonth)));
		// Rows come grouped by bankType ascending, with the newest month first within each bank.
		_sbSql.append("    order by A.bankType, A.billMonth desc");
		
		final StringBuilder sql = _sbSql;
		
		AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(
				new Runnable(){
					public void run() {
						
						DBDataUtil _dbDataUtil = null;
						
						try {
							
							_dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

							// Columns are aliased to Bill property names for findDataList; on an
							// exception only a log entry is written and nothing is posted.
							List<Bill> _dataList = _dbDataUtil.getSqliteUtil().findDataList(sql.toString(), Bill.class);

							AppService.singleton().getDataService().postNotification(notification, _dataList);
							
						} catch (Exception e) {
							SSLog.e("BillSearchViewService.searchBillData", e.toString(), e);
						} finally {
							if (_dbDataUtil != null){
								_dbDataUtil.close();
							}
						}
					}
				});
	}
	
	/**
	 * 跳转到账单明细表画面
	 * @param billId
	 * @param bankType
	 * @param mainCardPartialNum
	 */
	public void gotoBillDetail(final String billId, final int bankType, final String mainCardPartialNum){
		
		// bankType indexes the bank name array directly, so an out-of-range value throws here on
		// the caller's thread before any navigation. The title is the bank name and the partial
		// card number, separated by a space.
		final String title = ObjCStringFormat.stringWithFormat("%@ %@", CommonOptionListService.singleton().getBankTypeNameOptions()[bankType], mainCardPartialNum);
		
		this.getThisView().getActivity().runOnUiThread(new Runnable() {
			
			public void run() {
				CommonWebViewController commonWebViewController = new CommonWebViewController(CreditCardMonthListViewService.class.getSimpleName());
				commonWebViewController.setLocalPage("creditCardMonthList.html");
				commonWebViewController.setTitle(title);
				commonWebViewController.setTransitionParam(billId, "billId");
				
				((CommonWebViewController)getThisView()).pushPageView(commonWebViewController, true);
			}
		});
	}
	
	/**
	 * 查询最小账单年份
	 * @param notification
	 */
	public void searchBillMinYear(final String notification){
		
		// A user with no id gets an empty string at once, without a query.
		if(LoginService.singleton().getCurrentLoginUser().getUserId() == null){
			
			AppService.singleton().getDataService().postNotification(notification, "");
		}else{
			
			StringBuilder _sbSql = new StringBuilder(); 
			_sbSql.append(" select *");
			_sbSql.append("   from Bill");
			_sbSql.append(ObjCStringFormat.stringWithFormat("  where userId = '%@'", LoginService.singleton().getCurrentLoginUser().getUserId()));
			// Sorting by billMonth ascending puts the oldest bill first, and that first row is the
			// one findData's result is used as.
			_sbSql.append("  order by billMonth");
		
			final StringBuilder sql = _sbSql;
			
			AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(
					new Runnable() {
						public void run() {
							
							DBDataUtil _dbDataUtil = null;
							
							try {
								
								_dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
								
								Bill _bill = (Bill)_dbDataUtil.getSqliteUtil().findData(sql.toString(), Bill.class);
								
								// No bill or an empty month posts an empty string; otherwise the
								// first four characters are posted, so 201503 gives 2015. A month
								// shorter than four characters throws, is logged, and posts
								// nothing.
								if(_bill == null || _bill.getBillMonth() == null || "".equals(_bill.getBillMonth())){
									
									AppService.singleton().getDataService().postNotification(notification, "");
								}else{
									AppService.singleton().getDataService().postNotification(notification, _bill.getBillMonth().substring(0, 4));
								}
								
							} catch (Exception e) {
								SSLog.e("BillSearchViewService.searchBillMinYear", e.toString(), e);
							} finally {
								if (_dbDataUtil != null){
									_dbDataUtil.close();
								}
							}
						}
					});
		}
	}
	
	////////////////////////////////////////////// private method ////////////////////////////////////////////////
	
	/**
	 * SQL字符串字面量中的单引号转义
	 * @param value
	 */
	private static String escapeSqlText(String value){
		// Doubles each single quote so the value stays inside its literal, turning a'b into a''b;
		// null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 *  画面左按钮的设置
	 * @param leftBtnState
	 */
	private void setLeftButtonSetting(int leftBtnState){
		
		if(leftBtnState == 1){
			// Only leftState 1 attaches a handler, which pops this page; unlike the import page,
			// no icon change is made.
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getThisView().popSelf();
				}
			});
		}
	}
	/**
	 * 画面标题的设置
	 * @param titleState
	 * @param _titleText
	 */
	private void setTitleSetting(int titleState, String _titleText){
		// Only titleState 2 writes the text; other values leave the label as the base class set
		// it.
		if(titleState == 2){
			_titleLabelText.setText(_titleText);
		}
	}
}
