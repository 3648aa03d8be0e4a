/*
 * Shows an online payment screen for one order and takes it through either Alipay or WeChat Pay,
 * then returns a PayOk extra of "1" or "0" to the caller. onCreate reads the order from the intent
 * extras and builds the trade number. It hides each payment option for which the application holds
 * no partner id. Each button builds an order string and posts it on a worker thread to the app
 * server's signing action, which fills the shared fields and sends a Handler message that starts
 * the payment step on the UI thread. The Alipay result is checked as soon as it returns, while the
 * WeChat result is picked up by a one-second timer that watches a flag on the application object.
 */
package com.example.ehomeandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

public class PaySfdgActivity extends Activity {
	MyApplication myApp;
	Dialog waitDialog;
	
	/**
	 * Created on the UI thread without a Looper argument, so every message that worker threads and
	 * the timer send is handled on the UI thread.
	 */
	private Handler mHandler;

	/**
	 * Cancelled and nulled on every exit path (close button, message 2 success, message 4), so the
	 * poll cannot post message 4 after the activity has finished.
	 */
	private Timer mTimerMsg;
	private TimerTask mTimerTaskMsg;
	
	TextView textTitle;	
	
	String strOrderBh;
	String strOrderId;
	String strOrderJe;
	String strOrderTitle;
	String strOrderBody;
	/**
	 * Sent as out_trade_no to both payment services, so both sign the same trade number for one
	 * order.
	 */
	String strOut_Trade_No;
	/**
	 * Holds whichever order string was built last: the quoted Alipay form or the plain WeChat
	 * key=value form. The sign thread and the pay step both read it.
	 */
	String strOrderInfo;
	String strZfb_Partner;
	String strZfb_Seller;
	String strZfb_Sign;
	String strZfb_Result;
	
	String strWzf_AppId;
	String strWzf_PartnerId;
	String strWzf_PrepayId;
	String strWzf_NonceStr;
	String strWzf_TimeStamp;
	/**
	 * Fixed value that goes into PayReq.packageValue. It is not the package string that is signed
	 * in wzfSign.
	 */
	String strWzf_Package = "Sign=WXPay";
	String strWzf_Sign;
	
	String strIp;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        
        myApp = (MyApplication)getApplication();
        
        // Starts empty so that a SocketException, or no eth0/wlan0 IPv4 address, still reaches the
        // fallback below. That keeps spbill_create_ip from ever being empty.
        strIp = "";
        try {
			strIp = GetIpAddress();
		} catch (SocketException e) {
			e.printStackTrace();
		}
        if (strIp.isEmpty()) {
        	strIp = "192.168.1.1";
        }
        
        
        // Expects the launching intent to carry these five string extras. Without any extras,
        // getExtras returns null and this line throws.
        Bundle bundle = getIntent().getExtras();
        strOrderBh = bundle.getString("OrderBh");
        strOrderId = bundle.getString("OrderId");
        strOrderJe = bundle.getString("OrderJe");
        strOrderTitle = bundle.getString("OrderTitle");
        strOrderBody = bundle.getString("OrderBody");
        
        // Clears any WeChat success flag left from an earlier payment, so the poll below cannot
        // finish this screen straight away.
        myApp.setWzfPayOk(0);
        
        // Example: OrderBh "A1" and OrderId "7" give "SA1-7".
        strOut_Trade_No = "S" + strOrderBh + "-" + strOrderId;
        
        
        textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText("在线支付");
		
