/*
 * Drives a UniPay SMS purchase from XML configuration. initWoConfig parses the paycode
 * configuration, or fills placeholder data, into the shared SdkUtils.iapWoConfig and builds the
 * GameBaseBean. startUniOrder then matches the current price against the configured paycodes,
 * builds an order id and hands both to UniPay. The outcome comes back through OrderResultHandler,
 * which writes a code from getResult or getFailureCode into the Message stored by
 * setPendingMessage and sends it, so initWoConfig must run before startUniOrder. loadProductInfo
 * separately fills SdkUtils.productList from the product XML.
 */
package sms.purchasesdk.cartoon;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unipay.beans.GameBaseBean;
import com.unipay.beans.PayValueBean;
import com.unipay.unipay_sdk.UniPay;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sms.purchasesdk.cartoon.model.FileEntry;
import sms.purchasesdk.cartoon.model.IapWoConfig;
import sms.purchasesdk.cartoon.model.ProductInfoHolder;
import sms.purchasesdk.cartoon.model.ProductList;
import sms.purchasesdk.cartoon.model.VacInfo;
import sms.purchasesdk.cartoon.parser.ResponseParser;
import sms.purchasesdk.cartoon.config.ConfigFiles;
import sms.purchasesdk.cartoon.util.SdkLog;
import sms.purchasesdk.cartoon.util.SdkUtils;
import sms.purchasesdk.cartoon.fingerprint.IdentifyApp;
import sms.purchasesdk.cartoon.ui.ParsedResponse;

public class UnicomPayManager {

    /**
     * The caller's reply message; OrderResultHandler and startUniOrder set its arg1 and send it,
     * so each order needs a message that has not been sent yet.
     */
    Message pendingMessage;

	public static String TAG = "UnicomPay";
	/**
	 * Each tag name below is this prefix plus a field name, e.g. apIdKey is "VacApId" and
	 * paycodeKey is "VacPaycode".
	 */
	private static String vacPrefix = "Vac";
	private static String apIdKey = vacPrefix + "ApId";
    private static String cpCodeKey = vacPrefix + "CpCode";
    private static String cpIdKey = vacPrefix + "CpId";
    private static String cpNameKey = vacPrefix + "CpName";
    private static String cpPhoneKey = vacPrefix + "CpPhone";
    private static String appNameKey = vacPrefix + "AppName";
    private static String backUrlKey = vacPrefix + "BackUrl";
    private static String channelIdKey = vacPrefix + "ChannelId";
    private static String channelNameKey = vacPrefix + "ChannelName";
    private static String keyKey = vacPrefix + "Key";
    private static String paycodesKey = vacPrefix + "Paycodes";   
    private static String paycodeKey = vacPrefix + "Paycode";
    
    /**
     * Builds a ProductList with one FileEntry per "File" element anywhere under the root, copying
     * its name, size and value attributes as strings; a missing attribute gives an empty string,
     * and malformed XML throws SAXException to the caller.
     */
    private ProductList parseProductInfo(String productInfoXml) throws IOException, ParserConfigurationException, SAXException {

        SdkLog.debug(TAG, "enter parseProductInfo");

        ProductInfoHolder product = new ProductInfoHolder();
        ByteArrayInputStream stream = new ByteArrayInputStream(productInfoXml.getBytes());
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(stream);
        Element root = doc.getDocumentElement(); // get root element
        ProductList productList = null;
        FileEntry fileEntry;

        productList = new ProductList();
        product.setSimOperator(SdkUtils.getSimOperator());

        NodeList fileNodes = root.getElementsByTagName("File");
        NodeList typeNodes = fileNodes;
        for (int m = 0; m < typeNodes.getLength(); m++) {

            Log.d(TAG, "typeNodes.getLength() is" + typeNodes.getLength());
            fileEntry = new FileEntry();
            Element fileNode = (Element) typeNodes.item(m);

            fileEntry.name = fileNode.getAttribute("name");
            fileEntry.size = fileNode.getAttribute("size");
            fileEntry.value = fileNode.getAttribute("value");

            productList.entries.add(fileEntry);
        }
        // This log reads entry 0, so it is skipped for a file with no "File" elements.
        if (productList.entries.size() > 0)
            Log.d(TAG, "parse value is" + productList.entries.get(0).value);
        return productList;
    }

