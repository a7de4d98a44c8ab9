/*
 * Backs the add-bill-mailbox page: it checks that a POP3 mailbox can be reached and logged into,
 * then registers it with the remote cloud data service, and reports every step by posting a string
 * result under the notification name the caller passes in. modifyMail2 picks the path. With no
 * host it reuses a POP3 config stored for the domain, or probes pop. and pop3. hosts on ports 995
 * then 110; with a host it probes only that host. A successful probe is stored through
 * Pop3ConfigService before login is tried. Only after login and message listing both succeed does
 * updateUserBillImp send the account and server settings; the other methods push local HTML pages
 * on the UI thread or pop this view.
 */
package com.tortetor.card360.ViewService;

import android.view.View;

import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.CommonView.CommonViewService;
import com.tortetor.card360.data.View.Pop3Config;
import com.tortetor.card360.service.AppService;
import com.tortetor.card360.service.LoginService;
import com.tortetor.card360.service.Pop3ConfigService;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;
import com.ralvevex.android.webviewutil.CommonWebViewController;
import com.ralvevex.android.webviewutil.TitleBar;
import com.umeng.analytics.MobclickAgent;

import org.apache.commons.net.pop3.POP3Client;
import org.apache.commons.net.pop3.POP3SClient;

public class AddBillMailboxViewService extends CommonViewService
{
	/**
	 * Both timeouts are 10 seconds; the connect one bounds each connect attempt, so an automatic
	 * probe over four host/port pairs can spend up to about 40 seconds connecting, while the
	 * socket one bounds reads during login and listing.
	 */
	private static final int POP3_CONNECT_TIMEOUT_MS = 10000;
	private static final int POP3_SO_TIMEOUT_MS = 10000;

	@Override
	public void viewDidAppear()
	{
		super.viewDidAppear();
		// Reports the page-shown event to Umeng analytics each time the view appears, not only on
		// first load.
		MobclickAgent.onEvent(getThisView().getActivity(),"F_addBillMailbox_Show");
	}

	@Override
	public void viewDidLoad()
	{
		TitleBar tb = ((CommonWebViewController)getThisView()).getTitleBarLayout();
		// The title is read from the title bar before super.viewDidLoad() runs and written back
		// afterwards by setTitleSetting, which acts only because titleState is set to 2 here.
		String title = tb.getTitleTextView().getText().toString();
		titleState = 2;
		leftState = 1;
		super.viewDidLoad();
		setTitleSetting(titleState, title);
		setLeftButtonSetting(leftState);
	}
	
