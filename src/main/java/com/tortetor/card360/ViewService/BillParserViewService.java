/*
 * Drives importing credit-card bills from a user's mailbox and reports progress as serialized
 * BillParserTaskResultData XML through named notifications. findMailList and searchStatus only
 * queue calls to the cloud web service and post its raw reply. searchStatus2 runs the local path
 * in order: it resets the scan state, then checkPopAccount gets the password and a connected POP3
 * client, and fetchPopMessageCount walks the newest messages one at a time through
 * fetchPopMessage. Each step calls checkBillCount, which acts only once the scan has finished; it
 * then hands off to uploadBillFile, which zips, uploads, stores the returned bills and calls
 * refreshBills. The _curNum, _minNum, _maxNum, _maxSentDateTime and _resultData fields carry state
 * between these calls, so only one scan may run at a time on an instance.
 */
package com.tortetor.card360.ViewService;

import FenriRo.XmlDeserializer;
import FenriRo.XmlSerializer;

import android.content.Context;
import android.view.View;

import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.Util.MimeMsgHeader;
import com.tortetor.card360.Util.MyStringUtil;
import com.tortetor.card360.Util.ObjCStringFormat;
import com.tortetor.card360.data.DB.Bill;
import com.tortetor.card360.data.View.BillParserTaskResultData;
import com.tortetor.card360.data.View.Pop3Config;
import com.tortetor.card360.data.View.UserMailData;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.Pop3ConfigService;
import com.tortetor.card360.service.SyncDataService;
import com.tortetor.card360.service.UserFileManager;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.developer.natives.file.FileService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.util.http.HttpClientUtil;
import com.ralvevex.android.util.http.MultiPartFile;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3MessageInfo;
import org.apache.commons.net.pop3.POP3SClient;

/**
 * 账单解析服务
 */
public class BillParserViewService extends CommonViewService {

	/**
	 * Set on the client before it connects to a host taken from a stored Pop3Config; 10000 ms is
	 * ten seconds.
	 */
	private static final int POP3_CONNECT_TIMEOUT_MS = 10000;
	/**
	 * Read timeout applied after connecting and before login, so a stalled server fails the login
	 * step after ten seconds.
	 */
	private static final int POP3_SO_TIMEOUT_MS = 10000;
    /**
     * Subdirectory created inside each scan's working directory, so that directory exists before
     * any message is saved; checkBillCount subtracts it from the file count, and uploadBillFile
     * deletes it before zipping.
     */
    private static final String TEMP_DIR_NAME = "temp";

    /**
     * Index from the previous searchStatus call; when a call brings a different index, the parse
     * task is inserted again instead of polled.
     */
    int     _savedIndex  = 0;
    /**
     * Task id created on the first searchStatus call and reused for every later insert or poll on
     * this instance.
     */
    String  _taskId;
    /**
     * Lowest POP3 message number the scan will visit; the scan ends when _curNum reaches it.
     */
    int     _minNum      = 0;
    /**
     * Message count reported by the server, which is also the first (newest-numbered) message
     * visited.
     */
    int     _maxNum      = 0;
    /**
     * Message number being processed; fetchPopMessage and saveMessageToFile read it instead of
     * taking a parameter, and fetchPopMessage can set it to _minNum to stop the scan early.
     */
    int     _curNum      = 0;
    /**
     * Latest whole-second sent time among saved messages, sent to the server as sentDateTime on
     * upload; it stays 0 if no saved message had a date.
     */
    long    _maxSentDateTime;
    /**
     * Progress object that is serialized and posted after every status change; searchStatus2
     * replaces it at the start of each scan.
     */
    BillParserTaskResultData _resultData;
    
