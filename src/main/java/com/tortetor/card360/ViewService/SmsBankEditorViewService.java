/*
 * Backs a page that fills a bank's SMS template with the user's saved card details and hands the
 * result to the phone's messaging app. findSmsBankData merges the bank's template data from
 * SmsBankService with the user's saved UserSmsBank row and posts the merged object. sendSms first
 * saves the user's entries to the local database, then formats the template with the fields
 * flagged for display and opens an smsto intent. findMailList fetches mail options from the cloud
 * data service, and all results reach the page as notifications under caller-supplied names.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.UserSmsBank;
import com.tortetor.card360.data.View.OptionData;
import com.tortetor.card360.data.View.SmsBankData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.SmsBankService;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SmsBankEditorViewService extends CommonViewService
{
    @Override
    public void viewDidAppear()
    {
        super.viewDidAppear();
        MobclickAgent.onEvent(this.getThisView().getActivity(), "F_smsBankEditor_Show");
    }

    @Override
    public void viewDidLoad()
    {
        CommonWebViewController webview = (CommonWebViewController) this.getThisView();
        TitleBar titleBarLayout = webview.getTitleBarLayout();
        String title = titleBarLayout.getTitleTextView().getText().toString();
        titleState = 2;
        leftState = 1;
        super.viewDidLoad();
        this.setTitleSetting(titleState, title);
        this.setLeftButtonSetting(leftState);
    }

    /**
     * Returns 1, 2 or 3 for the SIM operator codes listed below and 0 for any other code,
     * including an empty one, and findSmsBankData passes that value to SmsBankService.
     */
    public int initMobilType(){
        int mobilType = 0;
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) this.getThisView().getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String operator    = telephonyManager.getSimOperator();
        // map the SIM operator code to the carrier type
        if ((operator.equals("46000")) || (operator.equals("46002")) || (operator.equals("46007"))){
            mobilType = 1; }
        else if(operator.equals("46001")){mobilType = 2;}
        else if(operator.equals("46003")){mobilType = 3;}
        return mobilType;
    }

    /**
     * Runs synchronously on the caller's thread, including the local database read in
     * findUserSmsBankData, and posts the SmsBankData object itself rather than text.
     */
    public void findSmsBankData(int bankType,int smsType,String notification){
        int mobilType = this.initMobilType();
        SmsBankData returnData = SmsBankService.singleton().findSmsBankData(bankType,smsType,mobilType);
        UserSmsBank userSmsBankData = this.findUserSmsBankData(bankType);

        // The saved card number, last four digits and SMS password override the service's values
        // only when the user has a saved row for this bank type.
        if(userSmsBankData!=null){
            returnData.setBankCard(userSmsBankData.getBankCard());
            returnData.setBankCard4(userSmsBankData.getBankCard4());
            returnData.setSmsPwd(userSmsBankData.getSmsPwd());
        }

        if(userSmsBankData != null && userSmsBankData.getEmailAddr() != null && userSmsBankData.getEmailAddr() != null && !"".equals(userSmsBankData.getEmailAddr())){
            returnData.setEmailAddr(userSmsBankData.getEmailAddr());
        }else{
            String email = LoginService.getIdPartOfLoginId(LoginService.singleton().getCurrentLoginUser().getLoginId())+"@cardservice.example";
            returnData.setEmailAddr(email);
        }

        AppService.singleton().getDataService().postNotification(notification,returnData);
    }

    /**
     * Reads the current user's saved row for one bank type from the local database and returns
     * null when the query throws; the DB util is closed on every path.
     */
    public UserSmsBank findUserSmsBankData(int bankType){
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT bankType");
        sql.append("      , userId");
        sql.append("      , bankCard");
        sql.append("      , bankCard4");
        sql.append("      , smsPwd");
        sql.append("      , emailAddr");
        sql.append("   FROM UserSmsBank A");
        // userId goes into the query as a quoted string literal and bankType as an integer, so
        // user 42 and type 3 give WHERE A.userId = '42' and bankType = 3.
        sql.append(ObjCStringFormat.stringWithFormat("  WHERE A.userId = '%@'",LoginService.singleton().getCurrentLoginUser().getUserId()));
        sql.append(ObjCStringFormat.stringWithFormat("  and bankType = %d ",bankType));
        DBDataUtil util = null;
        try{
            util = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
            return (UserSmsBank)util.getSqliteUtil().findData(sql.toString(), UserSmsBank.class);
        }catch(Exception e){
            SSLog.e("SmsBankEditorViewService.findUserSmsBankData", e.toString(), e);
        }finally{
            if(util != null){
                util.close();
            }
        }
        return null;
    }


    /**
     * Builds the row on the caller's thread, stamped with the current time in milliseconds, then
     * writes it on the local-DB queue. The method returns before the write finishes, and a failed
     * write is only logged.
     */
    public void saveSmsBankData(int bankType,final String bankCard,final String bankCard4,final String smsPwd,final String emailAddr){
        UserSmsBank userBankdata = new UserSmsBank();
        userBankdata.setBankType(bankType);
        userBankdata.setUserId(LoginService.singleton().getCurrentLoginUser().getUserId());
        userBankdata.setBankCard(bankCard);
        userBankdata.setBankCard4(bankCard4);
        userBankdata.setSmsPwd(smsPwd);
        userBankdata.setEmailAddr(emailAddr);
        userBankdata.setCreateTime(System.currentTimeMillis());

        AppService.singleton().getDataService().getQueueForQueryLocalDB().execute(new Runnable(){
            @Override
            public void run() {
                DBDataUtil util= null;
                try{
                    util = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
                    // Insert-or-update by primary key, so a second save with the same key values
                    // updates the existing row instead of failing as a duplicate.
                    util.insertOrUpdateDataByPK("UserSmsBank", userBankdata);
                }catch(Exception e){
                    SSLog.e("SmsBankEditorViewService.saveSmsBankData", e.toString(), e);
                }finally{
                    if(util != null){
                        util.close();
                    }
                }
            }
        });
    }


    public void findMailList(final String notification){
        String authTicketTmp = "";
        // With no valid login the ticket stays empty, and the request is still made.
        if(LoginService.singleton().isCurrentLoginUserNotExpired()){
            authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
        }
        final String authTicket = authTicketTmp;

        AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){
            @Override
            public void run() {
                try{
                    String returnXml = AppService.singleton().getDataService().getWebService().doGet("https://api.cardservice.example/ws/cloudDataService.do",
                            ServiceSupportUtil.newList(
                                    "serviceType",
                                    "serviceMethod",
                                    "authTicket"
                            ),
                            ServiceSupportUtil.newList(
                                    "com.TorteTor.CreditCardMate.ws.service.UserBillService",
                                    "getMailOptionList",
                                    authTicket
                            )
                    );
                    if(returnXml==null||returnXml.length()==0){
                        AppService.singleton().getDataService().postNotification(notification, "");
                    }else{
                        // The XML reply is deserialized into an ArrayList and posted as a list of
                        // OptionData, but a null or empty reply is posted as an empty string, so
                        // listeners must handle both payload types.
                        @SuppressWarnings("unchecked")
                        List<OptionData> mailList = (List<OptionData>)XmlDeserializer.stringToObject(returnXml,ArrayList.class,CreditCardMateApplication.singleton());
                        AppService.singleton().getDataService().postNotification(notification, mailList);
                    }
                }catch(Exception e){
                    // Network or deserialization errors are only logged, and no notification is
                    // posted.
                    SSLog.e("SmsBankEditorViewService.findMailList", e.toString(), e);
                }
            }
        });
    }

    /**
     * The flags choose which values fill the template: 1 means a field is shown and any other
     * value means it is hidden. All four values are saved first, hidden ones included, before the
     * body is formatted and the messaging app is opened.
     */
    public void sendSms(int bankType,int smsType,int mobilType,String smsSendStr,String smsBankNo,String bankCard,String bankCard4,String smsPwd,String emailAddr,int bankCardDispFlag,int bankCard4DispFlag,int smsPwdDispFlag,int emailAddrDispFlag){
        this.saveSmsBankData(bankType,bankCard,bankCard4,smsPwd,emailAddr);
        String smsBody="";
            // Arguments always follow the order bankCard, bankCard4, emailAddr, smsPwd with hidden
            // fields dropped, so the template's placeholders must appear in that order; for
            // example, flags 0,1,1,0 give (bankCard4, smsPwd). When no flag is 1, no branch
            // matches and the body stays empty.
            if(bankCardDispFlag==1&&bankCard4DispFlag==1&&smsPwdDispFlag==1&&emailAddrDispFlag==1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard,bankCard4,emailAddr,smsPwd);
            }else if(bankCardDispFlag==1&&bankCard4DispFlag!=1&&smsPwdDispFlag!=1&&emailAddrDispFlag!=1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard);
            }else if(bankCardDispFlag!=1&&bankCard4DispFlag==1&&smsPwdDispFlag!=1&&emailAddrDispFlag!=1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard4);
            }else if(bankCardDispFlag!=1&&bankCard4DispFlag!=1&&smsPwdDispFlag==1&&emailAddrDispFlag!=1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, smsPwd);
            }else if(bankCardDispFlag!=1&&bankCard4DispFlag!=1&&smsPwdDispFlag!=1&&emailAddrDispFlag==1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, emailAddr);
            }else if(bankCardDispFlag!=1&&bankCard4DispFlag==1&&smsPwdDispFlag==1&&emailAddrDispFlag==1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard4,emailAddr,smsPwd);
            }else if(bankCardDispFlag==1&&bankCard4DispFlag!=1&&smsPwdDispFlag==1&&emailAddrDispFlag==1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard,emailAddr,smsPwd);
            }else if(bankCardDispFlag==1&&bankCard4DispFlag==1&&smsPwdDispFlag!=1&&emailAddrDispFlag==1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard,bankCard4,emailAddr);
            }else if(bankCardDispFlag==1&&bankCard4DispFlag==1&&smsPwdDispFlag==1&&emailAddrDispFlag!=1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard,bankCard4,smsPwd);
            }else if(bankCardDispFlag!=1&&bankCard4DispFlag!=1&&smsPwdDispFlag==1&&emailAddrDispFlag==1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, emailAddr,smsPwd);
            }else if(bankCardDispFlag!=1&&bankCard4DispFlag==1&&smsPwdDispFlag!=1&&emailAddrDispFlag==1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard4,emailAddr);
            }else if(bankCardDispFlag!=1&&bankCard4DispFlag==1&&smsPwdDispFlag==1&&emailAddrDispFlag!=1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard4,smsPwd);
            }else if(bankCardDispFlag==1&&bankCard4DispFlag!=1&&smsPwdDispFlag!=1&&emailAddrDispFlag==1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard,emailAddr);
            }else if(bankCardDispFlag==1&&bankCard4DispFlag!=1&&smsPwdDispFlag==1&&emailAddrDispFlag!=1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard,smsPwd);
            }else if(bankCardDispFlag==1&&bankCard4DispFlag==1&&smsPwdDispFlag!=1&&emailAddrDispFlag!=1){
                smsBody = ObjCStringFormat.stringWithFormat(smsSendStr, bankCard,bankCard4);
            }
        // ACTION_SENDTO with an smsto URI opens an SMS app addressed to smsBankNo with sms_body
        // prefilled, and the user still sends the message there. The save above is queued, so the
        // database write may finish after this intent starts.
        Uri smsToUri = Uri.parse("smsto:"+smsBankNo);

        Intent intent = new Intent( android.content.Intent.ACTION_SENDTO, smsToUri );

        intent.putExtra("sms_body", smsBody);
        getThisView().getActivity().startActivity( intent );
    }


    /**
     * Pops this page; the left title button also routes here when the left state is 1.
     */
    public void closeBtnClick(){
        getThisView().popSelf();
    }


    private void setLeftButtonSetting(int state){
        if (state == 1){
            _leftBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    closeBtnClick();
                }
            });
        }
    }
    private void setTitleSetting(int state,String title){
        if (state == 2){
            _titleLabelText.setText(title);
        }
    }
}
