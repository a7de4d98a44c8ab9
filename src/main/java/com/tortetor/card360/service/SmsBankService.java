/*
 * Loads a list of SMS bank descriptions from a raw XML resource when the singleton is first built,
 * and keeps it in memory. Lookups then scan that list in order, by bank type, SMS type and phone
 * type.
 */
package com.tortetor.card360.service;

import FenriRo.XmlDeserializer;

import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.R;
import com.tortetor.card360.data.View.SmsBankData;
import com.ralvevex.android.util.SSLog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SmsBankService {
	private static SmsBankService _singleton = null;

    /**
     * Filled by the constructor. If deserialization fails it stays empty, and calling
     * loadSmsBankList again retries, since loading only happens while the list is null or empty.
     */
    List<SmsBankData> _smsBankList = new ArrayList<SmsBankData>();

    public SmsBankService(){
    	loadSmsBankList();
    }

    public List<SmsBankData> getSmsBankList() {
		return _smsBankList;
	}

	public void setSmsBankList(List<SmsBankData> smsBankList) {
		this._smsBankList = smsBankList;
	}

	public static SmsBankService singleton(){

		if(_singleton == null){
			_singleton = new SmsBankService();
		}

		return _singleton;
	}

    public void loadSmsBankList(){

    	if(_smsBankList == null || _smsBankList.size() == 0){

    		//加载信用卡短信银行清单
    		InputStream sourceIs =
    				CreditCardMateApplication.singleton().getResources().openRawResource(R.raw.smsbanklist);
			InputStreamReader sourceIsr = new InputStreamReader(sourceIs, XmlDeserializer.DefaultCharset);
			XmlDeserializer xmld = new XmlDeserializer();

			try {
				_smsBankList = (List<SmsBankData>)xmld.Deserialize(sourceIsr,
        				ArrayList.class, CreditCardMateApplication.singleton());

			} catch (Exception e) {
				SSLog.e("SmsBankService.loadSmsBankList", e.toString(), e);

			}
    	}
    }

    /**
     * Returns the first match in list order, and a phone type of 0 in an entry matches any
     * mobilType. So a wildcard entry placed before an exact one for the same bank and SMS type is
     * the one returned.
     */
    public SmsBankData findSmsBankData(int bankType, int smsType, int mobilType){

    	for(int i = 0; i < _smsBankList.size(); i++){
    		SmsBankData data = _smsBankList.get(i);

    		if(data.getBankType() == bankType && data.getSmsType() == smsType){

    			if(data.getMobilType() == mobilType || data.getMobilType() == 0){
    				return data;
    			}
    		}
    	}

    	return null;
    }

    /**
     * Builds a fresh list, empty when nothing matches, so callers can change it without affecting
     * the cached list.
     */
    public List<SmsBankData> findSmsBankDataList(int bankType){
    	List<SmsBankData> tmpList = new ArrayList<SmsBankData>();

    	for(int i = 0; i < _smsBankList.size(); i++){
    		SmsBankData data = _smsBankList.get(i);

    		if(data.getBankType() == bankType){
				tmpList.add(data);
			}
    	}

    	return tmpList;
    }
}