    /**
     * viewDidAppear
     */
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        MobclickAgent.onEvent(getThisView().getActivity(), "F_appPointExchangeList_Show");
    }

    /**
     * viewDidLoad
     */
    @Override
    public void viewDidLoad() {
        // The title text is read before the superclass setup runs, and the same text is written
        // back to _titleLabelText afterwards.
        TitleBar titleBar = ((CommonWebViewController) this.getThisView()).getTitleBarLayout();
        String title = titleBar.getTitleTextView().getText().toString();
        titleState = 2;
        leftState = 1;
        // titleState and leftState must be set before this call and are then passed to the two
        // setters below.
        super.viewDidLoad();
        this.setTitleSetting(titleState, title);
        this.setLeftButtonSetting(leftState);
    }

    /**
     * 设置左按钮
     * 
     * @param leftState
     */
    private void setLeftButtonSetting(int leftState) {
        // Only state 1 gets a click handler; any other value leaves the left button without one.
        if (leftState == 1) {
            this._leftBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Closes this view and returns to the previous one.
                    getThisView().popSelf();
                }
            });
        }
    }
    /**
     * 设置标题
     * 
     * @param titleState
     * @param title
     */
    private void setTitleSetting(int titleState, String title) {
        // Only state 2 copies the text into the title label.
        if (titleState == 2) {
            this._titleLabelText.setText(title);
        }
    }

    /**
     * 邮箱列表查询
     * 
     * @param notificationName
     */
    public void findMailList(final String notificationName) {
        // A mail address passed in by the previous view skips the network call entirely.
        String userMail =
                getThisView().getTransitionParamByName("userMail");
        // Builds the same Result/UserMailData XML shape the server would return and posts it
        // synchronously on the calling thread.
        if (userMail != null && !"".equals(userMail)) {
            String returnStr =
                    ObjCStringFormat.stringWithFormat(
                            "<Result><UserMailData><userMail>%@</userMail></UserMailData></Result>",
                            userMail);
            AppService.singleton().getDataService().postNotification(
                    notificationName, returnStr);
            return;
        }
        // With no unexpired login user, an empty ticket is sent and the server decides how to
        // answer.
        String authTicket = "";
        if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
            authTicket =
                    LoginService.singleton().getCurrentLoginUser().getAuthTicket();
        }
        final String authTicketTmp = authTicket;
        // The web call runs on the shared query queue; the notification is posted from that worker
        // thread, not the caller's.
        AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String returnStr =
                        AppService.singleton().getDataService().getWebService().doGet(
                            "https://ws.billservice.example/creditCardMateWS/cloudDataService.do",
                            ServiceSupportUtil.newList(new String[] { "serviceType",
                                    "serviceMethod", "authTicket" }),
                            ServiceSupportUtil.newList(new String[] {
                                    "com.TorteTor.CreditCardMate.ws.service.UserBillService",
                                    "getBillImpUserMail", authTicketTmp }));
                    // A null or empty reply is posted as an empty string, so listeners always
                    // receive either "" or the raw response text.
                    if (returnStr == null || returnStr.length() == 0) {
                        AppService.singleton().getDataService().postNotification(
                                notificationName, "");
                    } else {
                        AppService.singleton().getDataService().postNotification(
                                notificationName, returnStr);
                    }
                } catch (Exception exception) {
                    // On an exception nothing is posted, so a listener waiting for this
                    // notification gets no answer.
                    SSLog.e("BillParserViewService", "findMailList", exception);
                }
            }
        });
    }
    
	/**
	 * 查询账单解析状态
	 *
	 * @param userMail
	 * @param index
	 * @param status
	 * @param notificationName
	 */
	public void searchStatus(final String userMail, int index, int status, final String notificationName) {
        // Each call queues exactly one request: an insertBillParserTask when a new task is needed,
        // otherwise a getBillParserTask poll with the same task id.
        try {
            String authTicket = "";
            if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
                authTicket =
                    LoginService.singleton().getCurrentLoginUser().getAuthTicket();
            }
            final String authTicketTmp = authTicket;
            // Example: the first call with index 0 inserts because _taskId is null; a repeat call
            // with index 0 polls; a call with index 1 inserts again, reusing the existing task id.
            if (this._taskId == null || "".equals(this._taskId) || this._savedIndex != index) {
                // A new id is created only when none exists yet, so a re-insert for a changed
                // index keeps the earlier id.
                if (this._taskId == null) {
                	_taskId = AppService.singleton().getNewDataId();
                }
                final String taskIdTmp = this._taskId;
                // Same reply handling as findMailList: null or empty becomes "", otherwise the raw
                // reply is posted from the worker thread.
                AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String returnStr =
                                    AppService.singleton().getDataService().getWebService().doGet(
                                            "https://ws.billservice.example/creditCardMateWS/cloudDataService.do",
                                            ServiceSupportUtil.newList(new String[] { "serviceType",
                                                    "serviceMethod", "authTicket", "taskId","userMail" }),
                                            ServiceSupportUtil.newList(new String[] {
                                                    "com.TorteTor.CreditCardMate.ws.service.BillParserTaskService",
                                                    "insertBillParserTask", authTicketTmp,
                                                    taskIdTmp, userMail }));
                            if (returnStr == null || returnStr.length() == 0) {
                                AppService.singleton().getDataService().postNotification(
                                        notificationName, "");
                            } else {
                                AppService.singleton().getDataService().postNotification(
                                        notificationName, returnStr);
                            }
                        } catch (Exception exception) {
                            SSLog.e("BillParserViewService", "searchStatus", exception);
                        }
                    }
                });
                // Recorded as soon as the insert is queued, not after it succeeds, so the next
                // call with this index polls even if the insert failed.
                this._savedIndex = index;
                return;
            }
            final String taskIdTmp = this._taskId;
            // Polls the status of the task already created under _taskId.
            AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String returnStr =
                                AppService.singleton().getDataService().getWebService().doGet(
                                        "https://ws.billservice.example/creditCardMateWS/cloudDataService.do",
                                        ServiceSupportUtil.newList(new String[] { "serviceType",
                                                "serviceMethod", "authTicket", "taskId","userMail" }),
                                        ServiceSupportUtil.newList(new String[] {
                                                "com.TorteTor.CreditCardMate.ws.service.BillParserTaskService",
                                                "getBillParserTask", authTicketTmp,
                                                taskIdTmp, userMail }));
                        if (returnStr == null || returnStr.length() == 0) {
                            AppService.singleton().getDataService().postNotification(
                                    notificationName, "");
                        } else {
                            AppService.singleton().getDataService().postNotification(
                                    notificationName, returnStr);
                        }
                    } catch (Exception exception) {
                        SSLog.e("BillParserViewService", "searchStatus", exception);
                    }
                }
            });
        } catch (Exception exception) {
            SSLog.e("BillParserViewService", "searchStatus", exception);
        }
	}
	
	/**
	 * 账单分拣及上传
	 *
	 * @param userMail
	 * @param notificationName
	 */
	public void searchStatus2(final String userMail, final String notificationName) {
		// Everything below, including POP3 network I/O, upload and database writes, runs on the
		// calling thread and blocks until the scan finishes or fails.
		try {

	        // These counters must start from zero: the scan loop stops on _curNum == _minNum, and
	        // _minNum is at least 1 once set.
	        _minNum      = 0;
	        _maxNum      = 0;
	        _curNum      = 0;
	        _maxSentDateTime = 0;
	        this._resultData = new BillParserTaskResultData();
	
	        //Prepare
			this._resultData.getBillParserTaskData().setUserMail(userMail);
			// Status 10 is posted before any network work, so the UI shows progress even if the
			// domain lookup below throws.
			this._resultData.getBillParserTaskData().setStatus(10);//开始
			String resultXml =
					XmlSerializer.objectToString(this._resultData,
		                     this._resultData.getClass());
			AppService.singleton().getDataService().postNotification(
					notificationName, resultXml);

			//Check All Domain or SingleDomain
			String mailDomain = userMail.split("@")[1];

			// A null result means no stored server for this domain, and checkPopAccount will probe
			// for one.
			Pop3Config pop3Config = Pop3ConfigService.singleton().findPop3ConfigData(mailDomain);

			// An address without "@" throws when the domain is taken above; that is only logged,
			// and no failure status is posted.
			checkPopAccount(pop3Config, userMail, notificationName);
			
        }catch (Exception exception) {
            // Catches only what escapes the steps above; POP3 and upload failures are turned into
            // status notifications further down.
            SSLog.e("BillParserViewService", "searchStatus2", exception);
        }
	}

	/**
	 * 检查Pop邮箱
	 *
	 * @param pop3Config
	 * @param userMail
	 * @param notificationName
	 */
	private void checkPopAccount(Pop3Config pop3Config, String userMail,
			String notificationName){
		String[] mailArray;
		
		//Load password
		BufferedReader br = null;
		// The password is cached per address in an app-private file named with this prefix plus
		// the full address.
		final String pwdFilePrefix = "mailPwd_";
		String pwd = null;
		String key = pwdFilePrefix.concat(userMail);
		try {
			// Only the first line of the file is used as the password.
			InputStream in = CreditCardMateApplication.singleton().openFileInput(key);
			br = new BufferedReader(new InputStreamReader(in));
			pwd = br.readLine();
		} catch (IOException e) {
				//If file not found, download from server
		}finally{
			// Close failures are ignored, including the case where opening the file failed and br
			// was never assigned.
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		// Any read failure leaves pwd null, so the password is fetched from the server.
		if(pwd == null){
			String authTicket = "";
			if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
				authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
			}
			// Called synchronously on this thread; a null reply ends the scan with status 50
			// before any mail server is contacted.
			pwd = AppService.singleton().getDataService().getWebService().doGet(
					"https://ws.billservice.example/creditCardMateWS/cloudDataService.do",
					ServiceSupportUtil.newList(new String[] { "serviceType",
							"serviceMethod", "authTicket","userMail"}),
					ServiceSupportUtil.newList(new String[] {
							"com.TorteTor.CreditCardMate.ws.service.BillParserTaskService",
							"getUserMailPwd", authTicket, userMail}));
			if (pwd == null) {
				this._resultData.getBillParserTaskData().setStatus(50);//连接服务器失败
				String resultXml =
						XmlSerializer.objectToString(this._resultData,
		                     _resultData.getClass());
				AppService.singleton().getDataService().postNotification(
						notificationName, resultXml);
				return;
			}
			
			//Save userMail password
			FileOutputStream out = null;
			try {
				// MODE_PRIVATE replaces any earlier content, so the file always holds the last
				// password received from the server.
				out = CreditCardMateApplication.singleton().openFileOutput(key, Context.MODE_PRIVATE);
				out.write(pwd.getBytes());
				out.flush();
			} catch (IOException e) {
				// A failed save is only logged; the scan goes on with the password held in memory
				// and will fetch it again next time.
				SSLog.e("BillParserViewService.checkPopAccount()", "save password failed.");
			}finally{
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		
		//Test
		POP3Client pop3Client = null;
		// mailArray[1] is the domain part used for probing.
		mailArray = userMail.split("@");
		try {
			// Without a stored config, testPop3Domain returns a client that is already connected,
			// so the connect step in the else branch is skipped.
			if(pop3Config == null){
				pop3Client = testPop3Domain(mailArray[1]);
				if (pop3Client == null) {
					SSLog.e("BillParserViewService.checkPopAccount()", "pop3 connent failed.");
					this._resultData.getBillParserTaskData().setStatus(50);//连接服务器失败
					String resultXml =
							XmlSerializer.objectToString(this._resultData,
				                     _resultData.getClass());
					AppService.singleton().getDataService().postNotification(
							notificationName, resultXml);
					return;
				}
			}
			else{
				SSLog.d("BillParserViewService.checkPopAccount()",
						"host:" + pop3Config.getPopHost() + " port:" + pop3Config.getPort() + " ssl:" + pop3Config.getUseSSL());
				// useSSL 0 selects plain POP3; any other value selects implicit SSL through
				// POP3SClient(true).
				if (pop3Config.getUseSSL() == 0) {
					pop3Client = new POP3Client();
				} else {
					pop3Client = new POP3SClient(true);
				}
				// A connect failure posts status 50 and returns; the finally block below still
				// runs and tries to disconnect.
				try {
					//Connent
					pop3Client.setConnectTimeout(POP3_CONNECT_TIMEOUT_MS);
					pop3Client.connect(pop3Config.getPopHost(), pop3Config.getPort());
				} catch (Exception e) {
					SSLog.e("BillParserViewService.checkPopAccount()", "pop3 connent", e);
					this._resultData.getBillParserTaskData().setStatus(50);//连接服务器失败
					String resultXml =
							XmlSerializer.objectToString(this._resultData,
				                     _resultData.getClass());
					AppService.singleton().getDataService().postNotification(
							notificationName, resultXml);
					return;
				}
			}
			// This try also covers fetchPopMessageCount and everything it calls, so any exception
			// thrown during the scan or upload ends up here and is reported as status 60.
			try {
				// Set after connect so it applies to the socket that is already open.
				pop3Client.setSoTimeout(POP3_SO_TIMEOUT_MS);
				// The full mail address is used as the POP3 user name.
				boolean isLogin = pop3Client.login(userMail, pwd);
				SSLog.d("BillParserViewService.checkPopAccount()", "pop3 login completed:" + isLogin);
				if (isLogin) {
					this._resultData.getBillParserTaskData().setStatus(20);//连接成功
					String resultXml =
							XmlSerializer.objectToString(this._resultData,
				                     _resultData.getClass());
					AppService.singleton().getDataService().postNotification(
							notificationName, resultXml);
					// The mailbox scan, upload and bill refresh all run inside this call, while
					// the session is still logged in.
					fetchPopMessageCount(pop3Client, userMail, notificationName);
				} else {
					this._resultData.getBillParserTaskData().setStatus(60); // 账户密码错误
					String resultXml =
							XmlSerializer.objectToString(this._resultData,
				                     _resultData.getClass());
					AppService.singleton().getDataService().postNotification(
							notificationName, resultXml);
				}
			} catch (Exception e) {
				// Any failure in login or the later scan is reported as status 60 (wrong account
				// or password) and ends the scan.
				SSLog.e("BillParserViewService.checkPopAccount()", "pop3 login", e);
				this._resultData.getBillParserTaskData().setStatus(60); // 账户密码错误
				String resultXml =
						XmlSerializer.objectToString(this._resultData,
			                     _resultData.getClass());
				AppService.singleton().getDataService().postNotification(
						notificationName, resultXml);
				return;
			}
		} finally {
			// Always closes the connection, whatever the outcome; errors are ignored, including a
			// null client when probing found no server.
			try {
				pop3Client.disconnect();
			} catch (Exception e) {
			}
			
		}
	}

	/**
	 * Pop邮箱测试
	 *
	 * @param mailDomain
	 * @return
	 */
	private POP3Client testPop3Domain(String mailDomain) {
		// Tries up to four endpoints in a fixed order: pop.<domain>:995 and pop3.<domain>:995 over
		// SSL, then pop.<domain>:110 and pop3.<domain>:110 in plain text. The first that connects
		// is returned still connected.
		POP3Client pop3client = null;
		String[] popHosts = "pop,pop3".split(",");
		String portList = "110,995"; //port
		String popHost = null;
		
		//SSL
		pop3client = new POP3SClient(true);
		// ports[0] is 110, used for plain text, and ports[1] is 995, used for SSL.
		String[] ports = portList.split(",");
		int port = Integer.parseInt(ports[1]);
		for (int i = 0; i < popHosts.length; i++) {
			popHost = popHosts[i] + "." + mailDomain;
			try {
	    		// One client object is reused for both hosts of the same mode and is disconnected
	    		// after each failed attempt.
	    		pop3client.connect(popHost, port);
	        } catch (Exception e) {
				try {
					pop3client.disconnect();
				} catch (Exception e1) {
				}
				continue;
	        }
			// Saves the endpoint that worked so that later scans for this domain skip probing and
			// use the stored config.
			Pop3Config config = new Pop3Config();
			config.setDomain(mailDomain);
			config.setPopHost(popHost);
			config.setPort(port);
			config.setUseSSL(1);
			Pop3ConfigService.singleton().insertPop3ConfigList(config);
			return pop3client;
		}

		//UnSSL
		pop3client = new POP3Client();
		// Plain-text fallback is reached only after both SSL hosts have failed.
		port = Integer.parseInt(ports[0]);
		for (int i = 0; i < popHosts.length; i++) {
			popHost = popHosts[i] + "." + mailDomain;
			try {
	    		pop3client.connect(popHost, port);
	        } catch (Exception e) {
				try {
					pop3client.disconnect();
				} catch (Exception e1) {
				}
				continue;
	        }
			Pop3Config config = new Pop3Config();
			config.setDomain(mailDomain);
			config.setPopHost(popHost);
			config.setPort(port);
			config.setUseSSL(0);
			Pop3ConfigService.singleton().insertPop3ConfigList(config);
			return pop3client;
		}
		// Null tells checkPopAccount that no endpoint answered, and it posts status 50.
		return null;
	}
	
	/**
	 * 抓取邮件数
	 *
	 * @param pop3Client
	 * @param userMail
	 * @param notificationName
	 * @throws InterruptedException
	 */
	private void fetchPopMessageCount(POP3Client pop3Client, final String userMail,
			String notificationName) throws InterruptedException{
		// Finds the range of messages to scan and the time cutoff, then feeds messages one at a
		// time to fetchPopMessage, newest-numbered first.
		POP3MessageInfo[] popMsgList = null;
		try{
	        popMsgList = pop3Client.listMessages();
		} catch (Exception e){
			SSLog.e("BillParserViewService.fetchPopMessageCount()", "Pop3 listMsg failed.", e);
		}
		// A failed listing and an empty mailbox are handled the same way: status 70 (no bills),
		// then a bill refresh.
		if(popMsgList == null){
			this._resultData.getBillParserTaskData().setStatus(70);
			String resultXml =
					XmlSerializer.objectToString(this._resultData,
		                     _resultData.getClass());
			AppService.singleton().getDataService().postNotification(
					notificationName, resultXml);
			refreshBills();
			return;
		}
		else if(popMsgList.length <= 0){
			this._resultData.getBillParserTaskData().setStatus(70);
			String resultXml =
					XmlSerializer.objectToString(this._resultData,
		                     _resultData.getClass());
			AppService.singleton().getDataService().postNotification(
					notificationName, resultXml);
			refreshBills();
			return;
		}
		SSLog.d("BillParserViewService.fetchPopMessageCount()", "Pop3 listMsg succeeded. msgCount:" + popMsgList.length);
		
		// Example: 350 messages gives _maxNum 350 and _minNum 151, so at most the 200
		// highest-numbered messages are visited; 50 messages gives 1 to 50.
		_maxNum = popMsgList.length;
		_minNum = popMsgList.length < 200 ? 1 : _maxNum - 200 + 1;
		//Fetch Message List
		String keywordsFormat = AppService.singleton().getTextByKey("const.billKey");
        // The keyword list comes from a comma-separated app text; a subject must contain at least
        // one entry to be saved.
        final String[] keywords = keywordsFormat.split(",");

        // Layout is res/<new id>/temp; messages are written into res/<new id>, and the temp child
        // is what fetchPopMessage uses to find that parent.
        String dirPath = UserFileManager.getUserFileDirPathWithDirName("res");
        final String tempDirName = AppService.singleton().getNewDataId();
        String tempDirPath = dirPath + File.separator + tempDirName + File.separator + TEMP_DIR_NAME;
        new File(tempDirPath).mkdirs();
        
        //Prepare for loop
        String userId = "";
		if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
			userId = LoginService.singleton().getCurrentLoginUser().getUserId();
		}
        // A value of 0 or less means no usable local cutoff, so the server is asked instead.
        long lastParserTimeTmp = 0;
        DBDataUtil dbUtil = AppService.singleton().getDataService().getDbManager().createNewDBDataUtil();
        try{
        	// Both values are quote-escaped because they are placed directly inside the SQL text.
        	String sql = ObjCStringFormat.stringWithFormat("select userMailLastSentTime from UserBillImpUserMail where userId = '%@' and userMail = '%@'",
        			escapeSqlString(userId), escapeSqlString(userMail));
        	lastParserTimeTmp = dbUtil.getSqliteUtil().executeLongScalar(sql);
        } catch (Exception e) {
			SSLog.e("BillParserViewService.fetchPopMessageCount", e.toString(), e);
        } finally {
        	// The helper is closed even when the query fails; a failed query leaves the cutoff at
        	// 0.
        	if(dbUtil != null) dbUtil.close(); 
        }
        final long lastSentTime;
		// The cutoff comes from the local UserBillImpUserMail row when it is positive, otherwise
		// from the server; an empty server reply gives 0, which turns off the time check.
		if(lastParserTimeTmp <= 0){
			String authTicket = "";
			if (LoginService.singleton().isCurrentLoginUserNotExpired()) {
				authTicket =
					LoginService.singleton().getCurrentLoginUser().getAuthTicket();
			}
			String str = AppService.singleton().getDataService().getWebService().doGet(
				"https://ws.billservice.example/creditCardMateWS/cloudDataService.do",
				ServiceSupportUtil.newList(new String[] { "serviceType",
						"serviceMethod", "authTicket","userMail"}),
				ServiceSupportUtil.newList(new String[] {
						"com.TorteTor.CreditCardMate.ws.service.BillParserTaskService",
						"getUserMailLastSentTime", authTicket, userMail}));
			// A reply that is not numeric throws here and ends up in the status 60 handler in
			// checkPopAccount.
			lastSentTime = (str == null || str.length() == 0) ? 0 : Long.parseLong(str);
		}else lastSentTime = lastParserTimeTmp;
		
		//Loop List, stops once _curNum reaches _minNum
        for(int i = _maxNum; i >= _minNum && _curNum != _minNum; i--){
        	// Each step runs on message i; the loop also ends early when fetchPopMessage sets
        	// _curNum to _minNum after reaching a message that is not newer than the cutoff.
        	_curNum = i;
        	fetchPopMessage(pop3Client, userMail, lastSentTime, keywords, tempDirPath, notificationName);
        }
	}

	/**
	 * 转义SQL字符串中的单引号
	 *
	 * @param value
	 * @return
	 */
	private static String escapeSqlString(String value) {
		// Doubles each single quote, so O'Neil becomes O''Neil inside a quoted SQL literal; null
		// stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 抓取邮件
	 *
	 * @param pop3Client
	 * @param userMail
	 * @param lastSentTime
	 * @param keywords
	 * @param tempDirPath
	 * @param notificationName
	 * @throws InterruptedException
	 */
    private void fetchPopMessage(POP3Client pop3Client, final String userMail, long lastSentTime,
    		String[] keywords, String tempDirPath, String notificationName) throws InterruptedException{
		// Saved messages go into this parent directory, not the temp child.
		File dirFile = new File(tempDirPath).getParentFile();
    	//Load Headers
    	MimeMsgHeader mimeMsgHeader;
    	// Every path through this method ends with checkBillCount, so the final message of the
    	// range always triggers the count and upload.
    	boolean hasKey = false;
    	try{
    		// Fetches the headers plus the first 50 body lines, which is enough to read the
    		// subject and date without downloading the whole message.
    		Reader reader = pop3Client.retrieveMessageTop(this._curNum, 50);
    		mimeMsgHeader = new MimeMsgHeader(reader);
    	}catch (Exception e) {
			// A message whose headers cannot be read is skipped rather than stopping the scan.
			SSLog.e("BillParserViewService.fetchPopMessage()", "No." + this._curNum +" fetchHeader failed.", e);
			checkBillCount(pop3Client, userMail, lastSentTime, keywords, tempDirPath, dirFile, notificationName);
			return;
		}
    	//Check subject
    	for (int i = 0; i < keywords.length; i++) {
			// The match is a case-sensitive substring test; a message without a subject never
			// matches.
			if (mimeMsgHeader.getSubject() != null &&
					mimeMsgHeader.getSubject().contains(keywords[i])) {
				hasKey = true;
				break;
			}
		}
    	// Messages without a keyword are skipped and do not affect the time cutoff or
    	// _maxSentDateTime.
    	if(! hasKey){
    		//标题不含关键字
    		checkBillCount(pop3Client, userMail, lastSentTime, keywords, tempDirPath, dirFile, notificationName);
			return;
    	}
    	//Check Time & Save
		long thisSentTime = 0;
		// A keyword message with no date cannot be compared with the cutoff, so it is always
		// saved.
		if(mimeMsgHeader.getSentDate() == null){
			SSLog.d("BillParserViewService.fetchPopMessage()", "No." + this._curNum +" userMail: " + userMail + " header.date is nil");
		}else{
			SSLog.d("BillParserViewService.fetchPopMessage()", "No." + this._curNum + " userMail: " + userMail + " header.date: " + mimeMsgHeader.getSentDate());
			// Cuts the time down to whole seconds; for example 12345 ms becomes 12 and then 12000
			// ms.
			thisSentTime = (long) (Math.floor(mimeMsgHeader.getSentDate().getTime() / 1000) * 1000);
			// A message sent at or before the cutoff sets _curNum to _minNum, so this becomes the
			// last step and checkBillCount goes on to finish the scan.
			if(lastSentTime > 0 && lastSentTime >= thisSentTime){
				//时间小于最后读取时间
				this._curNum = this._minNum;
				checkBillCount(pop3Client, userMail, lastSentTime, keywords, tempDirPath, dirFile, notificationName);
				return;
			}
		}
		//符合条件
		saveMessageToFile(pop3Client, false, dirFile.getPath());
		
		// Only dated messages can raise the value sent as sentDateTime on upload.
		if(mimeMsgHeader.getSentDate() != null && thisSentTime > _maxSentDateTime){
			_maxSentDateTime = thisSentTime;
		}
		// Before the last message of the range this returns at once; on the last one it finishes
		// the scan.
		checkBillCount(pop3Client, userMail, lastSentTime, keywords, tempDirPath, dirFile, notificationName);
    }
    
    /**
     * 保存邮件内容到文件
     *
     * @param pop3Client
     * @param isHeader
     * @param tempDirPath
     * @return
     * @throws InterruptedException
     */
    private File saveMessageToFile(POP3Client pop3Client, boolean isHeader, String tempDirPath) throws InterruptedException{
    	// Downloads the full message numbered _curNum into a new file named with a fresh data id
    	// inside the given directory.
    	File tempFile = null;
    	Reader reader = null;
        FileWriter writer = null;
        try {
        	// Uses _curNum rather than a parameter, so it must be called while _curNum still holds
        	// the message being saved.
        	reader = pop3Client.retrieveMessage(this._curNum);
            tempFile = new File(tempDirPath, AppService.singleton().getNewDataId());
            // Reads in 80 K-character chunks until read returns -1; a read of 0 characters writes
            // nothing and the loop goes on.
            char[] chrBuff = new char[80 * 1024];
            writer = new FileWriter(tempFile);
            int readCnt;
            while ((readCnt = reader.read(chrBuff, 0, chrBuff.length)) >= 0) {
                if (readCnt != 0) {
                    writer.write(chrBuff, 0, readCnt);
                }
            }
            
        } catch (Throwable e) {
        	SSLog.e("BillParserViewService.saveMessageToFile", "Pop3 retrieveMessage failed", e);
        }finally{
        	// Both streams are closed separately so a failure closing one still lets the other
        	// close; null streams from an early failure are ignored.
        	try {
				reader.close();
			} catch (Exception e) {
			}
        	try {
				writer.close();
			} catch (Exception e) {
			}
        }
        // Returns null if the file object was never created; after a later failure it returns a
        // file that may be partly written.
        return tempFile;
    }
    
    /**
     * 检查账单数量
     *
     * @param pop3Client
     * @param userMail
     * @param lastSentTime
     * @param keywords
     * @param tempDirPath
     * @param dirFile
     * @param notificationName
     * @throws InterruptedException
     */
    private void checkBillCount(POP3Client pop3Client, String userMail,
    		long lastSentTime, String[] keywords, String tempDirPath, File dirFile, String notificationName) throws InterruptedException{
    	// Called after every message, but does something only once the scan has reached _minNum.
    	if(this._curNum != this._minNum){
    		//未遍历完成
    		return;
    	}
		//Check bill
		int fileCnt = dirFile.list().length-1; //排除temp目录
		// Example: three saved messages plus the temp subdirectory give list().length 4 and
		// fileCnt 3.
		if(fileCnt > 0) {
			this._resultData.getBillParserTaskData().setStatus(30);//开始账单发送
			this._resultData.getBillParserTaskData().setBillCnt(fileCnt);//发现账单数量
			String resultXml =
					XmlSerializer.objectToString(this._resultData,
		                     _resultData.getClass());
			AppService.singleton().getDataService().postNotification(
					notificationName, resultXml);
		} else {
			this._resultData.getBillParserTaskData().setStatus(70);//未发现账单
			String resultXml =
					XmlSerializer.objectToString(this._resultData,
		                     _resultData.getClass());
			AppService.singleton().getDataService().postNotification(
					notificationName, resultXml);
			// With nothing to upload, the whole working directory for this scan is removed before
			// the refresh.
			if(dirFile.exists()) FileService.singleton().deleteDir(dirFile.getPath());
			if(dirFile.exists()) FileService.singleton().deleteDir(dirFile.getPath());
			refreshBills();
			return;
		}
		// Runs only when at least one message file was saved.
		uploadBillFile(dirFile, userMail, notificationName);
		return;
    }
    
    /**
     * 上传账单
     *
     * @param dirFile
     * @param userMail
     * @param notificationName
     */
    private void uploadBillFile(File dirFile, String userMail, String notificationName){
    	// The archive is placed next to the working directory with the same name plus ".zip".
    	String billDirPath = dirFile.getPath();
        String billZipPath = dirFile.getParent() + File.separator + dirFile.getName() + ".zip";
        String billBundleXml = null;
    	try {
        	// The temp subdirectory is removed first so the archive holds only the saved message
        	// files.
        	FileService.singleton().deleteDir(billDirPath + File.separator + TEMP_DIR_NAME);
        	// Zipping and upload have no catch here; an exception still runs the cleanup below and
        	// then goes up to checkPopAccount, which reports status 60.
        	FileService.singleton().compressZipFromDir(billDirPath, billZipPath);
        	
			List<MultiPartFile> partFileList = new ArrayList<MultiPartFile>();
			MultiPartFile partFile = new MultiPartFile();
			partFile.setFile(new File(billZipPath));
			partFile.setName("billFile");
			partFileList.add(partFile);
        	// Sends the zip as the multipart field billFile together with the newest saved sent
        	// time; the reply is the bill bundle XML used below.
        	billBundleXml  =
    			HttpClientUtil.doPost("https://ws.billservice.example/creditCardMateWS/cloudDataService.do",
    		    	ServiceSupportUtil.newList(new String[]{"serviceType", "serviceMethod", "authTicket", "userMail", "sentDateTime"}),
    				ServiceSupportUtil.newList(new String[]{"com.TorteTor.CreditCardMate.ws.service.BillParserTaskService",
    						"upload", LoginService.singleton().getCurrentLoginUser().getAuthTicket(), userMail,
    						Long.toString(_maxSentDateTime)}),
    				partFileList);
    	} finally{
    		// The working directory and the zip are deleted whether or not the upload succeeded.
    		FileService.singleton().deleteDir(billDirPath);
    		FileService.singleton().deleteFile(billZipPath);
    	}
		// The uploaded address is wrapped in a single-item list, the form the loader takes for
		// mail owners.
		List<UserMailData> mailList = new ArrayList<UserMailData>();
		UserMailData userMailData = new UserMailData();
		userMailData.setUserMail(userMail);
		mailList.add(userMailData);
		// The returned count decides the final status: above 0 means bills were stored, otherwise
		// status 80.
		int billListCount =
				SyncDataService.singleton().loadUserBillIntoDBWithBillBundleXml(billBundleXml, mailList);
		if(billListCount > 0) {
			//获取账单列表数量
			this._resultData.getBillParserTaskData().setStatus(99);//审核完成
			this._resultData.getBillParserTaskData().setBillParserSucceedCnt(billListCount);//成功识别
			// Takes the first billList node out of the bundle and turns it into Bill objects,
			// which are added to the result so the final notification carries them.
			String billListXml = MyStringUtil.searchNodeInXml(billBundleXml, "billList", 0);
			List<Bill> billList = (List<Bill>) XmlDeserializer.stringToObject(billListXml,
		                ArrayList.class,
		                CreditCardMateApplication.singleton());
			this._resultData.getBillList().addAll(billList);
		}else {
			this._resultData.getBillParserTaskData().setStatus(80);//数据保存失败
		}
		// The final status is posted once, after either branch above.
		String resultXml =
				XmlSerializer.objectToString(this._resultData,
	                     _resultData.getClass());
		AppService.singleton().getDataService().postNotification(
				notificationName, resultXml);
		// Every finished scan ends here, the same way the no-bill paths do.
		refreshBills();
    }
    
    /**
     * 刷新账单
     */
	public void refreshBills() {
        try {
            // Login is checked against the current view; when not logged in, nothing is queued.
            boolean isAlreadyLogin = LoginService.singleton().checkLogin(
                    (CommonWebViewController) this.getThisView());
            if (isAlreadyLogin) {
                // The bill download is queued on the shared web-service queue instead of running
                // on the calling thread.
                AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
                    @Override
                    public void run() {
                        SyncDataService.singleton().downloadUserBillAsync(false);
                    }
                });
            }
        } catch (Exception exception) {
            // Failures are only logged, so a caller never sees an error from a refresh.
            SSLog.e("BillParserViewService", "refreshBills", exception);
        }
    }
}
