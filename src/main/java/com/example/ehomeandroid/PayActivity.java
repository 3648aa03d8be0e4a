/*
 * Shows a payment screen for the orders passed in the launching Intent and pays them through one
 * of two SDK flows, PayTask or PayReq. Each button builds an order string and sends it to the app
 * server's sign action on a worker thread; the handler then starts the SDK payment on the main
 * thread. Worker threads and a one-second timer report back only through numbered messages to
 * mHandler. That handler shows failure toasts or finishes with a PayOk extra of "1", while the
 * close button finishes with "0".
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PayActivity extends Activity{
	TextView textTitle;
	MyApplication myApp;
	Dialog waitDialog;
	/**
	 * Comma-separated order numbers from the Intent; strOrderId keeps the same text and is sent as
	 * the order body and attach value.
	 */
	String strOrderBh;
	String strOrderJe;
	String strOrderId;
	/**
	 * Merchant trade number shared by both flows, fixed once in onCreate so repeated button
	 * presses reuse it.
	 */
	String strOut_Trade_No;

	/**
	 * Holds the last built order string and is overwritten by whichever pay button is pressed; the
	 * sign and pay steps read it later from other threads.
	 */
	String strOrderInfo;
	/**
	 * Filled from the sign response in zfbSign and read by zfbPayOrder; strZfb_Result carries the
	 * PayTask return value to handler case 2.
	 */
	String strZfb_Sign;
	String strZfb_Partner;
	String strZfb_Seller;
	String strZfb_Result;
	
	String strIp;
	/**
	 * Nonce set by getWzfOrderInfo; the remaining strWzf_ fields are filled by wzfSign and read by
	 * wzfPayOrder, so the build, sign and pay steps must run in that order.
	 */
	String strWzf_NonceStr;
	String strWzf_PrepayId;
	String strWzf_AppId;
	String strWzf_TimeStamp;
	String strWzf_PartnerId;
	String strWzf_Package;
	String strWzf_Sign;
	
	/**
	 * Polls the application-wide pay flag; it is cancelled and nulled on every exit path so
	 * onDestroy and later paths skip it.
	 */
	private Timer mTimerMsg;
	private TimerTask mTimerTaskMsg;
	
	private Handler mHandler;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		
		myApp=(MyApplication) getApplication(); 
		
		// The device IPv4 address is sent as spbill_create_ip; an empty lookup result or a
		// SocketException falls back to the fixed address.
		strIp="";
        try {
        	strIp = GetIpAddress();
        } catch (SocketException e) {
			e.printStackTrace();
		}
        if(strIp.isEmpty())strIp = "192.168.1.1";
        
		Bundle bundle=this.getIntent().getExtras();
		strOrderBh=bundle.getString("OrderBh");
		strOrderId=strOrderBh;
		strOrderJe=bundle.getString("OrderJe");
		// Clears the shared flag before the timer starts, so a value left over from an earlier
		// payment cannot finish this screen at once.
		myApp.setWzfPayOk(0);
		String[] strTmp=strOrderBh.split(",");
		
		// Several orders, such as "12,13", split into two parts and get "H" plus a generated id; a
		// single order "12" gives "D12".
		if(strTmp.length>1){
			strOut_Trade_No="H"+getOut_Trade_Id();
		}
		else{
			strOut_Trade_No="D"+strOrderBh;
		}
		
		TextView textView=(TextView)findViewById(R.id.textTitle);
        textView.setText("在线支付");    

        mHandler = new Handler() {  
            @Override  
            public void handleMessage(Message msg) { 
            	// Codes 1 and 3 mean a signature was received, 2 means PayTask returned, 4 means
            	// the timer saw the flag, and 11 to 14 are failures that only show a toast and
            	// leave the screen open for retry.
            	switch (msg.what) {    
        		case 1:
        		{
        			zfbPayOrder();
        		}
        		break;
        		case 2:
        		{
        			Result resultObj = new Result(strZfb_Result);
        			resultObj.parseResult();
        			Toast.makeText(PayActivity.this,resultObj.resultStatus, Toast.LENGTH_LONG).show();
        			// The screen finishes only when the parsed status code is "9000", success is
        			// "true" and the signature check passed; any other result shows the status
        			// text and stays open.
        			if (resultObj.resultStatusCode.equals("9000")&&resultObj.success.equals("true"))
                    {
        				if(resultObj.isSignOk){
                			if(mTimerMsg!=null){
      	              		   mTimerMsg.cancel();
      	              		   mTimerMsg=null;
      	            	   	}
				   			if(mTimerTaskMsg!=null){
				   				mTimerTaskMsg.cancel();
				   				mTimerTaskMsg=null;
				   			}
				   			Intent intent=new Intent();
							Bundle bundleBack=new Bundle();
							bundleBack.putString("PayOk", "1");
							intent.putExtras(bundleBack);
							setResult(RESULT_OK, intent); 
			    			finish();
                		}
                    }
        		}
        		break;
        		case 3:
        		{
        			wzfPayOrder();
        		}
        		break;
        		case 4:
        		{
        			if(mTimerMsg!=null){
          	              mTimerMsg.cancel();
        	              mTimerMsg=null;
        	        }
		   			if(mTimerTaskMsg!=null){
		   				mTimerTaskMsg.cancel();
		   				mTimerTaskMsg=null;
		   			}
		   			// Resets the flag before finishing, so the next PayActivity does not start
		   			// with it already set.
		   			myApp.setWzfPayOk(0);
					Intent intent=new Intent();
					Bundle bundleBack=new Bundle();
					bundleBack.putString("PayOk", "1");
					intent.putExtras(bundleBack);
					setResult(RESULT_OK, intent); 
	    			finish();
        		}
        		break;
        		case 11:
        		{
        			Toast.makeText(PayActivity.this,"支付宝加签失败" , Toast.LENGTH_LONG).show();
        		}
        		break;
        		case 12:
        		{
        			Toast.makeText(PayActivity.this,"支付宝支付失败" , Toast.LENGTH_LONG).show();
        		}
        		break;
        		case 13:
        		{
        			Toast.makeText(PayActivity.this,"微支付加签失败" , Toast.LENGTH_LONG).show();
        		}
        		break;
        		case 14:
        		{
        			Toast.makeText(PayActivity.this,"微支付失败" , Toast.LENGTH_LONG).show();
        		}
        		break;
            	}
            	super.handleMessage(msg);  
            }  
            
        };
        
        ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mTimerMsg!=null){
	              mTimerMsg.cancel();
	              mTimerMsg=null;
	  			}
	   			if(mTimerTaskMsg!=null){
	   				mTimerTaskMsg.cancel();
	   				mTimerTaskMsg=null;
	   			}
	   			
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				// The result code is RESULT_OK on every exit, so the caller must tell success from
				// cancel by the PayOk extra, "1" or "0".
				bundle.putString("PayOk", "0");
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent); 
				finish();
			}
		});
		
		TextView textViewJe=(TextView) findViewById(R.id.textViewJe);
		textViewJe.setText("￥"+strOrderJe);
        
		ImageButton buttonZfb = (ImageButton) findViewById(R.id.buttonZfb);
		buttonZfb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				strOrderInfo=getZfbOrderInfo();
				zfbSign();
			}
		});
		
		ImageButton buttonWzf = (ImageButton) findViewById(R.id.buttonWzf);
		buttonWzf.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				strOrderInfo=getWzfOrderInfo();
				wzfSign();
			}
		});
		
		// Hides each payment option whose partner id is empty, so a button only appears when its
		// flow is configured.
		if(myApp.getZgjZfbPartner().isEmpty()){
			LinearLayout layoutZfb=(LinearLayout) findViewById(R.id.layoutZfb);
			layoutZfb.setVisibility(View.GONE);
		}
		if(myApp.getZgjWzfPartner().isEmpty()){
			LinearLayout layoutWzf=(LinearLayout) findViewById(R.id.layoutWzf);
			layoutWzf.setVisibility(View.GONE);
		}
		
		//开启定时器
		mTimerMsg=new Timer();
		// Runs on the Timer thread, which may not touch views, so it only posts message 4 and lets
		// the handler finish the activity.
		mTimerTaskMsg=new TimerTask(){
			public void run() {
				if(myApp.getWzfPayOk()==1){
					mHandler.sendEmptyMessage(4);
				}
			}
		};
		// First check after one second, then every second, until one of the exit paths cancels it.
		mTimerMsg.schedule(mTimerTaskMsg, 1000L, 1000L);
	}
	
	@Override
	protected void onDestroy() {
		if(mTimerMsg!=null)
			mTimerMsg.cancel();
		super.onDestroy();
	}
	
	/**
	 * Builds a key="value" string joined by &; total_fee is the amount text as given, for example
	 * "12.50", and notify_url is URL-encoded inside the quotes.
	 */
	private String getZfbOrderInfo() {

		StringBuilder sb=new StringBuilder();
		sb.append("out_trade_no=\"");
		sb.append(strOut_Trade_No);
		sb.append("\"&subject=\"");
		sb.append("宅购街订单");
		sb.append("\"&body=\"");
		sb.append(strOrderId);
		sb.append("\"&total_fee=\"");
		sb.append(strOrderJe);
		sb.append("\"&notify_url=\"");
        sb.append(URLEncoder.encode("http://www.pay-notify.example/alipayNotifyZgj.jsp"));
		sb.append("\"&service=\"mobile.securitypay.pay");
		sb.append("\"&_input_charset=\"UTF-8");
		sb.append("\"&payment_type=\"1");
		sb.append("\"&it_b_pay=\"1d");
		sb.append("\"");
		
		return sb.toString();
	}
	
	private String getWzfOrderInfo() {

		StringBuilder sb=new StringBuilder();
		// Stores the nonce in a field because wzfSign sends it and wzfPayOrder reuses it, so both
		// must see the same value.
		strWzf_NonceStr=genNonceStr();
		
		// Keys are added in ascending alphabetical order, so the joined string already has sorted
		// keys; a new key must be inserted in its sorted position to keep that.
		List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
		
		packageParams.add(new BasicNameValuePair("appid",myApp.getWzfAppId()));
		packageParams.add(new BasicNameValuePair("attach",strOrderId));
		packageParams.add(new BasicNameValuePair("body","宅购街订单"));
		packageParams.add(new BasicNameValuePair("mch_id",myApp.getZgjWzfPartner()));
		packageParams.add(new BasicNameValuePair("nonce_str",strWzf_NonceStr));
		packageParams.add(new BasicNameValuePair("notify_url","http://www.pay-notify.example/wzfpayNotifyZgj.jsp"));
		packageParams.add(new BasicNameValuePair("out_trade_no",strOut_Trade_No));
		packageParams.add(new BasicNameValuePair("spbill_create_ip",strIp));
		DecimalFormat df = new DecimalFormat("0");     
		// Converts the amount to hundredths, for example "12.5" gives 1250.0 and then "1250",
		// since the pattern "0" prints no decimals.
		String strTmpJe = df.format(Double.parseDouble(strOrderJe)*100);   
		packageParams.add(new BasicNameValuePair("total_fee",strTmpJe));
		packageParams.add(new BasicNameValuePair("trade_type","APP"));
		
		// Joins the pairs as name=value separated by &, with no encoding of values.
		for (int i = 0; i < packageParams.size(); i++) {
			if(i>=1)sb.append('&');
			sb.append(packageParams.get(i).getName());
			sb.append('=');
			sb.append(packageParams.get(i).getValue());
		}
		
		return sb.toString();
	}
	
	public void zfbSign() {
		final Thread work0 = new Thread(){
			@Override
			public void run() {
				try{
					BasicNameValuePair basicNameValuePair = new BasicNameValuePair(
							"content", strOrderInfo);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(basicNameValuePair);

					// Posts the order string as a form field named content; the JSON reply must
					// hold sSuccess, sSign, sPartner and sSeller, and a missing key throws and
					// becomes message 11.
					String baseUrl=myApp.getServerIp()+"/payAction!zfbSign.action";
					
					HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
					HttpPost httpPost = new HttpPost(baseUrl);
					httpPost.setEntity(httpEntity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					
					JSONObject jsonobjectTest = new JSONObject(resultString);
					String strRsaSuccess = jsonobjectTest.getString("sSuccess");
                    strZfb_Sign = jsonobjectTest.getString("sSign");
                    strZfb_Partner = jsonobjectTest.getString("sPartner");
                    strZfb_Seller = jsonobjectTest.getString("sSeller");
                    // The signature is URL-encoded here, before zfbPayOrder places it inside
                    // quotes in the pay string.
                    strZfb_Sign = URLEncoder.encode(strZfb_Sign);
                    if(strRsaSuccess.equals("true")){
                    	mHandler.sendEmptyMessage(1);
                    }
                    else{
                    	mHandler.sendEmptyMessage(11);
                    }
				}catch(Exception e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(11);
				}
			}
		};
		work0.start();
	}
	
	public void zfbPayOrder() {
		final Thread work0 = new Thread(){
			@Override
			public void run() {
				try{
					// PayTask.pay blocks until the payment UI returns, so it runs on its own
					// thread and hands its result to the handler through a field and message 2.
					PayTask alipay = new PayTask(PayActivity.this);
					
	                // Prepends partner and seller_id to the order string and appends the server
	                // signature and sign_type, giving
	                // partner="…"&seller_id="…"&out_trade_no=…&sign="…"&sign_type="RSA".
	                String info = "partner=\"" + strZfb_Partner + "\"&seller_id=\""
	                        + strZfb_Seller + "\"&" + strOrderInfo
	                        + "&sign=\"" + strZfb_Sign + "\"&" + getSignType();
	                
	                System.out.println("info:"+info);

	                strZfb_Result = alipay.pay(info);
                	mHandler.sendEmptyMessage(2);
                	
				}catch(Exception e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(12);
				}
			}
		};
		work0.start();
	}
	
	public void wzfPayOrder() {
		// Runs on the main thread from handler case 3, using the values stored by wzfSign and the
		// nonce from getWzfOrderInfo.
		PayReq req = new PayReq();
		req.appId = strWzf_AppId;
		req.partnerId = strWzf_PartnerId;
		req.prepayId = strWzf_PrepayId;
		req.nonceStr = strWzf_NonceStr;
		req.timeStamp = strWzf_TimeStamp;
		req.packageValue = "Sign=WXPay";
		req.sign = strWzf_Sign;
		
		// The flag is reset before sendReq so only a value set after this request makes the timer
		// post message 4.
		myApp.setWzfPayOk(0);
		myApp.getWzfApi().sendReq(req);
	}
	
	private String getSignType() {
		return "sign_type=\"RSA\"";
	}
	
	private String genNonceStr() {
		Random random = new Random();
		// Hashes a random number from 0 to 9999 written as decimal text.
		return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
	}
	
	private long genTimeStamp() {
		// Whole seconds since the epoch, for example 12345678 ms gives 12345.
		return System.currentTimeMillis() / 1000;
	}
	
	private String getOut_Trade_Id() {
		
		// A 14-digit timestamp followed by a random 1 to 1000 padded to four digits, so 7 gives
		// "0007" and the id is 18 characters.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String key = format.format(date);
		
		Random r = new Random();
		String sRand = Integer.toString(r.nextInt(1000) + 1);
		// left-pad the random part to four digits
		while (sRand.length() < 4) {
			sRand = "0" + sRand;
		}
		
		return key + sRand;
	}
	
	public void wzfSign() {
		final Thread work0 = new Thread(){
			@Override
			public void run() {
				try{
					// The timestamp is stored in a field because wzfPayOrder must send the same
					// value that the server signed.
					strWzf_TimeStamp=String.valueOf(genTimeStamp());
					BasicNameValuePair basicNameValuePair = new BasicNameValuePair(
							"package", strOrderInfo);
					BasicNameValuePair basicNameValuePairNonceStr = new BasicNameValuePair(
							"noncestr", strWzf_NonceStr);
					BasicNameValuePair basicNameValuePairTimeStamp = new BasicNameValuePair(
							"timestamp", strWzf_TimeStamp);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(basicNameValuePair);
					nameValuePairs.add(basicNameValuePairNonceStr);
					nameValuePairs.add(basicNameValuePairTimeStamp);
					
					String baseUrl=myApp.getServerIp()+"/payAction!wzfSign.action";
					
					HttpEntity httpEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
					HttpPost httpPost = new HttpPost(baseUrl);
					httpPost.setEntity(httpEntity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					String resultString = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					JSONObject jsonobjectTest = new JSONObject(resultString);
					String strSuccess = jsonobjectTest.getString("sSuccess");
                    strWzf_AppId = jsonobjectTest.getString("sAppId");
                    strWzf_PartnerId = jsonobjectTest.getString("sPartner");
                    strWzf_PrepayId = jsonobjectTest.getString("sPrepayId");
                    strWzf_Sign = jsonobjectTest.getString("sSign");
                    // An empty sAppId is treated as failure even when sSuccess is "true".
                    if(strSuccess.equals("true")&&!strWzf_AppId.isEmpty()){
                    	mHandler.sendEmptyMessage(3);
                    }
                    else{
                    	mHandler.sendEmptyMessage(13);
                    }
				}catch(Exception e){
					e.printStackTrace();
					mHandler.sendEmptyMessage(13);
				}
			}
		};
		work0.start();
	}
	
	/**
	 * Scans only interfaces named eth0 or wlan0 and returns the first non-loopback IPv4 address;
	 * it returns an empty string when none match or when enumeration throws.
	 */
	public String GetIpAddress() throws SocketException {
		String ipaddress = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface nif = en.nextElement();
				if (!nif.getName().toLowerCase().equals("eth0") && !nif.getName().toLowerCase().equals("wlan0"))
					continue;
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					if (!ip.isLoopbackAddress() && ip instanceof Inet4Address) {
						ipaddress = ip.getHostAddress().toString();
						if (!ipaddress.contains("::")) {
							return ipaddress;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ipaddress;
	}
	
	/**
	 * Turns Wi-Fi on if it is off, then returns the raw integer addresses from the connection info
	 * and DHCP info as text, without converting them.
	 */
	public String getAddress() {
		WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		if(!wifiManager.isWifiEnabled())wifiManager.setWifiEnabled(true);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        DhcpInfo info = wifiManager.getDhcpInfo();
        int wifiIpAddress = wifiInfo.getIpAddress();
        int dhcpIpAddress = info.ipAddress;
        return wifiIpAddress+"    dhcp: "+dhcpIpAddress;
	}
	
	private String intToIp(int i) {

    	return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + (i >> 24 & 0xFF);
    }
	
}