		mHandler = new Handler() {			
			@Override             
			public void handleMessage(Message msg){
				switch (msg.what) {
				// Message 1 comes from zfbSign after a successful signature, and message 3 from
				// wzfSign. Each starts its payment only once the signed fields are stored.
				case 1:
					zfbPayOrder();
					break;
				case 3:
					wzfPayOrder();
					break;
				// Message 2 comes from zfbPayOrder with the raw Alipay result string.
				case 2: {
					Result resultObj = new Result(strZfb_Result);
					resultObj.parseResult();
					Toast.makeText(PaySfdgActivity.this, resultObj.resultStatus, Toast.LENGTH_LONG).show();
					
					// Finishes only when the status code is "9000", success is "true" and the
					// signature check flag is set. Any other result leaves the screen open after
					// the toast, so the user can try again.
					if (resultObj.resultStatusCode.equals("9000") && resultObj.success.equals("true") && resultObj.isSignOk) {
						if (mTimerMsg != null) {
							mTimerMsg.cancel();
							mTimerMsg = null;
						}
						if (mTimerTaskMsg != null) {
							mTimerTaskMsg.cancel();
				        	mTimerTaskMsg = null;
						}
						
						Intent intent = new Intent();
				        Bundle bundle = new Bundle();
				        bundle.putString("PayOk", "1");		        
				        intent.putExtras(bundle);
				        PaySfdgActivity.this.setResult(RESULT_OK, intent);		        
				        PaySfdgActivity.this.finish();
				        
					}
					break;
				}
				// Sent by the timer once the application flag reads 1. The flag is reset here so
				// the next payment screen does not see this success.
				case 4: {
					if (mTimerMsg != null) {
						mTimerMsg.cancel();
						mTimerMsg = null;
					}
					if (mTimerTaskMsg != null) {
						mTimerTaskMsg.cancel();
			        	mTimerTaskMsg = null;
					}					
					
					myApp.setWzfPayOk(0);
					
					Intent intent = new Intent();
			        Bundle bundle = new Bundle();
			        bundle.putString("PayOk", "1");		        
			        intent.putExtras(bundle);
			        PaySfdgActivity.this.setResult(RESULT_OK, intent);		        
			        PaySfdgActivity.this.finish();
			        
				    break;
				}
				// Messages 11 to 14 only toast; the screen stays open.
				case 11:
					Toast.makeText(PaySfdgActivity.this, "支付宝加签失败", Toast.LENGTH_LONG).show();
					break;
				case 12:
					Toast.makeText(PaySfdgActivity.this, "支付宝支付失败", Toast.LENGTH_LONG).show();
					break;
				case 13:
					Toast.makeText(PaySfdgActivity.this, "微支付加签失败", Toast.LENGTH_LONG).show();
					break;
				case 14:
					Toast.makeText(PaySfdgActivity.this, "微支付失败", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
        
        ImageButton buttonClose = (ImageButton)findViewById(R.id.imageButtonLeft);
        // The close button reports PayOk "0" but still uses RESULT_OK, so the caller must read the
        // extra to tell a cancel from a success.
        buttonClose.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
								
				if (mTimerMsg != null) {
					mTimerMsg.cancel();
					mTimerMsg = null;
				}
				if (mTimerTaskMsg != null) {
					mTimerTaskMsg.cancel();
		        	mTimerTaskMsg = null;
				}
				
				Intent intent = new Intent();
		        Bundle bundle = new Bundle();
		        bundle.putString("PayOk", "0");		        
		        intent.putExtras(bundle);
		        PaySfdgActivity.this.setResult(RESULT_OK, intent);		        
		        PaySfdgActivity.this.finish();
		       
			}        	
		});
        
        TextView textViewJe = (TextView)findViewById(R.id.textViewJe);
        textViewJe.setText("￥" + strOrderJe);
        
        ImageButton buttonZfb = (ImageButton)findViewById(R.id.buttonZfb);
        // Builds the order string first, because zfbSign's thread reads strOrderInfo when it runs.
        buttonZfb.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {        		
				
				strOrderInfo = getZfbOrderInfo();
				zfbSign();
			}        	
		});
        ImageButton buttonWzf = (ImageButton)findViewById(R.id.buttonWzf);
        // getWzfOrderInfo also makes the nonce that wzfSign and wzfPayOrder reuse, so it must run
        // before wzfSign.
        buttonWzf.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				strOrderInfo = getWzfOrderInfo();
				wzfSign();
			}        	
		});
        
        // An empty partner id means that payment method is not configured, so its row is removed
        // from the layout.
        if (myApp.getPlotZfbPartner().isEmpty()) {
        	LinearLayout layoutZfb = (LinearLayout)findViewById(R.id.layoutZfb);
        	layoutZfb.setVisibility(View.GONE);
        }
        if (myApp.getPlotWzfPartner().isEmpty()) {
        	LinearLayout layoutWzf = (LinearLayout)findViewById(R.id.layoutWzf);
        	layoutWzf.setVisibility(View.GONE);
        }
        
        
        // Poll once a second for the WeChat pay result reported to the application
        mTimerMsg = new Timer();
    		mTimerTaskMsg = new TimerTask() {
    			@Override
    			public void run() {
					if (myApp.getWzfPayOk() == 1) {
						mHandler.sendEmptyMessage(4);
					}							
    			}
    		};
        
			// The first check runs one second after creation and then every second until the timer
			// is cancelled.
			mTimerMsg.schedule(mTimerTaskMsg, 1000, 1000);
        
    }
    
    @Override
    protected void onDestroy() {
        // Only the Timer is cancelled here. Without this, its thread would keep polling after the
        // activity is gone.
        if (mTimerMsg != null)
            mTimerMsg.cancel();
        super.onDestroy();
    }
    
  
    /**
     * Each value is wrapped in double quotes. Each append opens with the closing quote of the
     * value before, giving out_trade_no="SA1-7"&subject="…"&…&it_b_pay="1d". Only notify_url is
     * URL-encoded; the other values go in as they are.
     */
    private String getZfbOrderInfo() {
        
        StringBuilder buffer = new StringBuilder(4096);

        buffer.append("out_trade_no=\"");
        buffer.append(strOut_Trade_No);

        buffer.append("\"&subject=\"");
        buffer.append(strOrderTitle);

        buffer.append("\"&body=\"");
        buffer.append(strOrderBody);

        buffer.append("\"&total_fee=\"");
        buffer.append(strOrderJe);

        buffer.append("\"&notify_url=\"");
        buffer.append(URLEncoder.encode("http://www.service.example/alipayNotify.jsp"));

        buffer.append("\"&service=\"mobile.securitypay.pay");
        buffer.append("\"&_input_charset=\"UTF-8");
        buffer.append("\"&payment_type=\"1");
        buffer.append("\"&it_b_pay=\"1d");
        buffer.append("\"");


        return buffer.toString();
    }  
    
    /**
     * Keys are added in alphabetical order and joined as key=value with '&' and no encoding. The
     * whole string is later form-encoded as the "package" field in wzfSign.
     */
    private String getWzfOrderInfo() {
    	
    	// Kept in a field because the same nonce is sent to the signer and put in the PayReq.
    	strWzf_NonceStr = genNonceStr();
    	
    	List<NameValuePair> packageParams = new LinkedList<NameValuePair>();
        packageParams.add(new BasicNameValuePair("appid", myApp.getWzfAppId()));
        packageParams.add(new BasicNameValuePair("attach", myApp.getPlotBh()));
        packageParams.add(new BasicNameValuePair("body", strOrderBody));
        packageParams.add(new BasicNameValuePair("mch_id", myApp.getPlotWzfPartner()));
        packageParams.add(new BasicNameValuePair("nonce_str", strWzf_NonceStr));
        packageParams.add(new BasicNameValuePair("notify_url", "http://www.service.example/wzfpayNotify.jsp"));
        packageParams.add(new BasicNameValuePair("out_trade_no", strOut_Trade_No));
        packageParams.add(new BasicNameValuePair("spbill_create_ip", strIp));
        DecimalFormat df=new DecimalFormat("0");
        // The amount is turned into a whole number of cents. Example: "12.34" times 100 is
        // 1233.9999999999998 as a double, and DecimalFormat "0" rounds it to "1234". A non-numeric
        // amount throws NumberFormatException here.
        String strTmpJe = df.format(Double.parseDouble(strOrderJe)*100);        
        packageParams.add(new BasicNameValuePair("total_fee", strTmpJe));
        packageParams.add(new BasicNameValuePair("trade_type", "APP"));
        
        StringBuilder buffer = new StringBuilder();
        
        for (int i = 0; i < packageParams.size(); i++) {
			if (i >= 1) {
				buffer.append('&');
			}
			buffer.append(packageParams.get(i).getName());
			buffer.append('=');
			buffer.append(packageParams.get(i).getValue());
		}
	 
        return buffer.toString();
    }
    
    /**
     * Runs the network call off the UI thread. It reports back only through mHandler: 1 on
     * success, 11 on a "false" reply or any exception.
     */
    public void zfbSign() {
    	new Thread() {
			public void run() {
				try {
					BasicNameValuePair param1 = new BasicNameValuePair("plotbh", myApp.getPlotBh());   		
					BasicNameValuePair param2 = new BasicNameValuePair("content", strOrderInfo);
		    		
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(param1);
					params.add(param2);
					
					String strUrl = myApp.getServerIp() + "/plotAction!rsaSign.action";
		        	
		    		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");

					HttpPost post = new HttpPost(strUrl);
					post.setEntity(entity);

					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(post);
					
					String strJsonObject = EntityUtils.toString(response.getEntity(), "UTF-8");
					
					JSONObject jsonobjectTest = new JSONObject(strJsonObject);
					
					// org.json getString throws when a key is missing, so a reply without any of
					// these four keys ends in message 11.
					String strRsaSuccess = jsonobjectTest.getString("sSuccess");						
					strZfb_Sign = jsonobjectTest.getString("sSign");
					strZfb_Partner = jsonobjectTest.getString("sPartner");
					strZfb_Seller = jsonobjectTest.getString("sSeller");
					// The signature is URL-encoded before message 1, because zfbPayOrder puts it
					// straight into the quoted sign field.
					strZfb_Sign = java.net.URLEncoder.encode(strZfb_Sign);
					
					
					
					
					if (strRsaSuccess.equals("true")) {
						mHandler.sendEmptyMessage(1);
					} else {
						mHandler.sendEmptyMessage(11);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(11);
				}
			}
		}.start();
    }
    
    /**
     * Same flow as zfbSign, but it also needs a non-empty sAppId for message 3. Otherwise, or on
     * any exception, it sends 13.
     */
    public void wzfSign() {
    	new Thread() {
			public void run() {
				try {
					// Seconds, not milliseconds. It is stored so the PayReq carries the same
					// timestamp that was signed.
					strWzf_TimeStamp = String.valueOf(genTimeStamp());
					
					BasicNameValuePair param1 = new BasicNameValuePair("package", strOrderInfo);
					BasicNameValuePair param2 = new BasicNameValuePair("noncestr", strWzf_NonceStr);
					BasicNameValuePair param3 = new BasicNameValuePair("timestamp", strWzf_TimeStamp);
					BasicNameValuePair param4 = new BasicNameValuePair("plotbh", myApp.getPlotBh());
		    		
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(param1);
					params.add(param2);
					params.add(param3);
					params.add(param4);
					
					String strUrl = myApp.getServerIp() + "/plotAction!wzfSign.action";
		        	
		    		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");

					HttpPost post = new HttpPost(strUrl);
					post.setEntity(entity);

					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse response = httpClient.execute(post);
					
					String strJsonObject = EntityUtils.toString(response.getEntity(), "UTF-8");
					
					JSONObject jsonobjectTest = new JSONObject(strJsonObject);
					
					String strSuccess = jsonobjectTest.getString("sSuccess");
					strWzf_AppId = jsonobjectTest.getString("sAppId");
					strWzf_PartnerId = jsonobjectTest.getString("sPartner");						
					strWzf_PrepayId = jsonobjectTest.getString("sPrepayId");
					strWzf_Sign = jsonobjectTest.getString("sSign");

					if (strSuccess.equals("true") && !strWzf_AppId.isEmpty()) {
						mHandler.sendEmptyMessage(3);
					} else {
						mHandler.sendEmptyMessage(13);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(13);
				}
			}
		}.start();
    }
   
    /**
     * PayTask.pay runs on a worker thread because it does not return until the Alipay flow ends.
     * Its result string goes to message 2.
     */
    public void zfbPayOrder() {
			
		new Thread() {
			public void run() {
				try {
					PayTask alipay = new PayTask(PaySfdgActivity.this);
										
					// Puts partner and seller_id before the order string, then the quoted sign,
					// and ends with sign_type="RSA".
					String strPayInfo = 
							"partner=" + "\"" + strZfb_Partner + "\"&" +
	        				"seller_id=" + "\"" + strZfb_Seller + "\"&" + 
	        				strOrderInfo + "&sign=\"" + strZfb_Sign + "\"&" + getSignType();
							
					
					strZfb_Result = alipay.pay(strPayInfo);					
					mHandler.sendEmptyMessage(2);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(12);
				}
			}
		}.start();
    	
    }
    
    /**
     * Runs on the UI thread from message 3. Every field comes from wzfSign's reply, except the
     * nonce and timestamp, which were made locally and sent for signing.
     */
    public void wzfPayOrder() {
    	
    	PayReq req = new PayReq();        		    	
		
    	req.appId = strWzf_AppId;
		req.partnerId = strWzf_PartnerId;
		req.prepayId = strWzf_PrepayId;
    	req.nonceStr = strWzf_NonceStr;
		req.timeStamp = strWzf_TimeStamp;
		req.packageValue = strWzf_Package;
		req.sign = strWzf_Sign;
    	
		
		// Cleared before sending, so only a success reported after this request can trigger
		// message 4.
		myApp.setWzfPayOk(0);
		
		myApp.getWzfApi().sendReq(req);
        
    }
    
    private String getSignType() {
    	return "sign_type=\"RSA\"";
    }
    
    /**
     * Passes the decimal text of a random number in 0..9999 to MD5.getMessageDigest.
     */
    private String genNonceStr() {
    	Random random = new Random();		
		return MD5.getMessageDigest(String.valueOf(random.nextInt(10000)).getBytes());
	}
    
    /**
     * Example: 1700000000123 ms gives 1700000000.
     */
    private long genTimeStamp() {    	
		return System.currentTimeMillis() / 1000;
	}
 
    /**
     * Fourteen digits of local time followed by a random 1..1000 padded to four digits. Example: 7
     * becomes "0007", so the result has 18 characters.
     */
    private String getOut_Trade_Id() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		Date date = new Date();
		String paystr = format.format(date);
		Random random = new Random();
		int end2 = random.nextInt(1000) + 1;
		String add = Integer.toString(end2);

		while (add.length() < 4) {
			add = "0" + add;
		}
		return paystr + add;
	}
    
	/**
	 * Returns the first IPv4 address that is not loopback on an interface named eth0 or wlan0, in
	 * enumeration order. It returns "" if none is found or an exception is caught.
	 */
	public String GetIpAddress() throws SocketException {
		String ipaddress="";
            try{
                Enumeration<NetworkInterface> en  =  NetworkInterface.getNetworkInterfaces();		                    
                while (en.hasMoreElements())  { 
                    NetworkInterface intf  =  en.nextElement(); 
                    
                    
                    if(intf.getName().toLowerCase().equals("eth0") 
                            || intf.getName().toLowerCase().equals("wlan0")){ 
                        Enumeration<InetAddress> enumIpAddr  =  intf.getInetAddresses(); 
                        
                        
                        while  (enumIpAddr.hasMoreElements())   { 
                            InetAddress  inetAddress  =  enumIpAddr.nextElement(); 
                            if  (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address)  { 
                                    ipaddress=inetAddress.getHostAddress().toString();
                                    
                    	    		
                                	if(!ipaddress.contains("::")){
                                        return ipaddress;
                                            
                                    	
                                    	
                                    } 
                            } 
                        } 
                    } 
                } 
        } catch (Exception ex) { 
        	ex.printStackTrace();    		
        } 
        return ipaddress;
    } 
    
    /**
     * Turns Wi-Fi on if it is off, then returns the raw int addresses from WifiInfo and DhcpInfo
     * as decimal text, not in dotted form.
     */
    public String getAddress(){
            WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled()) {  
            wifiManager.setWifiEnabled(true);     
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            
            
            int intWlanIp = wifiInfo.getIpAddress();
            int intDhcpIp = dhcpInfo.ipAddress;
            
            return intWlanIp + "    dhcp: " + intDhcpIp;		            
            
    }
  
    private String intToIp(int i) {   	
            return new StringBuilder().append(i  &  0xFF).append( "." ).append((i  >>   8 ) &  0xFF).append( "." ).append((i  >>   16 ) &  0xFF) .append( "." ).append((i  >>   24 ) &  0xFF).toString();   
    }
}
