/*
 * Builds the credit-card chart screen's title bar and the SQL queries behind its bar chart, pie
 * chart and earliest-bill-year lookup. Each search method first assembles a SQLite query string on
 * the calling thread. It then hands that string to the local-database query queue. A runnable
 * there opens its own DBDataUtil, maps the rows into the result type, posts them under the
 * caller's notification name and closes the DBDataUtil in a finally block. User-supplied strings
 * are inserted into the SQL text through sqlText or sqlValue rather than bound as parameters.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.BillDetail;
import com.tortetor.card360.data.View.BarGraphData;
import com.tortetor.card360.data.View.PieGraphData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.CommonOptionListService;
import com.tortetor.card360.service.LoginService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.List;

public class CreditCardGraphViewService extends CommonViewService {

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        // The event id string is the analytics key for this screen; it is sent each time the view
        // appears, not just once per load.
        MobclickAgent.onEvent(getThisView().getActivity(), "F_creditCardGraph_Show");
    }

    @Override
    public void viewDidLoad() {
        // The title is read from the existing title bar before super.viewDidLoad(), then written
        // back to _titleLabelText afterwards.
        TitleBar titleBar = ((CommonWebViewController) getThisView()).getTitleBarLayout();
        String title = titleBar.getTitleTextView().getText().toString();
        // The two states are assigned before super.viewDidLoad() runs, so any use of them inside
        // that call sees 2 and 1.
        titleState = 2;
        leftState = 1;
        super.viewDidLoad();
        setTitleSetting(titleState, title);
        setLeftButtonSetting(leftState);
    }

    /**
     * Only title state 2 copies the text; any other state leaves the label untouched.
     */
    private void setTitleSetting(int aTitleState, String aTitle) {
        if (aTitleState == 2) {
            this._titleLabelText.setText(aTitle);
        }
    }

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
     * becomes O''Neil; null passes through as null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns numeric strings unquoted and anything else as an escaped quoted literal, e.g. "3"
     * stays 3 while "abc" becomes 'abc'.
     */
    private static String sqlValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            // BigDecimal parsing is used only as a test; the original string, not the parsed
            // number, is returned.
            new BigDecimal(value);
            return value;
        } catch (NumberFormatException e) {
            return "'" + sqlText(value) + "'";
        }
    }

    /**
     * In left-button state 1, tapping the button pops this view off its navigation stack; other
     * states attach no listener.
     */
    private void setLeftButtonSetting(int aLeftState) {
        if (aLeftState == 1) {
            this._leftBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    getThisView().popSelf();
                }
            });
        }
    }

    /**
     * Produces per-month totals for the bar chart: the inner query turns each bill into amount and
     * count columns, and the outer query sums them by the first six characters of transDate.
     */
    public void searchBarGraphData(String bankType
                                 , String startYearMonth
                                 , String endYearMonth
                                 , final String notification) {
        final StringBuilder sql = new StringBuilder();
        sql.append(" SELECT T.yearMonth AS yearMonth");
        sql.append("      , SUM(T.rmbAmount) AS rmbAmountSum");
        sql.append("      , SUM(T.dollarAmount) AS dollarAmountSum");
        sql.append("      , SUM(T.dispAmount) AS dispAmountSum");
        sql.append("      , SUM(T.rmbCount) AS rmbCountSum"); // 人民币件数
        sql.append("      , SUM(T.dollarCount) AS dollarCountSum"); // 美金件数
        sql.append("      , SUM(T.dispCount) AS dispCountSum"); // 件数总和
        sql.append("   FROM (");
        sql.append(" SELECT SUBSTR(A.transDate, 1, 6) AS yearMonth");
        // Rows with currency 1 add their amount to the dollar columns and 0 to the rmb columns;
        // every other currency value is treated as rmb.
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN 0 ELSE A.amount");
        sql.append("        END AS rmbAmount");
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN A.amount ELSE 0");
        sql.append("        END AS dollarAmount");
        // dispAmount puts both currencies on one scale: currency 1 amounts are multiplied by
        // usdToRmbRate, e.g. 10 at rate 6.5 gives 65, while other amounts are used as is.
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN A.amount * B.usdToRmbRate");
        sql.append("             ELSE A.amount");
        sql.append("        END AS dispAmount");
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN 0 ELSE 1"); // 人民币件数
        sql.append("        END AS rmbCount");
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN 1 ELSE 0"); // 美金件数
        sql.append("        END AS dollarCount");
        // dispCount is 1 per row, so dispCountSum equals rmbCountSum plus dollarCountSum for each
        // month.
        sql.append("      , 1 AS dispCount"); // 件数总和
        sql.append("   FROM BillDetail A");
        // The join matches only the BusinessBaseInfo row with id 0, so that one rate applies to
        // every bill; if that row is absent the rate is NULL, currency 1 rows get a NULL
        // dispAmount, and SUM skips them.
        sql.append("   LEFT JOIN BusinessBaseInfo B");
        sql.append("          ON B.baseInfoId = 0"); // 核心信息
        sql.append(ObjCStringFormat.stringWithFormat(
                "  WHERE A.userId = '%@'", sqlText(LoginService.singleton().getCurrentLoginUser().getUserId())));
        sql.append("    AND A.amount > 0"); // 记录金额大于0
        // An empty bankType means all banks, so no bank filter is added.
        if (!("".equals(bankType))) {
            sql.append(ObjCStringFormat.stringWithFormat("    AND A.bankType = %@", sqlValue(bankType))); // 银行类型
        }
        // Both bounds are inclusive and compared as text, so startYearMonth and endYearMonth must
        // use the same six-character form as transDate's prefix.
        sql.append(ObjCStringFormat.stringWithFormat("    AND SUBSTR(A.transDate, 1, 6)  >= '%@'", sqlText(startYearMonth))); // 起始年月
        sql.append(ObjCStringFormat.stringWithFormat("    AND SUBSTR(A.transDate, 1, 6)  <= '%@'", sqlText(endYearMonth))); // 结束年月
        sql.append("  ) T");
        sql.append("  GROUP BY T.yearMonth");
        sql.append("  ORDER BY T.yearMonth ASC");
        // Ascending order plus the limit keeps at most six months, the earliest six in the range.
        sql.append(ObjCStringFormat.stringWithFormat("  LIMIT 0, %i", 6));

        // The SQL is complete before this point; the runnable only reads the finished builder.
        AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
            @Override
            public void run() {
                DBDataUtil dbDataUtil = null;
                try {
                    dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

                    List<BarGraphData> dataList = dbDataUtil.getSqliteUtil().findDataList(sql.toString(), BarGraphData.class);
                    AppService.singleton().getDataService().postNotification(notification, dataList);
                } catch (Exception e) {
                    // On any failure the error is logged and no notification is posted, so
                    // listeners receive nothing for this request.
                    SSLog.e("CreditCardCalendarViewService.searchBillCalendarDay", e.toString(), e);
                } finally {
                    if (dbDataUtil != null) {
                        dbDataUtil.close();
                    }
                }
            }
        });
    }

    /**
     * Produces per-category totals for the pie chart, using the same amount and count columns as
     * searchBarGraphData but grouped by tag category.
     */
    public void searchPieGraphData(String bankType
            , String startYearMonth
            , String endYearMonth
            , int graphDataType
            , final String notification) {
        final StringBuilder sql = new StringBuilder();
        sql.append(" SELECT T.categoryCode AS categoryCode");
        // MIN picks one name per category code in case rows for the same code carry different
        // names.
        sql.append("      , MIN(T.categoryName) AS categoryName");
        sql.append("      , SUM(T.rmbAmount) AS rmbAmountSum");
        sql.append("      , SUM(T.dollarAmount) AS dollarAmountSum");
        sql.append("      , SUM(T.dispAmount) AS dispAmountSum");
        sql.append("      , SUM(T.rmbCount) AS rmbCountSum"); // 人民币件数
        sql.append("      , SUM(T.dollarCount) AS dollarCountSum"); // 美金件数
        sql.append("      , SUM(T.dispCount) AS dispCountSum"); // 件数总和
        sql.append("   FROM (");
        // Bills with no BillDetailTag row fall into category "00", named from the option list
        // entry for "00".
        sql.append(ObjCStringFormat.stringWithFormat(" SELECT IFNULL(C.categoryCode, '%@') AS categoryCode"
                , "00"));
        sql.append(ObjCStringFormat.stringWithFormat("      , IFNULL(C.categoryName, '%@') AS categoryName"
                , CommonOptionListService.singleton().getOptionNameByValue("00"
                , CommonOptionListService.singleton().getCategoryCodeValueOptions()
                , CommonOptionListService.singleton().getCategoryCodeNameOptions())));
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN 0 ELSE A.amount");
        sql.append("        END AS rmbAmount");
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN A.amount ELSE 0");
        sql.append("        END AS dollarAmount");
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN A.amount * B.usdToRmbRate");
        sql.append("             ELSE A.amount");
        sql.append("        END AS dispAmount");
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN 0 ELSE 1"); // 人民币件数
        sql.append("        END AS rmbCount");
        sql.append(ObjCStringFormat.stringWithFormat(
                "      , CASE WHEN A.currency = %i", 1));
        sql.append("             THEN 1 ELSE 0"); // 美金件数
        sql.append("        END AS dollarCount");
        sql.append("      , 1 AS dispCount"); // 件数总和
        sql.append("   FROM BillDetail A");
        sql.append("   LEFT JOIN BusinessBaseInfo B");
        sql.append("          ON B.baseInfoId = 0"); // 核心信息
        // A bill with several tag rows appears once per tag, so its amount is counted in each of
        // those categories.
        sql.append("   LEFT JOIN BillDetailTag C");
        sql.append("          ON A.billDetailId = C.billDetailId"); // 标签信息
        sql.append(ObjCStringFormat.stringWithFormat(
                "  WHERE A.userId = '%@'", sqlText(LoginService.singleton().getCurrentLoginUser().getUserId())));
        sql.append("    AND A.amount > 0"); // 记录金额大于0
        if (!("".equals(bankType))) {
            sql.append(ObjCStringFormat.stringWithFormat("    AND A.bankType = %@", sqlValue(bankType))); // 银行类型
        }
        sql.append(ObjCStringFormat.stringWithFormat("    AND SUBSTR(A.transDate, 1, 6)  >= '%@'", sqlText(startYearMonth))); // 起始年月
        sql.append(ObjCStringFormat.stringWithFormat("    AND SUBSTR(A.transDate, 1, 6)  <= '%@'", sqlText(endYearMonth))); // 结束年月
        sql.append("  ) T");
        sql.append("  GROUP BY T.categoryCode");
        // graphDataType 0 ranks slices by converted amount; any other value ranks them by bill
        // count.
        if (graphDataType == 0) {
            sql.append("  ORDER BY dispAmountSum desc");
        } else {
            sql.append("  ORDER BY dispCountSum desc");
        }

        AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
            @Override
            public void run() {
                DBDataUtil dbDataUtil = null;
                try {
                    dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

                    // No LIMIT is applied, so every category in the range is returned.
                    List<PieGraphData> dataList = dbDataUtil.getSqliteUtil().findDataList(sql.toString(), PieGraphData.class);
                    AppService.singleton().getDataService().postNotification(notification, dataList);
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

    /**
     * Reports the year of the signed-in user's earliest bill as text, or an empty string when
     * there is no user id or no usable transDate.
     */
    public void searchBillMinYear(final String notification) {
        if (LoginService.singleton().getCurrentLoginUser().getUserId() == null) {
            // Without a user id the empty result is posted at once on the calling thread, with no
            // query queued.
            AppService.singleton().getDataService().postNotification(notification, "");
        } else {
            final StringBuilder sql = new StringBuilder();
            sql.append(" select *");
            sql.append("   from BillDetail");
            sql.append(ObjCStringFormat.stringWithFormat(
                    "  where userId = '%@'", sqlText(LoginService.singleton().getCurrentLoginUser().getUserId())));
            // Ascending transDate order puts the earliest bill in the first row.
            sql.append("  order by transDate");

            AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable() {
                @Override
                public void run() {
                    DBDataUtil dbDataUtil = null;
                    try {
                        dbDataUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();

                        BillDetail data = (BillDetail) dbDataUtil.getSqliteUtil().findData(sql.toString(), BillDetail.class);
                        if (data != null && data.getTransDate() != null && !"".equals(data.getTransDate())) {
                            // The year is the first four characters of transDate; a shorter
                            // non-empty value throws, which lands in the catch below and posts
                            // nothing.
                            AppService.singleton().getDataService().postNotification(notification, data.getTransDate().substring(0, 4));
                        } else {
                            AppService.singleton().getDataService().postNotification(notification, "");
                        }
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
    }
}
