/*
 * Builds value/name option lists for selection controls and hands them to listeners by posting a
 * named notification through the data service, not by returning them. Fixed lists come from text
 * resources that are split once, when the lazily created singleton is built, into value and name
 * arrays paired by index. The current user's bank types come from a local database query on a
 * background queue, and cities and areas come from a web service on another queue. The remaining
 * lists are built on the caller's thread, and a flag of "1" adds a leading "all" entry with an
 * empty value.
 */
package com.tortetor.card360.service;

import FenriRo.XmlDeserializer;

import com.tortetor.card360.CreditCardMateApplication;
import com.tortetor.card360.data.View.OptionData;
import com.ralvevex.android.datacore.DBDataUtil;
import com.ralvevex.android.support.ServiceSupportUtil;
import com.ralvevex.android.util.SSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CommonOptionListService {

	/**
	 * The single instance, created by the first singleton() call.
	 */
	private static CommonOptionListService _commonOptionListService = null;

	/**
	 * Each successful getCityOptions call appends its whole posted list here, including any "all"
	 * entry, so the list grows with every fetch.
	 */
	private List<OptionData> _cityDataList = new ArrayList<OptionData>();

	/**
	 * Field initialisers run during construction, so AppService must already be able to supply
	 * these text resources when singleton() is first called.
	 */
	private String[] _bankTypeValueOptions = splitString(AppService.singleton()
			.getTextByKey("const.bankTypeValues"), ",");

	private String[] _bankTypeNameOptions = splitString(AppService.singleton()
			.getTextByKey("const.bankTypeNames"), ",");

	private String[] _categoryCodeValueOptions = splitString(AppService
			.singleton().getTextByKey("const.categoryCodeValues"), ",");

	private String[] _categoryCodeNameOptions = splitString(AppService
			.singleton().getTextByKey("const.categoryCodeNames"), ",");

	private String[] _busiTypeValueOptions = splitString(AppService.singleton()
			.getTextByKey("const.busiTypeValues"), ",");

	private String[] _busiTypeNameOptions = splitString(AppService.singleton()
			.getTextByKey("const.busiTypeNames"), ",");

	/**
	 * Split on "|" rather than ",", so a single phone entry may itself contain commas.
	 */
	private String[] _bankPhoneValueOptions = splitString(AppService
			.singleton().getTextByKey("const.bankPhoneValues"), "|");

	private String[] _appPointSearchTimeValueOptions = splitString(
			AppService.singleton().getTextByKey(
					"const.appPointSearchTimeValues"), ",");

	private String[] _appPointSearchTimeNameOptions = splitString(AppService
			.singleton().getTextByKey("const.appPointSearchTimeNames"), ",");

	private String[] _infoTypeValueOptions = splitString(AppService.singleton()
			.getTextByKey("const.infoTypeValues"), ",");

	private String[] _infoTypeNameOptions = splitString(AppService.singleton()
			.getTextByKey("const.infoTypeNames"), ",");

	/**
	 * The first call builds the instance and so reads and splits every resource; later calls
	 * return that same object.
	 */
	public static CommonOptionListService singleton() {
		if (_commonOptionListService == null) {
			_commonOptionListService = new CommonOptionListService();
		}

		return _commonOptionListService;
	}

	/**
	 * StringTokenizer skips empty tokens, so "a,,b," gives ["a","b"]. By contrast, String.split in
	 * getBankTypeOptionsForActivity gives ["a","","b"] for the same text. Value and name resources
	 * must therefore hold no empty entries, or the index pairing shifts.
	 */
	private String[] splitString(String strValue, String splitStr) {
		StringTokenizer tokenizer = new StringTokenizer(strValue, splitStr);
		List<String> valueList = new ArrayList<String>();

		while (tokenizer.hasMoreTokens()) {
			valueList.add(tokenizer.nextToken());
		}

		String[] returnValueArr = new String[valueList.size()];
		for (int i = 0; i < valueList.size(); i++) {
			returnValueArr[i] = valueList.get(i);
		}

		return returnValueArr;
	}

	/**
	 * @return the _categoryCodeValueOptions
	 */
	public String[] getCategoryCodeValueOptions() {
		// The getters return the stored array itself, so a caller that edits its elements changes
		// what later option lists contain.
		return _categoryCodeValueOptions;
	}

	/**
	 * @param _categoryCodeValueOptions
	 *            the _categoryCodeValueOptions to set
	 */
	public void setCategoryCodeValueOptions(String[] _categoryCodeValueOptions) {
		this._categoryCodeValueOptions = _categoryCodeValueOptions;
	}

	/**
	 * @return the _categoryCodeNameOptions
	 */
	public String[] getCategoryCodeNameOptions() {
		return _categoryCodeNameOptions;
	}

	/**
	 * @param _categoryCodeNameOptions
	 *            the _categoryCodeNameOptions to set
	 */
	public void setCategoryCodeNameOptions(String[] _categoryCodeNameOptions) {
		this._categoryCodeNameOptions = _categoryCodeNameOptions;
	}

	/**
	 * @return the _bankTypeValueOptions
	 */
	public String[] getBankTypeValueOptions() {
		return _bankTypeValueOptions;
	}

	/**
	 * @param _bankTypeValueOptions
	 *            the _bankTypeValueOptions to set
	 */
	public void setBankTypeValueOptions(String[] _bankTypeValueOptions) {
		this._bankTypeValueOptions = _bankTypeValueOptions;
	}

	/**
	 * @return the _bankTypeNameOptions
	 */
	public String[] getBankTypeNameOptions() {
		return _bankTypeNameOptions;
	}

	/**
	 * @param _bankTypeNameOptions
	 *            the _bankTypeNameOptions to set
	 */
	public void setBankTypeNameOptions(String[] _bankTypeNameOptions) {
		this._bankTypeNameOptions = _bankTypeNameOptions;
	}

	/**
	 * @return the _busiTypeValueOptions
	 */
	public String[] getBusiTypeValueOptions() {
		return _busiTypeValueOptions;
	}

	/**
	 * @param _busiTypeValueOptions
	 *            the _busiTypeValueOptions to set
	 */
	public void setBusiTypeValueOptions(String[] _busiTypeValueOptions) {
		this._busiTypeValueOptions = _busiTypeValueOptions;
	}

	/**
	 * @return the _busiTypeNameOptions
	 */
	public String[] getBusiTypeNameOptions() {
		return _busiTypeNameOptions;
	}

	/**
	 * @param _busiTypeNameOptions
	 *            the _busiTypeNameOptions to set
	 */
	public void setBusiTypeNameOptions(String[] _busiTypeNameOptions) {
		this._busiTypeNameOptions = _busiTypeNameOptions;
	}

	/**
	 * @return the _bankPhoneValueOptions
	 */
	public String[] getBankPhoneValueOptions() {
		return _bankPhoneValueOptions;
	}

	/**
	 * @param _bankPhoneValueOptions
	 *            the _bankPhoneValueOptions to set
	 */
	public void setBankPhoneValueOptions(String[] _bankPhoneValueOptions) {
		this._bankPhoneValueOptions = _bankPhoneValueOptions;
	}

	/**
	 * @return the _appPointSearchTimeValueOptions
	 */
	public String[] getAppPointSearchTimeValueOptions() {
		return _appPointSearchTimeValueOptions;
	}

	/**
	 * @param _appPointSearchTimeValueOptions
	 *            the _appPointSearchTimeValueOptions to set
	 */
	public void setAppPointSearchTimeValueOptions(
			String[] _appPointSearchTimeValueOptions) {
		this._appPointSearchTimeValueOptions = _appPointSearchTimeValueOptions;
	}

	/**
	 * @return the _appPointSearchTimeNameOptions
	 */
	public String[] getAppPointSearchTimeNameOptions() {
		return _appPointSearchTimeNameOptions;
	}

	/**
	 * @param _appPointSearchTimeNameOptions
	 *            the _appPointSearchTimeNameOptions to set
	 */
	public void setAppPointSearchTimeNameOptions(
			String[] _appPointSearchTimeNameOptions) {
		this._appPointSearchTimeNameOptions = _appPointSearchTimeNameOptions;
	}

	/**
	 * @return the _infoTypeValueOptions
	 */
	public String[] getInfoTypeValueOptions() {
		return _infoTypeValueOptions;
	}

	/**
	 * @param _infoTypeValueOptions
	 *            the _infoTypeValueOptions to set
	 */
	public void setInfoTypeValueOptions(String[] _infoTypeValueOptions) {
		this._infoTypeValueOptions = _infoTypeValueOptions;
	}

	/**
	 * @return the _infoTypeNameOptions
	 */
	public String[] getInfoTypeNameOptions() {
		return _infoTypeNameOptions;
	}

	/**
	 * @param _infoTypeNameOptions
	 *            the _infoTypeNameOptions to set
	 */
	public void setInfoTypeNameOptions(String[] _infoTypeNameOptions) {
		this._infoTypeNameOptions = _infoTypeNameOptions;
	}

	/**
	 * Returns at once; the query runs on the local-database queue and the result is posted under
	 * the given notification name. It lists the distinct bank types that appear in the current
	 * user's BillDetail rows.
	 */
	public void getUserBankTypeOptions(final String allOptionDispFlag,
			final String notification) {
		AppService.singleton().getDataService().getQueueForQueryLocalDB()
				.execute(new Runnable() {

					@Override
					public void run() {
						DBDataUtil dbDataUtil = null;
						try {
							// A fresh database utility is made for each run and closed in finally,
							// so it is released even when the query or naming fails.
							dbDataUtil = AppService.singleton()
									.getDataService().getDbManager()
									.createNewDBDataUtil();

							// quotes doubled so the user id stays a literal
							String whereClause = " WHERE A.userId = '"
									+ String.valueOf(LoginService.singleton()
											.getCurrentLoginUser().getUserId())
											.replace("'", "''")
									+ "'";

							// The CAST turns the bank type into text so that it fills OptionData's
							// string value, which is parsed back to an int below.
							List<OptionData> dataList = dbDataUtil
									.getSqliteUtil()
									.findDataList(
											" SELECT DISTINCT CAST(A.bankType AS VARCHAR(11)) AS value FROM BillDetail A"
													+ whereClause
													+ " ORDER BY A.bankType",
											OptionData.class);
							for (int i = 0; i < dataList.size(); i++) {
								OptionData optionData = dataList.get(i);
								// The bank type number is used directly as an array index, so type
								// 3 takes the fourth name. The name resource must be ordered by
								// type starting at zero; a non-numeric or out-of-range value
								// throws and is caught below.
								optionData
										.setName(_bankTypeNameOptions[Integer
												.parseInt(optionData.getValue())]);
							}

							// Any flag other than "1", including null, leaves the list without an
							// "all" entry.
							if ("1".equals(allOptionDispFlag)) {
								dataList = addAllOption(dataList,
										AppService.singleton().getTextByKey(
												"const.bankTypeOptionAllName"));
							}

							AppService.singleton().getDataService()
									.postNotification(notification, dataList);
						} catch (Exception e) {
							// On any failure the error is only logged and no notification is
							// posted, so the listener hears nothing.
							SSLog.e("CommonOptionListService.getUserBankTypeOptions",
									e.toString(), e);
						} finally {
							if (dbDataUtil != null) {
								dbDataUtil.close();
							}
						}
					}
				});
	}

	/**
	 * Runs synchronously. The order is the optional "all" entry (empty value), then a "-1" entry,
	 * then every configured bank type.
	 */
	public void getBankTypeOptionsForActivity(final String allOptionDispFlag,
			final String notification) {
		List<OptionData> dataList = new ArrayList<OptionData>();
		if ("1".equals(allOptionDispFlag)) {
			OptionData optionData = new OptionData();
			optionData.setValue("");
			optionData.setName(AppService.singleton().getTextByKey(
					"const.bankTypeOptionAllNameForActivity"));

			dataList.add(optionData);
		}

		{
			OptionData optionData = new OptionData();
			optionData.setValue("-1");
			optionData.setName(AppService.singleton().getTextByKey(
					"const.bankTypeOptionBindUserBank"));

			dataList.add(optionData);
		}

		// These are re-read and split on each call rather than taken from the cached arrays, so
		// the setters have no effect on this list.
		String[] bankTypeValues = AppService.singleton()
				.getTextByKey("const.bankTypeValues").split(",");
		String[] bankTypeNames = AppService.singleton()
				.getTextByKey("const.bankTypeNames").split(",");
		// Names are taken by the value's position: values "5,7" with names "P,Q" give 5→P and 7→Q.
		// If there are fewer names than values, ArrayIndexOutOfBoundsException reaches the caller.
		for (int i = 0; i < bankTypeValues.length; i++) {
			OptionData optionData = new OptionData();
			optionData.setValue(bankTypeValues[i]);
			optionData.setName(bankTypeNames[i]);

			dataList.add(optionData);
		}

		AppService.singleton().getDataService()
				.postNotification(notification, dataList);
	}

	/**
	 * Unlike the bank-type list above, this one uses the cached arrays, so setCategoryCode*Options
	 * changes its output. The names array must be at least as long as the values array.
	 */
	public void getCategoryOptions(final String allOptionDispFlag,
			final String notification) {
		List<OptionData> dataList = new ArrayList<OptionData>();
		if ("1".equals(allOptionDispFlag)) {
			OptionData optionData = new OptionData();
			optionData.setValue("");
			optionData.setName(AppService.singleton().getTextByKey(
					"const.categoryOptionAllName"));

			dataList.add(optionData);
		}

		for (int i = 0; i < this._categoryCodeValueOptions.length; i++) {
			OptionData optionData = new OptionData();
			optionData.setValue(_categoryCodeValueOptions[i]);
			optionData.setName(_categoryCodeNameOptions[i]);

			dataList.add(optionData);
		}

		AppService.singleton().getDataService()
				.postNotification(notification, dataList);
	}

	public void getCityOptions(final String allOptionDispFlag,
			final String notification) {
		// Returns at once; the fetch and parse run on the web-service queue.
		AppService
				.singleton()
				.getDataService()
				.getQueueForQueryWebService()
				.execute(new Runnable() {
					@Override
					public void run() {
						try {
							String cityArrayXml = AppService
									.singleton()
									.getDataService()
									.getWebService()
									.doGet("https://ws.cloudservice.example/creditCardMateWS/cloudDataService.do",
											ServiceSupportUtil.newList(
													new String[] {
															"serviceType",
															"serviceMethod" }),
											ServiceSupportUtil
													.newList(new String[] {
															"com.TorteTor.CreditCardMate.ws.service.CityAreaService",
															"searchCity" }));
							// A null or empty response posts "" instead of a list, so a listener
							// must handle both a String and a List payload.
							if (cityArrayXml != null
									&& cityArrayXml.length() != 0) {
								// The element type is not checked; it is whatever the XML
								// deserialises to, against the application context.
								List<OptionData> dataList = (List<OptionData>) XmlDeserializer
										.stringToObject(cityArrayXml,
												ArrayList.class,
												CreditCardMateApplication
														.singleton());

								if ("1".equals(allOptionDispFlag)) {
									dataList = addAllOption(dataList,
											AppService
													.singleton()
													.getTextByKey(
															"const.cityOptionAllName"));
								}

								// Cached after the "all" entry is added, so the cache holds that
								// entry too.
								_cityDataList.addAll(dataList);

								AppService
										.singleton()
										.getDataService()
										.postNotification(notification,
												dataList);
							} else {
								AppService.singleton().getDataService()
										.postNotification(notification, "");
							}

						} catch (Exception e) {
							// Exceptions from the request or parsing are logged and nothing is
							// posted.
							SSLog.e("CommonOptionListService.getCityOptions",
									e.toString(), e);
						}
					}
				});
	}

	/**
	 * An empty city code skips the network and posts at once, either a list with only the "all"
	 * entry or an empty list. A null code is not equal to "" and goes to the web-service branch.
	 */
	public void getAreaOptions(final String cityCd,
			final String allOptionDispFlag, final String notification) {
		if ("".equals(cityCd)) {
			List<OptionData> dataList = new ArrayList<OptionData>();

			if ("1".equals(allOptionDispFlag)) {
				OptionData optionData = new OptionData();
				optionData.setValue("");
				optionData.setName(AppService.singleton().getTextByKey(
						"const.areaOptionAllName"));

				dataList.add(optionData);
			}

			AppService.singleton().getDataService()
					.postNotification(notification, dataList);
		} else {
			AppService
					.singleton()
					.getDataService()
					.getQueueForQueryWebService()
					.execute(new Runnable() {
						@Override
						public void run() {
							try {
								String areaArrayXml = AppService
										.singleton()
										.getDataService()
										.getWebService()
										.doGet("https://ws.cloudservice.example/creditCardMateWS/cloudDataService.do",
												ServiceSupportUtil
														.newList(new String[] {
																"serviceType",
																"serviceMethod",
																"cityCd" }),
												ServiceSupportUtil
														.newList(new String[] {
																"com.TorteTor.CreditCardMate.ws.service.CityAreaService",
																"searchBaiduAreaByCity",
																cityCd }));

								// Handled the same way as cities, with "" posted on an empty
								// response, but the result is not cached.
								if (areaArrayXml != null
										&& areaArrayXml.length() != 0) {
									List<OptionData> dataList = (List<OptionData>) XmlDeserializer
											.stringToObject(
													areaArrayXml,
													ArrayList.class,
													CreditCardMateApplication
															.singleton());

									if ("1".equals(allOptionDispFlag)) {
										dataList = addAllOption(
												dataList,
												AppService
														.singleton()
														.getTextByKey(
																"const.areaOptionAllName"));
									}

									AppService
											.singleton()
											.getDataService()
											.postNotification(notification,
													dataList);
								} else {
									AppService
											.singleton()
											.getDataService()
											.postNotification(notification, "");
								}

							} catch (Exception e) {
								// As with cities, a failure is logged and no notification is
								// posted.
								SSLog.e("CommonOptionListService.getAreaOptions",
										e.toString(), e);
							}
						}
					});
		}
	}

	/**
	 * There is no "all" flag; pairs are built by index from the cached arrays, so the names array
	 * must be at least as long as the values array.
	 */
	public void getAppPointSearchTimeOptions(final String notification) {
		List<OptionData> dataList = new ArrayList<OptionData>();

		for (int i = 0; i < this._appPointSearchTimeValueOptions.length; i++) {
			OptionData optionData = new OptionData();
			optionData.setValue(_appPointSearchTimeValueOptions[i]);
			optionData.setName(_appPointSearchTimeNameOptions[i]);

			dataList.add(optionData);
		}

		AppService.singleton().getDataService()
				.postNotification(notification, dataList);
	}

	/**
	 * Uses the same pattern as getCategoryOptions: an optional "all" entry, then cached value/name
	 * pairs.
	 */
	public void getInfoTypeOptions(final String allOptionDispFlag,
			final String notification) {
		List<OptionData> dataList = new ArrayList<OptionData>();
		if ("1".equals(allOptionDispFlag)) {
			OptionData optionData = new OptionData();
			optionData.setValue("");
			optionData.setName(AppService.singleton().getTextByKey(
					"const.infoTypeOptionAllName"));

			dataList.add(optionData);
		}

		for (int i = 0; i < this._infoTypeValueOptions.length; i++) {
			OptionData optionData = new OptionData();
			optionData.setValue(_infoTypeValueOptions[i]);
			optionData.setName(_infoTypeNameOptions[i]);

			dataList.add(optionData);
		}

		AppService.singleton().getDataService()
				.postNotification(notification, dataList);
	}

	/**
	 * Does a linear search for the first value that equals optionValue and returns the name at the
	 * same index, or "" if none matches. For example, "2" with values ["1","2"] and names
	 * ["X","Y"] gives "Y". A null optionValue throws NullPointerException.
	 */
	public String getOptionNameByValue(String optionValue,
			String[] optionValueArray, String[] optionNameArray) {
		String optionName = "";

		String optionValueTmp = "";
		for (int i = 0; i < optionValueArray.length; i++) {
			optionValueTmp = optionValueArray[i];
			if (optionValue.equals(optionValueTmp)) {
				optionName = optionNameArray[i];
				break;
			}
		}

		return optionName;
	}

	/**
	 * Returns a new list and leaves the input untouched: [a, b] becomes [all, a, b], where the
	 * "all" entry has an empty value.
	 */
	public List<OptionData> addAllOption(List<OptionData> options,
			String allOptionName) {
		List<OptionData> returnOptions = new ArrayList<OptionData>();

		OptionData optionData = new OptionData();
		optionData.setValue("");
		optionData.setName(allOptionName);
		returnOptions.add(optionData);
		returnOptions.addAll(options);

		return returnOptions;
	}

	/**
	 * Returns the part before the first "?" and appends each query pair to the two caller lists.
	 * For "page?a=1&b=2" it returns "page" and adds names [a, b] and values [1, 2].
	 */
	public String getUrlOptions(String url, List<String> returnParamNameArray,
			List<String> returnParamValueArray) {
		// The "?" is escaped because split takes a regular expression.
		String[] optionArray = url.split("\\?");

		String returnUrlAddr = optionArray[0];

		// A URL without "?" makes optionArray[1] throw ArrayIndexOutOfBoundsException before any
		// pair is added.
		String[] paramArray = optionArray[1].split("&");
		String[] tmpArray = null;
		for (int i = 0; i < paramArray.length; i++) {
			// A pair like "k=" splits to ["k"], so tmpArray[1] throws, and pairs already added
			// remain in the lists. "a=b=c" keeps only "b" as the value, and no percent-decoding is
			// done.
			tmpArray = paramArray[i].split("=");
			returnParamNameArray.add(tmpArray[0]);
			returnParamValueArray.add(tmpArray[1]);
		}

		return returnUrlAddr;
	}
}