	public void modifyMail(String userMail,String password,String popHost,final String notification)
	{
		// The ticket is read on the calling thread and stays empty when no unexpired login exists;
		// the request is still sent, just without a ticket.
		String authTicketTmp="";
		if(LoginService.singleton().isCurrentLoginUserNotExpired())
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		final String authTicket=authTicketTmp;
		// The web call runs on the shared query queue, so this method returns at once and the
		// result arrives only through notifications.
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() 
			{
				try
				{
					String updateRsXml = AppService.singleton().getDataService().getWebService().doPost
							("https://ws.service-host.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList(
								new String[]{"serviceType","serviceMethod","authTicket","userMail","userMailPwd","popHost"}),
							ServiceSupportUtil.newList(
								new String[]{"com.TorteTor.CreditCardMate.ws.service.UserBillService","updateUserBillImpMethodToUserMailMode",authTicket,userMail,password,popHost}));
					// A null or empty reply is forwarded as an empty string, any other reply is
					// forwarded unchanged, and a reply of exactly "0" also posts MailAdd with the
					// address.
					if(updateRsXml==null || updateRsXml.length()==0)
						AppService.singleton().getDataService().postNotification(notification,"");
					else
					{
						AppService.singleton().getDataService().postNotification(notification,updateRsXml);
						if("0".equals(updateRsXml))
						{
						   AppService.singleton().getDataService().postNotification("MailAdd",userMail);
						}
					}
				}
				catch (Exception ex)
				{
					// Failures are only logged, so no notification is posted and a listener
					// waiting on it hears nothing.
					SSLog.e("AddBillMailboxViewService.modifyMail", ex.toString(), ex);
				}
				
			}
		});
	}
	
	public void modifyMail2(String userMail,String password,String popHost,final String notification)
	{
		// The check runs on the calling thread; a null or empty host selects the automatic path
		// through saved config or domain probing, and any other host is tried directly.
		if(popHost==null || popHost.length()==0)
			checkPop3Account(userMail,password,notification);
		else
			checkPop3Account(userMail,password,popHost,notification);

	}

   private void checkPop3Account(String userMail,String password,String notification)
    {
      POP3Client pop3 = null;
      Pop3Config pc = new Pop3Config(); 
      
      String[] userMailSeg = userMail.split("@");
      String domain = userMailSeg[1];
      
      // A stored config for the domain skips probing; null means none is stored, which the login
      // step later turns into -2 rather than -4.
      Pop3Config savedConfig = Pop3ConfigService.singleton().findPop3ConfigData(domain);

      try
	{  
	  if(savedConfig==null)
	  {
		  // A successful probe fills pc and stores it, so a later call for the same domain takes
		  // the saved-config branch.
		  pop3 = testPop3Domain(pc,domain);

	      if(pop3 == null)
		{
	          SSLog.e("AddBillMailboxViewService.checkPop3Account()","pop3 connent failed.");
	          // -3 means none of the probed host/port pairs answered; a saved config that fails to
	          // connect gives -1 instead.
	          AppService.singleton().getDataService().postNotification(notification,"-3");
	          return;
		}		
	  }
	  else
	  {	
		  SSLog.d("AddBillMailboxViewService.checkPop3Account()","host:" + savedConfig.getPopHost() + " port:" + savedConfig.getPort() + " ssl:" + savedConfig.getUseSSL());

		  // useSSL 0 means plain POP3, and any other value uses implicit TLS through
		  // POP3SClient(true), matching the 1 that testPop3Domain stores for port 995.
		  if(savedConfig.getUseSSL() == 0)
		  {
			  pop3 = new POP3Client();
		  }
		  else
		  {
			  pop3 = new POP3SClient(true);
		  }

		  try 
		  {
			  pop3.setConnectTimeout(POP3_CONNECT_TIMEOUT_MS);
			  pop3.connect(savedConfig.getPopHost(), savedConfig.getPort());				  
		  } 
		  catch (Exception ex)
		  {
				SSLog.e("AddBillMailboxViewService.checkPop3Account()","pop3 connent",ex );
		       AppService.singleton().getDataService().postNotification(notification,"-1" );
		       return;
		  }
	  }
	  
	try
	{
		// Set after connect so that the read timeout covers login and listing on this socket.
		pop3.setSoTimeout(POP3_SO_TIMEOUT_MS);
		boolean rtn = pop3.login(userMail,password);

		SSLog.d("AddBillMailboxViewService.checkPop3Account()","pop3 login completed:" + rtn);

		// A rejected login reports -4 when the settings came from a stored config and -2 when they
		// were just probed; an exception during login always reports -2.
		if(rtn == false)
		{
			if(savedConfig == null)
			{
		           AppService.singleton().getDataService().postNotification(notification,"-2");
			}
			else
			{
				AppService.singleton().getDataService().postNotification(notification,"-4");
			}
			return;
		}
	}
	catch(Exception ex)
	{
		    SSLog.e("AddBillMailboxViewService.checkPop3Account()","pop3 login",ex);
		AppService.singleton().getDataService().postNotification(notification,"-2" );
		return;
	}

	try
	{
		// Listing confirms that the logged-in session can read the mailbox; the returned list is
		// discarded.
		pop3.listMessages();
	}
	catch(Exception ex)
	{
		  SSLog.e("AddBillMailboxViewService.checkPop3Account()","pop3 listMessages",ex);
		AppService.singleton().getDataService().postNotification(notification,"-2" );
		return;
	}
	}
	finally
	{
		// Every early return passes through here, and any error is swallowed, including the
		// NullPointerException when the probe returned null, so the notification already posted
		// stands.
		try
		{
			pop3.disconnect();
		}
		catch(Exception ex)
		{
		}
	}
			  
	// Reached only when connect, login and listing all succeeded; the stored config is sent when
	// one exists, otherwise the one the probe filled.
	updateUserBillImp(userMail,password,savedConfig != null ? savedConfig : pc,notification);
      
    }
   
   /**
    * Follows the same sequence as the automatic overload but always probes the given host, reports
    * a failed connect as -1, and uses savedConfig only to choose between -2 and -4.
    */
   private void checkPop3Account(String userMail,String password,String popHost,String notification)
    {
      POP3Client pop3 = null;
      
      Pop3Config pc = new Pop3Config(); 
      String[] userMailSeg = userMail.split("@");
      String domain = userMailSeg[1];
      
      Pop3Config savedConfig = Pop3ConfigService.singleton().findPop3ConfigData(domain);

	try 
	{
	      pop3 = testPop3Domain(pc,popHost,domain);
	      
		  if(pop3 == null)
		{
			  SSLog.e("AddBillMailboxViewService.checkPop3Account()","pop3 connent failed.");
		      AppService.singleton().getDataService().postNotification(notification,"-1" );
		      return;
		}

		try
		{
			pop3.setSoTimeout(POP3_SO_TIMEOUT_MS);
			boolean rtn = pop3.login(userMail,password);

			SSLog.d("AddBillMailboxViewService.checkPop3Account()","pop3 login completed:" + rtn);

			if(rtn == false)
			{
				if(savedConfig == null)
				{
					   AppService.singleton().getDataService().postNotification(notification,"-2");
				}
				else
				{
					AppService.singleton().getDataService().postNotification(notification,"-4");
				}
				return;
			}
		}
		catch(Exception ex)
		{
			SSLog.e("AddBillMailboxViewService.checkPop3Account()","pop3 login",ex);
			AppService.singleton().getDataService().postNotification(notification,"-2" );
			return;
		}

		try
		{
			pop3.listMessages();
		}
		catch(Exception ex)
		{
			  SSLog.e("AddBillMailboxViewService.checkPop3Account()","pop3 listMessages",ex);
			AppService.singleton().getDataService().postNotification(notification,"-2" );
			return;
		}	
	}
	finally
	{
		try
		{
			pop3.disconnect();
		}
		catch(Exception ex)
		{
		}
	}

	// pc holds the host, port and SSL flag that just connected, not the stored config.
	updateUserBillImp(userMail,password,pc,notification);
    }
   
   /**
    * Tries pop.<domain> then pop3.<domain> on 995 with TLS, then both again on 110 without it; for
    * "qq.com" the order is pop.qq.com:995, pop3.qq.com:995, pop.qq.com:110, pop3.qq.com:110. The
    * first connect that succeeds fills pc, stores it and returns the still-connected client; null
    * means all four failed.
    */
   private POP3Client testPop3Domain(Pop3Config pc,String domain)
   {
	  String[] prefixs = "pop,pop3".split(",");
	  String[] ports = "110,995".split(",");
	  POP3Client pop3 = null; 
	 
	  // check 995(enable ssl)
	  pop3 = new POP3SClient(true); 
	  pop3.setConnectTimeout(POP3_CONNECT_TIMEOUT_MS);
	  // ports[1] is 995 and ports[0] is 110.
	  int sslPort = Integer.parseInt(ports[1]);
	  for(int j = 0; j < prefixs.length; j++)
	  {
		  String popHost = prefixs[j] + "." + domain;
		  try
		  {
			  pop3.connect(popHost, sslPort);

			  pc.setDomain(domain);
			  pc.setPopHost(popHost);
			  pc.setPort(sslPort);
			  pc.setUseSSL(1);
			  Pop3ConfigService.singleton().insertPop3ConfigList(pc);
			  
			  return pop3;
		  }
		  catch(Exception e)
		  {
			  try
			{
				  // Disconnecting after a failed attempt lets the same client instance try the
				  // next host.
				  pop3.disconnect();
			} catch (Exception e1)
			{

			}
		  }  
	  }
	  
	  // check 110 (disable ssl)
	  pop3 = new POP3Client();
	  pop3.setConnectTimeout(POP3_CONNECT_TIMEOUT_MS);
	  int port = Integer.parseInt(ports[0]);
	  for(int j = 0; j < prefixs.length; j++)
	  {
		  String popHost = prefixs[j] + "." + domain;
		  try
		  {
			  pop3.connect(popHost, port);
			  
			  pc.setDomain(domain);
			  pc.setPopHost(popHost);
			  pc.setPort(port);
			  pc.setUseSSL(0);
			  Pop3ConfigService.singleton().insertPop3ConfigList(pc);
			  
			  return pop3;
		  }
		  catch(Exception e1)
		  {
			  try
			{
				  pop3.disconnect();
			} catch (Exception e)
			{

			}
		  }  
	  }

       return null;
  }
   
   /**
    * Tries only the given host, on 995 with TLS first and on 110 without it if that fails; returns
    * the connected client with pc filled and stored, or null when both ports fail.
    */
   private POP3Client testPop3Domain(Pop3Config pc,String popHost,String domain)
   {
	  String[] ports = "110,995".split(",");
	  POP3Client pop3 = null; 
	 
	  // check 995(enable ssl)
	  pop3 = new POP3SClient(true); 
	  pop3.setConnectTimeout(POP3_CONNECT_TIMEOUT_MS);
	  int sslPort = Integer.parseInt(ports[1]);

		  try
		  {
			  pop3.connect(popHost, sslPort);

			  pc.setDomain(domain);
			  pc.setPopHost(popHost);
			  pc.setPort(sslPort);
			  pc.setUseSSL(1);
			  Pop3ConfigService.singleton().insertPop3ConfigList(pc);
		  }
		  catch(Exception e)
		  {
			  try
			{
				  pop3.disconnect();
			} catch (Exception e1)
			{

			}
			  
			  
			  // check 110 (disable ssl)
			  pop3 = new POP3Client();
			  pop3.setConnectTimeout(POP3_CONNECT_TIMEOUT_MS);
			  int port = Integer.parseInt(ports[0]);
			  
				  try
				  {
					  pop3.connect(popHost, port);
					  
					  pc.setDomain(domain);
					  pc.setPopHost(popHost);
					  pc.setPort(port);
					  pc.setUseSSL(0);
					  Pop3ConfigService.singleton().insertPop3ConfigList(pc);
				  }
				  catch(Exception e1)
				  {
					  try
					{
						  pop3.disconnect();
					} catch (Exception e2)
					{
						
					}
					  // Null tells the caller that neither port connected.
					  pop3 = null;
				  }  
		  }
       return pop3;
  }
   
   /**
    * Runs synchronously on the caller's thread, sending the account together with the POP3
    * settings to the service.
    */
   private void updateUserBillImp(String userMail,String password,Pop3Config pc,String notification)
   {
		String authTicket="";
		if(LoginService.singleton().isCurrentLoginUserNotExpired())
			authTicket = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		String host = "";
		int port = 0;
		int useSSL = 0;
		// If pc has no host, the request still goes out, with an empty host, port 0 and useSSL 0.
		if(pc.getPopHost()!=null && pc.getPopHost().length()>0)
		{
			host =  pc.getPopHost();
			port = pc.getPort();
			useSSL = pc.getUseSSL();
		}
		try
		{
			
				String updateRsXml = AppService.singleton().getDataService().getWebService().doPost
						("https://ws.service-host.example/creditCardMateWS/cloudDataService.do",
						ServiceSupportUtil.newList(
							new String[]{"serviceType","serviceMethod","authTicket","userMail","userMailPwd","popHost","port","useSSL"}),
						ServiceSupportUtil.newList(
							new String[]{"com.TorteTor.CreditCardMate.ws.service.UserBillService","updateUserBillImpForV201",
									   authTicket,userMail,password,host,Integer.toString(port),Integer.toString(useSSL)}));
				if(updateRsXml==null || updateRsXml.length()==0)
					AppService.singleton().getDataService().postNotification(notification,"");
				else
				{
					// On "0" the file mailPwd_<address> is deleted before any notification is
					// posted, so listeners only hear of success after the deletion.
					if("0".equals(updateRsXml))
						CreditCardMateApplication.singleton().deleteFile("mailPwd_" + userMail);
					AppService.singleton().getDataService().postNotification(notification,updateRsXml);
					if("0".equals(updateRsXml))
					{
					   AppService.singleton().getDataService().postNotification("MailAdd",userMail);
					}
				}
		}
		catch (Exception ex)
		{
			SSLog.e("AddBillMailboxViewService.updateUserBillImp", ex.toString(), ex);
		}
   }
	
	/**
	 * Handles the ticket and queue as modifyMail does, but sends a GET; the reply is forwarded
	 * as-is, or as an empty string when null or empty.
	 */
	public void checkMailExist(String userMail,final String notification)
	{
		String authTicketTmp="";
		if(LoginService.singleton().isCurrentLoginUserNotExpired())
			authTicketTmp = LoginService.singleton().getCurrentLoginUser().getAuthTicket();
		final String authTicket=authTicketTmp;
		AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable() {
			@Override
			public void run() 
			{
				try
				{
					String mailCountXml = AppService.singleton().getDataService().getWebService().doGet
							("https://ws.service-host.example/creditCardMateWS/cloudDataService.do",
							ServiceSupportUtil.newList(
								new String[]{"serviceType","serviceMethod","authTicket","userMail"}),
							ServiceSupportUtil.newList(
								new String[]{"com.TorteTor.CreditCardMate.ws.service.UserBillService","checkBillImpUserMailExist",authTicket,userMail}));
					if(mailCountXml==null || mailCountXml.length()==0)
						AppService.singleton().getDataService().postNotification(notification,"");
					else
						AppService.singleton().getDataService().postNotification(notification,mailCountXml);
				}
				catch (Exception ex)
				{
					SSLog.e("AddBillMailboxViewService.checkMailExist", ex.toString(), ex);
				}
				
			}
		});
	}

	
	public void gotoSupportedMailBoxView()
	{
		 // Creating the controller and pushing it are posted to the UI thread, so this method can
		 // be called from any thread.
		 getThisView().getActivity().runOnUiThread(new Runnable() 
		 {
	        @Override
	       public void run()
			{
				 CommonWebViewController vc = new CommonWebViewController(
						 SupportedMailBoxViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("SupportedMailBox.title"));
				vc.setLocalPage("supportedMailBox.html");
				((CommonWebViewController) AddBillMailboxViewService.this.getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	public void gotoSupportedBankView()
	{
		 getThisView().getActivity().runOnUiThread(new Runnable() 
		 {
	        @Override
	       public void run()
			{
				 CommonWebViewController vc = new CommonWebViewController(
						 SupportedBankViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("SupportedBank.title"));
				vc.setLocalPage("supportedBank.html");
				((CommonWebViewController) AddBillMailboxViewService.this.getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	public void popSelfView()
	{
		getThisView().popSelf();
	}
	
	public void gotoEMailSettingView(final String userMail)
	{
		getThisView().getActivity().runOnUiThread(new Runnable()
		{
	   	  @Override
		  public void run()
		  {
	   		 // Takes the text after the first '@'; with no '@', indexOf gives -1 and the whole
	   		 // string is used.
	   		 String mailDomain = userMail.substring(userMail.indexOf("@")+1,userMail.length());
	   		  
			 CommonWebViewController vc = new CommonWebViewController(EmailSettingViewService.class.getSimpleName());
			 
			 // Only the three listed domain groups pick a title and page; any other domain still
			 // pushes the controller, with no title or local page set.
			 if(mailDomain.equals("sina.com") || mailDomain.equals("sina.cn") || 
				mailDomain.equals("51uc.com") || mailDomain.equals("vip.sina.com"))
			 {
		      	   vc.setTitle(AppService.singleton().getTextByKey("SinaEmailSetting.title"));
			       vc.setLocalPage("sinaEmailSetting.html");
			 }
			 else if(mailDomain.equals("aliyun.com"))
			 {
				 vc.setTitle(AppService.singleton().getTextByKey("AliyunEmailSetting.title"));
			     vc.setLocalPage("aliyunEmailSetting.html");
			 }
			 else if(mailDomain.equals("qq.com") || mailDomain.equals("vip.qq.com"))
			 {
				 vc.setTitle(AppService.singleton().getTextByKey("TencentEmailSetting.title"));
			     vc.setLocalPage("tencentEmailSetting.html");
			 }
			

			((CommonWebViewController) AddBillMailboxViewService.this.getThisView()).pushPageView(vc, true);
		  }
		});
	}

	
	public void gotoBillParserView(final String userMail)
	{
		 getThisView().getActivity().runOnUiThread(new Runnable() 
		 {
	        @Override
	       public void run()
			{
				 CommonWebViewController vc = new CommonWebViewController(
						 BillParserViewService.class.getSimpleName());
				vc.setTitle(AppService.singleton().getTextByKey("billParser.title"));
				vc.setLocalPage("billParser.html");
				// The address reaches the next page as the transition parameter named userMail.
				vc.setTransitionParam(userMail, "userMail");
				((CommonWebViewController) AddBillMailboxViewService.this.getThisView()).pushPageView(vc, true);
			}
		});
	}
	
	/**
	 * Only state 1 is handled, wiring the left button to pop this view; any other value leaves the
	 * button unchanged.
	 */
	private void setLeftButtonSetting(int leftBState)
	{
		 switch(leftBState)
		 {
		 	case 1:
		 		    _leftBtn.setOnClickListener(new View.OnClickListener() 
		 		    {
		 		        @Override  
		 		        public void onClick(View v) 
		 		        {
		 		       	  getThisView().popSelf();
		 		        }  	 
		 		    });  
		     break;
		 }
	}
	
	/**
	 * Only state 2 sets the label text; any other value leaves it unchanged.
	 */
	private void setTitleSetting(int titleBState,String title)
	{
	       switch(titleBState)
	       {
	          case 2:
	             _titleLabelText.setText(title);  
	          break;
	       }
	}
}
