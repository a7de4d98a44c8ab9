/*
 * Holds the POP3 server settings used to look up a mail domain. The list is filled at construction
 * from a raw XML resource, then extended in the background with settings fetched from the web
 * service, each copied into a Pop3Config. Callers may also add entries. Lookups walk the list in
 * order and take the first match.
 */
package com.tortetor.card360.service;

import FenriRo.XmlDeserializer;

import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.R;
import com.tortetor.card360.data.DB.Pop3ConfigSetting;
import com.tortetor.card360.data.View.Pop3Config;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Pop3ConfigService {
	private static Pop3ConfigService _singleton = null;
	
	/**
	 * Shared by the raw-resource load, the background fetch and insertPop3ConfigList. Later
	 * entries are appended behind the raw-resource ones, so the raw-resource entries win in
	 * lookups.
	 */
	List<Pop3Config> _pop3ConfigList = new ArrayList<Pop3Config>();
	
	public Pop3ConfigService(){
		loadPop3ConfigList();
	}
	
	public static Pop3ConfigService singleton(){
		if(_singleton==null){
			_singleton = new Pop3ConfigService();
		}
		return _singleton;
	}
	
	/* 读取Pop3 Config List
	 * 1.先从Raw资源中读取。
	 * 2.再通过WebService异步加载其他的设置。*/
	public void loadPop3ConfigList(){
		// Loads only when the list is empty, so repeated calls do nothing once the raw resource
		// has produced entries.
		if(_pop3ConfigList==null||_pop3ConfigList.size()==0){
			
			/* 从Raw资源中读取通用的Pop3设置。 */
			InputStream sourceIs = CreditCardMateApplication.singleton().getResources().openRawResource(R.raw.pop3config);
			InputStreamReader sourceIsr =new InputStreamReader(sourceIs,XmlDeserializer.DefaultCharset);
			XmlDeserializer xmld = new XmlDeserializer();		
			try {
				// A parse failure is logged and leaves the list empty. The web service fetch below
				// still runs.
				_pop3ConfigList = (List<Pop3Config>)xmld.Deserialize(sourceIsr, ArrayList.class,CreditCardMateApplication.singleton());
			} catch (Exception e) {
				SSLog.e("Pop3ConfigService.loadPop3ConfigList", e.toString(), e);
			}
			
			/* 通过WebService 加载其他配置。 */
			AppService.singleton().getDataService().getQueueForQueryWebService().execute(new Runnable(){

				@Override
				public void run() {
					try{
				
						// This runs on the query queue, so the constructor returns before the
						// remote settings arrive.
						String returnXml = AppService.singleton().getDataService().getWebService().doGet("https://ws.app.example/appWS/cloudDataService.do",
								ServiceSupportUtil.newList("serviceType","serviceMethod"),
								ServiceSupportUtil.newList("com.TorteTor.CreditCardMate.ws.service.UserBillService"
										,"findPop3ConfigSetting"));
						if(returnXml!=null && returnXml.length()>0){
							List<Pop3ConfigSetting> configList = (List<Pop3ConfigSetting>)XmlDeserializer.stringToObject(returnXml, ArrayList.class,CreditCardMateApplication.singleton());
							
							for(Pop3ConfigSetting config : configList){
								Pop3Config data = new Pop3Config();
								data.setDomain(config.getDomain());
								data.setPopHost(config.getPopHost());
								data.setPort(config.getPort());
								data.setUseSSL(config.getUseSSL());
								_pop3ConfigList.add(data);
							}
						}				
													
					}catch(Exception ex){
						SSLog.e("Pop3ConfigService.loadPop3ConfigList", ex.toString(), ex);
					}
				}
						
			});
		}
	}
	
	public Pop3Config findPop3ConfigData(String domain){
		Pop3Config data = null;
		for(int i=0;i<_pop3ConfigList.size();i++){
			data = _pop3ConfigList.get(i);
			// Matches when the stored domain ends with the given text: a stored "post.abc" matches
			// "abc". The first match in list order is returned.
			if(data.getDomain().endsWith(domain)){
				return data;
			}
		}
		
		return null;
	}
	
	/** 动态添加设置 **/
	public void insertPop3ConfigList(Pop3Config pop3Config){
		_pop3ConfigList.add(pop3Config);
	}
	


}
