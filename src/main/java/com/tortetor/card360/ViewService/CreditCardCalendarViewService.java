/*
 * Backs a credit-card calendar web page by handling its lifecycle and swipes, opening related
 * pages, and answering the page's queries about bill days, one day's bill rows, per-day remarks
 * and the earliest bill year. Each query builds SQL on the calling thread, filtered by the
 * logged-in user's id. It then runs the SQL on the shared local-DB queue and hands the result back
 * by posting the caller-supplied notification name rather than returning it. Navigation methods
 * switch to the activity's UI thread before pushing or presenting a new CommonWebViewController
 * that carries its inputs as transition params.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.AppInfo;
import com.tortetor.card360.data.DB.BillCalendarTag;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.View.BillDetailCalendarData;
import com.tortetor.card360.data.View.BillDetailRowData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.SaveAppInfoService;
import com.tortetor.card360.service.SyncDataService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class CreditCardCalendarViewService extends CommonViewService {
	@Override
	public void viewDidAppear() {
		// UMeng strategy
		super.viewDidAppear();
		MobclickAgent.onEvent(this.getThisView().getActivity(), "F_creditCardCalendar_Show");
		// Turned on after the superclass call on every appearance, not once in viewDidLoad, so the
		// gesture overrides below are active whenever this page is visible.
		this.setGestureActionOverride(true);
	}
	
	@Override
	public void viewDidLoad() {
		CommonWebViewController viewController = (CommonWebViewController)this.getThisView();
		TitleBar titleBar = viewController.getTitleBarLayout();
		// The title is read before super.viewDidLoad() so it can be copied onto _titleLabelText
		// once the base setup has run.
		String title = titleBar.getTitleTextView().getText().toString();
		
		// These are set before super.viewDidLoad() and checked again after it, so the title copy
		// and back handler below apply only if the values still hold after the base setup.
		titleState = 2;
		leftState = 1;
		
		super.viewDidLoad();

		if(titleState == 2) _titleLabelText.setText(title);
		if(leftState == 1) {
			// The left button closes this page by popping it off the navigation stack.
			_leftBtn.setOnClickListener(new View.OnClickListener() {
				@Override 
				public void onClick(View arg0) {
					getThisView().popSelf();
				}
			});
		}
	}

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example O'Brien becomes O''Brien, so the quote stays inside the SQL string literal
        // instead of ending it.
        return value == null ? null : value.replace("'", "''");
    }

    public void gotoCreditCardTimeSpanListView(final String year, final String month) {

        // The page is built and pushed on the activity's UI thread, so callers on any thread can
        // use this; year and month reach the target page as transition params.
        getThisView().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonWebViewController vc = new CommonWebViewController(CreditCardTimeSpanListViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey("CreditCardTimeSpanListView.title"));
                vc.setLocalPage("creditCardTimeSpanList.html");

                vc.setTransitionParam(year, "year");
                vc.setTransitionParam(month, "month");
                //record Navigation
                ((CommonWebViewController) getThisView()).pushPageView(vc, true);
            }
        });

    }

    public void gotoCreditCardGraphView(final String year, final String month) {

        // This follows the same UI-thread push as the time-span list, but opens the graph page for
        // the given year and month.
        getThisView().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonWebViewController vc = new CommonWebViewController(CreditCardGraphViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey("CreditCardGraphView.title"));
                vc.setLocalPage("creditCardGraph.html");

                vc.setTransitionParam(year, "year");
                vc.setTransitionParam(month, "month");
                //record Navigation
                ((CommonWebViewController) getThisView()).pushPageView(vc, true);
            }
        });

    }

    /**
     * Finds the distinct dates in the given month that have bill rows, for marking days on the
     * calendar. The doubled %% formats to a single %, so transYm works as a prefix: a transYm of
     * 201503 matches every transDate that starts with those six characters.
     */
    public void searchBillCalendarDay(final String transYm, final String notification) {
        final StringBuilder sql = new StringBuilder();
        sql.append(" SELECT DISTINCT A.transDate AS transDate");
        sql.append("   FROM BillDetail A");
        sql.append(ObjCStringFormat.stringWithFormat("  WHERE A.userId = '%@'", escapeSql(LoginService.singleton().getCurrentLoginUser().getUserId())));
        sql.append(ObjCStringFormat.stringWithFormat("    AND A.transDate LIKE '%@%%'", escapeSql(transYm)));
        sql.append("  ORDER BY A.transDate");

        // Each queued task opens its own DBDataUtil and closes it in finally. If the query throws,
        // the error is only logged and no notification is posted.
        AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
            @Override
            public void run() {
                DBDataUtil dbUtil = null;
                try {
                    dbUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

                    List<BillDetailCalendarData> list = dbUtil.getSqliteUtil().findDataList(sql.toString(), BillDetailCalendarData.class);

                    AppService.singleton().getDataService().postNotification(notification, list);
                } catch (Exception ex) {
                    SSLog.e(CreditCardCalendarViewService.class.getSimpleName() + ".searchBillCalendarDay", ex.toString(), ex);
                } finally {
                    if(dbUtil != null) dbUtil.close();
                }
            }
        });
    }

    /**
     * Loads the remark tag for one date. With no user id, an empty tag is posted at once on the
     * calling thread and no query runs.
     */
    public void searchBillCalendarTag(final String date, final String notification) {
        if(LoginService.singleton().getCurrentLoginUser().getUserId() == null) {
            final BillCalendarTag data = new BillCalendarTag();
            AppService.singleton().getDataService().postNotification(notification, data);
        } else {
            final StringBuilder sql = new StringBuilder();
            sql.append(" select *");
            sql.append("   from BillCalendarTag");
            sql.append(ObjCStringFormat.stringWithFormat("  where userId = '%@'", escapeSql(LoginService.singleton().getCurrentLoginUser().getUserId())));
            sql.append(ObjCStringFormat.stringWithFormat("    and date = '%@'", escapeSql(date)));

            AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
                @Override
                public void run() {
                    DBDataUtil dbUtil = null;
                    try {
                        dbUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

                        BillCalendarTag data = (BillCalendarTag) dbUtil.getSqliteUtil().findData(sql.toString(), BillCalendarTag.class);
                        // When no row exists, a blank tag keyed by the user and date is posted, so
                        // the page always gets an object it can fill and save.
                        if(data == null) {
                            data = new BillCalendarTag();
                            data.setUserId(LoginService.singleton().getCurrentLoginUser().getUserId());
                            data.setDate(date);
                        }

                        AppService.singleton().getDataService().postNotification(notification, data);
                    } catch (Exception ex) {
                        SSLog.e(CreditCardCalendarViewService.class.getSimpleName() + ".searchBillCalendarTag", ex.toString(), ex);
                    } finally {
                        if(dbUtil != null) dbUtil.close();
                    }
                }
            });
        }
    }

    /**
     * Reports the earliest year that has bill data for the user, as a string, or an empty string
     * when there is none.
     */
    public void searchBillMinYear(final String notification) {
        if(LoginService.singleton().getCurrentLoginUser().getUserId() == null) {
            AppService.singleton().getDataService().postNotification(notification, "");
        } else {
            final StringBuilder sql = new StringBuilder();
            sql.append(" select *");
            sql.append("   from BillDetail");
            sql.append(ObjCStringFormat.stringWithFormat("  where userId = '%@'", escapeSql(LoginService.singleton().getCurrentLoginUser().getUserId())));
            sql.append("  order by transDate");

            AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
                @Override
                public void run() {
                    DBDataUtil dbUtil = null;
                    try {
                        dbUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

                        // Because rows are ordered by transDate ascending, the first row holds the
                        // earliest date. A transDate of 20140615 yields 2014.
                        BillDetail data = (BillDetail) dbUtil.getSqliteUtil().findData(sql.toString(), BillDetail.class);
                        // An empty string is posted when there is no row or the date is null or
                        // empty. A non-empty date shorter than four characters makes substring
                        // throw, which is logged, and then nothing is posted.
                        if(data == null || data.getTransDate() == null || "".equals(data.getTransDate())) {
                            AppService.singleton().getDataService().postNotification(notification, "");
                        } else {
                            AppService.singleton().getDataService().postNotification(notification, data.getTransDate().substring(0, 4));
                        }
                    } catch (Exception ex) {
                        SSLog.e(CreditCardCalendarViewService.class.getSimpleName() + ".searchBillMinYear", ex.toString(), ex);
                    } finally {
                        if(dbUtil != null) dbUtil.close();
                    }
                }
            });
        }
    }

    /**
     * Saves or clears the remark for one date, then queues a sync command. remark must not be
     * null, because trim() runs on the calling thread and would throw there.
     */
    public void updateBillCalendarTag(final String date ,final String remark, final String notification) {
        final BillCalendarTag data = new BillCalendarTag();
        data.setUserId(LoginService.singleton().getCurrentLoginUser().getUserId());
        data.setDate(date);
        data.setRemark(remark.trim());
        // The timestamp is taken at call time, not when the queued task runs.
        data.setUpdateTime(System.currentTimeMillis());

        AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
            @Override
            public void run() {
                DBDataUtil dbUtil = null;
                try {
                    dbUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

                    // A non-empty remark is upserted by primary key and synced with the remark
                    // field. An empty or all-blank remark (for example "  ", which trims to "")
                    // deletes the row and queues a sync with a different code and no field name.
                    if(data.getRemark() != null && !"".equals(data.getRemark())) {
                        dbUtil.insertOrUpdateDataByPK("BillCalendarTag", data);

                        SyncDataService.singleton().addSyncCmdWithUserId(data.getUserId(), 0, data.getDate(), data, null, "remark");
                    } else {
                        dbUtil.deleteDataByPK("BillCalendarTag", data);

                        SyncDataService.singleton().addSyncCmdWithUserId(data.getUserId(), -1, data.getDate(), data, null, null);
                    }

                    // The empty-string notification only signals completion, and it is posted
                    // after either branch.
                    AppService.singleton().getDataService().postNotification(notification, "");
                } catch (Exception ex) {
                    SSLog.e(CreditCardCalendarViewService.class.getSimpleName() + ".updateBillCalendarTag", ex.toString(), ex);
                } finally {
                    if(dbUtil != null) dbUtil.close();
                }
            }
        });
    }

    /**
     * Lists one day's bill rows, each with its optional tag fields and a tagPicFlag. The flag is 1
     * only when a BillDetailTagPic row joins with an id that is neither null nor '0'.
     */
    public void searchBillDetail(String transDate, final String notification) {
        final StringBuilder sql = new StringBuilder();
        sql.append(" SELECT DISTINCT A.*");
        sql.append("      , B.categoryCode AS categoryCode");
        sql.append("      , B.remark AS remark");
        sql.append("      , B.hideDescFlg AS hideDescFlg");
        sql.append("      , CASE WHEN IFNULL(C.billDetailTagPicId, '0') = '0' THEN 0 ELSE 1 END AS tagPicFlag");
        sql.append("   FROM BillDetail A");
        sql.append("   LEFT JOIN BillDetailTag B");
        sql.append("          ON A.billDetailId = B.billDetailId");
        sql.append("   LEFT JOIN BillDetailTagPic C");
        // Pictures are joined through the tag row, so a detail with no BillDetailTag row always
        // gets tagPicFlag 0. DISTINCT collapses the repeated rows that several pictures for one
        // detail would produce.
        sql.append("          ON B.billDetailId = C.billDetailId");
        sql.append(ObjCStringFormat.stringWithFormat("  WHERE A.userId = '%@'", escapeSql(LoginService.singleton().getCurrentLoginUser().getUserId())));
        sql.append(ObjCStringFormat.stringWithFormat("    AND A.transDate = '%@'", escapeSql(transDate)));
        // Rows are grouped by bank and kept in their stored row order within each bank.
        sql.append("  ORDER BY A.transDate, A.bankType, A.rowNum");

        AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
            @Override
            public void run() {
                DBDataUtil dbUtil = null;
                try {
                    dbUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

                    List<BillDetailRowData> list = dbUtil.getSqliteUtil().findDataList(sql.toString(), BillDetailRowData.class);

                    AppService.singleton().getDataService().postNotification(notification, list);
                } catch (Exception ex) {
                    SSLog.e(CreditCardCalendarViewService.class.getSimpleName() + ".searchBillDetail", ex.toString(), ex);
                } finally {
                    if(dbUtil != null) dbUtil.close();
                }
            }
        });
    }

    public void gotoBillDetailTag(final String billDetailId) {
        getThisView().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This opens the tag editor for one bill row on the UI thread, passing
                // billDetailId to that page.
                CommonWebViewController vc = new CommonWebViewController(CreditCardBillDetailTagViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey("creditCardBillDetailTagView.title"));
                vc.setLocalPage("creditCardBillDetailTag.html");
                vc.setTransitionParam(billDetailId, "billDetailId");
                //record Navigation
                ((CommonWebViewController) getThisView()).pushPageView(vc, true);
            }
        });
    }

    public void gotoRegisterView() {
        getThisView().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Registration uses presentPageView rather than pushPageView and passes "present"
                // as actionName, so the target page can tell how it was opened.
                CommonWebViewController vc = new CommonWebViewController(UserRegisterViewService.class.getSimpleName());
                vc.setTitle(AppService.singleton().getTextByKey("UserRegisterView.title"));
                vc.setLocalPage("userRegister.html");
                vc.setTransitionParam("present", "actionName");
                ((CommonWebViewController) getThisView()).presentPageView(vc, true);
            }
        });
    }

    @Override
    protected void actionGestureLeft() {
        // After the base handling, a left swipe asks the page's JavaScript to show the next month;
        // a right swipe below shows the previous one.
        super.actionGestureLeft();
        this.getThisView().callJavaScript("dispNextYearMonthInfo", null);
    }

    @Override
    protected void actionGestureRight() {
        super.actionGestureRight();
        this.getThisView().callJavaScript("dispPrevYearMonthInfo", null);
    }

    /**
     * Runs synchronously on the calling thread and posts "0" when there is no AppInfo or its
     * extra2 is empty or "0", and "1" otherwise. A null extra2 therefore posts "1".
     */
    public void checkFirstLoad(final String notification) {
        AppInfo appInfo = SaveAppInfoService.singleton().findAppInfo();
        if(appInfo == null || "".equals(appInfo.getExtra2()) || "0".equals(appInfo.getExtra2())) {
            AppService.singleton().getDataService().postNotification(notification, "0");
        } else {
            AppService.singleton().getDataService().postNotification(notification, "1");
        }
    }

    public void updateFirstLoadFlg() {
        // Delegates synchronously to SaveAppInfoService, whose AppInfo extra2 is what
        // checkFirstLoad reads.
        SaveAppInfoService.singleton().updateFirstLoadFlgToExtra2();
    }
}