    /**
     * Takes the first occurrence of each Vac tag, reads its first child's text and passes it
     * through IdentifyApp.decryptPapaya. All ten tags must exist with a text child; otherwise
     * item(0) or getFirstChild() yields null and a NullPointerException escapes, which
     * initWoConfig does not catch.
     */
    private IapWoConfig parseIapWoXml(String iapWoXml) throws IOException, ParserConfigurationException, SAXException {
    	Log.d(TAG, "Enter parseIAPWOXml");
    	
    	ByteArrayInputStream byteArrayInput = new ByteArrayInputStream(iapWoXml.getBytes());
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = dbf.newDocumentBuilder();
        Document doc = builder.parse(byteArrayInput);
        Element root = doc.getDocumentElement();
        IapWoConfig iapWoConfig = new IapWoConfig();
        
    	iapWoConfig.appId = IdentifyApp.decryptPapaya(root.getElementsByTagName(apIdKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "apId:" + iapWoConfig.appId);
    	iapWoConfig.cpCode = IdentifyApp.decryptPapaya(root.getElementsByTagName(cpCodeKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "cpCode:" + iapWoConfig.cpCode);
    	iapWoConfig.cpId = IdentifyApp.decryptPapaya(root.getElementsByTagName(cpIdKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "cpId:" + iapWoConfig.cpId);
    	iapWoConfig.cpName = IdentifyApp.decryptPapaya(root.getElementsByTagName(cpNameKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "cpName:" + iapWoConfig.cpName);
    	iapWoConfig.cpPhone = IdentifyApp.decryptPapaya(root.getElementsByTagName(cpPhoneKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "cpPhone:" + iapWoConfig.cpPhone);
    	iapWoConfig.appName = IdentifyApp.decryptPapaya(root.getElementsByTagName(appNameKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "appName:" + iapWoConfig.appName);
    	iapWoConfig.backUrl = IdentifyApp.decryptPapaya(root.getElementsByTagName(backUrlKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "backUrl:" + iapWoConfig.backUrl);
    	iapWoConfig.channelId = IdentifyApp.decryptPapaya(root.getElementsByTagName(channelIdKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "channelId:" + iapWoConfig.channelId);
    	iapWoConfig.channelName = IdentifyApp.decryptPapaya(root.getElementsByTagName(channelNameKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "channelName:" + iapWoConfig.channelName);
    	iapWoConfig.key = IdentifyApp.decryptPapaya(root.getElementsByTagName(keyKey).item(0).getFirstChild().getNodeValue());
    	Log.d(TAG, "key loaded");
    	
    	NodeList payCodeList = root.getElementsByTagName(paycodeKey);
    	String customCode,payCodeName,money,vacMode;
    	// Each VacPaycode element becomes a VacInfo, with customCode stored as vacCode and
    	// payCodeName as props; the list is created only on the first element, so with none
    	// vacInfos is not assigned here, and findVacInfo handles a null list.
    	for(int i = 0; i < payCodeList.getLength(); i++){
    		Element payCode = (Element) payCodeList.item(i);
    		customCode = IdentifyApp.decryptPapaya(payCode.getAttribute("customCode"));
    		payCodeName = IdentifyApp.decryptPapaya(payCode.getAttribute("payCodeName"));
    		money = IdentifyApp.decryptPapaya(payCode.getAttribute("money"));
    		vacMode = IdentifyApp.decryptPapaya(payCode.getAttribute("vacMode"));
    		Log.d(TAG, "customCode:" + customCode);
    		Log.d(TAG, "payCodeName:" + payCodeName);
    		Log.d(TAG, "money:" + money);
    		Log.d(TAG, "vacMode:" + vacMode);
    		if(iapWoConfig.vacInfos == null){
    			iapWoConfig.vacInfos = new ArrayList<VacInfo>();
    		}
    		VacInfo vac = new VacInfo();
    		vac.vacCode = customCode;
    		vac.props = payCodeName;
    		vac.money = money;
    		vac.vacMode = vacMode;
    		iapWoConfig.vacInfos.add(vac);
    	}
    	
        Log.d(TAG, "Exit parseIAPWOXml");
    	return iapWoConfig;
    }

    /**
     * Fills the given config with placeholder identity values and exactly one single-mode paycode
     * whose money is "1"; key and channelName are not assigned.
     */
    private void initTestWoData(IapWoConfig iapWoConfig){
    	Log.d(TAG, "Enter initTestProductWoData");
    	
    	iapWoConfig.appId = "YOUR_APP_ID";
    	iapWoConfig.cpCode = "YOUR_CP_CODE";
    	iapWoConfig.cpId = "YOUR_CP_ID";
    	iapWoConfig.cpName = "示例公司";
    	iapWoConfig.cpPhone = "4001234567";
    	iapWoConfig.appName = "漫赏客户端";
    	iapWoConfig.channelId = "YOUR_CHANNEL_ID";
    	iapWoConfig.backUrl = "http://203.0.113.20:9091/capability/unicom";
    	
    	VacInfo vac;
    	iapWoConfig.vacInfos = new ArrayList<VacInfo>();
    	vac = new VacInfo();
    	vac.vacCode = "140102020866";
    	vac.money = "1";
    	vac.props = "计费点10";
    	vac.vacMode = "single";
    	iapWoConfig.vacInfos.add(vac);

    }

    /**
     * Replaces SdkUtils.iapWoConfig with a new object before parsing, so a parse exception leaves
     * that empty config in place rather than an earlier one; success replaces it with the parsed
     * result, and a missing file gets the placeholder data.
     */
    public void initWoConfig(){
    	
    	Log.d(TAG, "Sim card is CHINAUNICOM");
		SdkUtils.iapWoConfig = new IapWoConfig();
		String iapWoConfigString = ConfigFiles.getIapWoXml();
		if (iapWoConfigString != null) {
			Log.d(TAG, "iap_wo.xml is exist");
			try {
				SdkUtils.iapWoConfig = parseIapWoXml(iapWoConfigString);
			}
			catch (ParserConfigurationException e) {
				Log.d(TAG, "ParserConfigurationException = " + e.getMessage());
			}
			catch (SAXException e) {
				Log.d(TAG, "SAXException = " + e.getMessage());
			}
			catch (IOException e) {
				Log.d(TAG, "IOException = " + e.getMessage());
			}
		}
		else{
			Log.d(TAG, "iap_wo.xml is not exist");
			initTestWoData(SdkUtils.iapWoConfig);
		}
	
		Log.d(TAG, "@params appid:" + SdkUtils.iapWoConfig.appId); 
		Log.d(TAG, "@params cpCode:" + SdkUtils.iapWoConfig.cpCode);
		Log.d(TAG, "@params cpId:" + SdkUtils.iapWoConfig.cpId);
		Log.d(TAG, "@param company:" + SdkUtils.iapWoConfig.cpName);
		Log.d(TAG, "@param phone:" + SdkUtils.iapWoConfig.cpPhone);//客服电话
		Log.d(TAG, "@param game:" + SdkUtils.iapWoConfig.appName);//游戏
		Log.d(TAG, "@param uid:uid");//角色编号
		Log.d(TAG, "@param channelid:" + SdkUtils.iapWoConfig.channelId);

    	// This one GameBaseBean is reused by every later startUniOrder call; the role id is the
    	// literal "uid".
    	gameBean = new GameBaseBean(SdkUtils.iapWoConfig.appId,
						                    SdkUtils.iapWoConfig.cpCode,
						                    SdkUtils.iapWoConfig.cpId,
						    					SdkUtils.iapWoConfig.cpName,
						    					SdkUtils.iapWoConfig.cpPhone,//客服电话
						    							SdkUtils.iapWoConfig.appName,//游戏
						    				"uid",//角色编号
						    				SdkUtils.iapWoConfig.channelId);
    	Log.d(TAG, "Utils.getInstances().init finished");
    }
    
    GameBaseBean gameBean;
    
    /**
     * Returns the current paycode's price in yuan as text: "1.0" when no price XML is available,
     * otherwise the value of the "支付金额:" parameter with 元 removed, e.g. "0.5元" becomes "0.5". That
     * parameter must be present, or parsedResponseMoney is null and reading mValue throws.
     */
    public String findPrice(){
    	
    	String priceXml = "";
    	String priceString = "1.0";
    	
    	Log.d(TAG, "Enter findPrice");
    	priceXml = ConfigFiles.getPriceXml();
    	if(priceXml != null){
	        ParsedResponse parsedResponse = ResponseParser.parseResponse(SdkUtils.getPayCode(),priceXml);
	        Map params = parsedResponse.getParams();
	        ParsedResponse parsedResponseMoney = (ParsedResponse) params.get("支付金额:");
	        priceString = parsedResponseMoney.mValue;
	        Log.d(TAG, "price:" + priceString);
	        priceString = priceString.replace("元", "");
    	}
    	
    	Log.d(TAG, "findPrice mValue:" + priceString);
    	return priceString;
    }
  
    /**
     * Converts the price to fen by multiplying by 100 and truncating with the int cast, then
     * returns the first VacInfo whose money parses to the same integer, or null when none matches
     * or the list is null. With the default price "1.0" the target is 100, so the placeholder
     * paycode with money "1" matches only a price that converts to 1 fen; non-numeric money or
     * price throws NumberFormatException.
     */
    public VacInfo findVacInfo(){
    	
    	Log.d(TAG, "Enter findVacInfo");
    	String priceString = findPrice();
    	VacInfo tmpVac = null;
    	ArrayList<VacInfo> vacList = SdkUtils.iapWoConfig.vacInfos;
    	VacInfo vacInfo;
    	int iPrice;
    	for(int i = 0; vacList != null && i < vacList.size() ; i++){
    		vacInfo = vacList.get(i);
    		float pri = Float.parseFloat(priceString);
    		iPrice = (int)(pri*100);
    		if(Integer.parseInt(vacInfo.money) == iPrice){
        		Log.d(TAG, "Finded vacInfo");
    			tmpVac = vacInfo;
    			break;
    		}
    	}
    	
    	return tmpVac;
    }
    
    /**
     * Same reset-then-parse pattern as initWoConfig: a missing file or a parse exception leaves
     * SdkUtils.productList as an empty ProductList, and that shared list is also returned.
     */
    public ProductList loadProductInfo(){
    	
		SdkUtils.productList = new ProductList();
		String productInfoString = ConfigFiles.getIapCorpXml();
		if (productInfoString != null) {
			Log.d(TAG, "iap_corp.xml is exist");
			try {
				SdkUtils.productList = parseProductInfo(productInfoString);
			}
			catch (ParserConfigurationException e) {
				Log.d(TAG, "ParserConfigurationException = " + e.getMessage());
			}
			catch (SAXException e) {
				Log.d(TAG, "SAXException = " + e.getMessage());
			}
			catch (IOException e) {
				Log.d(TAG, "IOException = " + e.getMessage());
			}
		}
		else{
			Log.d(TAG, "iap_corp.xml is not exist");
		}
    	
    	return SdkUtils.productList;
    }
    
    public void setPendingMessage(Message message){
    	this.pendingMessage = message;
    }
    
    /**
     * Stores msg as the reply, then either pays through UniPay's SMS flow with mHandler receiving
     * the result, or, when no paycode matches the price, replies at once with arg1 1900.
     * getOrderId runs first, so an unparseable paycode or trade id throws before any lookup.
     */
    public void startUniOrder(PayContext payContext, Message msg) {
        Log.d(TAG, "Enter uniOrder");

        this.setPendingMessage(msg);
        
        String orderId = this.getOrderId();
        
        VacInfo vac = findVacInfo();
        if(vac != null){
            Log.d(TAG, "PayValueBean params");
            Log.d(TAG, "@params vacCode:" + vac.vacCode);
            Log.d(TAG, "@params props:" + vac.props);
            Log.d(TAG, "@params money:" + vac.money); 
            Log.d(TAG, "@param oriderid:" + orderId);
            
	        // money is in fen and UniPay takes yuan, so 150 becomes "1.50" and 1 becomes "0.01".
	        String tmp3 = new java.math.BigDecimal(vac.money).movePointLeft(2).toPlainString();
	        Log.d(TAG, "@tmp3:" + tmp3);
            
            PayValueBean bean = new PayValueBean(vac.vacCode, vac.props, tmp3, orderId);
            // gameBean is null unless initWoConfig ran earlier.
            UniPay.getInstance().pay(SdkUtils.getContext(), gameBean , bean,
                                     UniPay.payType.SMS, this.mHandler);
        }else{
            Log.d(TAG, "Can't find uni paycode");
            pendingMessage.arg1 = 1900;
            pendingMessage.sendToTarget();
        }
    }

    /**
     * Created during construction with Handler's no-argument constructor, so it binds to the
     * constructing thread's Looper; UnicomPayManager must be built on a thread that has one, and
     * payment callbacks run there.
     */
    private Handler mHandler = new OrderResultHandler(this);
    
    /**
     * Builds the order id from two base-36 numbers: the paycode left-padded with zeros to 8
     * characters, then the trade id left-padded to 28, giving 36 characters when neither exceeds
     * its width; a longer value is kept whole and the id grows. For example a paycode whose
     * base-36 form is "ABC" starts the id with "00000ABC".
     */
    public String getOrderId(){
    	Log.d(TAG, "Enter getOrderId");
    	
		String paycode = SdkUtils.getPayCode();
		String tradeIdDateTime = SdkUtils.getTradeId();
		String paycode36 = SdkUtils.toRadix36(Long.parseLong(SdkUtils
				.toDecimalString(paycode)));
		StringBuffer buffer = new StringBuffer(paycode36);
		// 对于paycode，前面补0至为8
		paycode36 = "";
		// buffer is not changed inside this loop, so its length fixes the count: a 3-character
		// value gets 5 zeros.
		for (int i = 0; i < (8 - buffer.length()); ++i) {
			paycode36 += "0";
		}
		paycode36 += buffer;
		String tradeId36 = SdkUtils.toRadix36(Long.parseLong(SdkUtils
				.toDecimalString(tradeIdDateTime)));
		buffer = new StringBuffer(tradeId36);
		// The bound uses tradeId36, whose length stays fixed while buffer grows, so exactly 28
		// minus that length zeros are inserted.
		for (int i = 0; i < (28 - tradeId36.length()); ++i) {
			buffer.insert(0, '0');
		}
		String orderId = paycode36 + buffer.toString();
		Log.d(TAG, "paycode:" + paycode);
		Log.d(TAG, "paycode36:" + paycode36);
		Log.d(TAG, "tradeId:" + tradeIdDateTime);
		Log.d(TAG, "tradeId36:" + tradeId36);
		Log.d(TAG, "orderId:" + orderId);
		
		return orderId;
    }
    
    /**
     * Maps SdkUtils.simType to the code OrderResultHandler sends on failure: 0 gives 1110, 2 gives
     * 1213, and any other value gives -1.
     */
    final int getFailureCode() {
        int purchaseCode = -1;
        switch (SdkUtils.simType) {
            case 0:
                purchaseCode = 1110;
                break;
            case 2:
                purchaseCode = 1213;
                break;
        }
        return purchaseCode;
    }

    /**
     * Success counterpart of getFailureCode: simType 0 gives 1000, 2 gives 1001, anything else
     * gives -1.
     */
    final int getResult() {
		int result = -1;

		switch (SdkUtils.simType) {
		case 0:
			result = 1000;
			break;
		case 2:
			result = 1001;
			break;
		}

		return result;
	}

}
