/*
 * Keeps the app's process-wide state in memory: the signed-in user or employee, location, server
 * address, payment settings, message counters and display flags. The framework calls onCreate,
 * which seeds part of the fields before other code reads them. After that, other code reads and
 * changes each value through its plain getter and setter, with no checks, no locking and no
 * saving, so the values last only as long as the process.
 */
package com.example.ehomeandroid;

import android.app.Application;

import com.tencent.mm.sdk.openapi.IWXAPI;

/**
 * Each field is an ordinary unsynchronized field, so a value set on one thread and read on another
 * may not be seen at once.
 */
public class MyApplication extends Application {

	/**
	 * 下面定义一些全局变量。
	 */
	private String loginBh;		
    private String loginMc;	     //当前登录用户或者员工的编号，名称
    private String province;     //当前登录员工所在省
    private String city;
    private String area;         //当前登录员工所在区
    /**
     * Not set in onCreate, so it starts at the Java default of 0 until setCredit runs.
     */
    private int credit;          //有多少红包
    private String serverIp;     
    private String softVer;      
    private String sysDB;        
    /**
     * Held as a string flag, not a boolean; onCreate starts it at "0".
     */
    private String autoLogin;
    /**
     * The three sj fields are not set in onCreate, so they read as null until their setters run,
     * and callers must allow for null.
     */
    private String sjName;
    private String sjPhone;
    private String sjAddress;
    private IWXAPI wzfApi;            //微信支付的wzfApi
    private String wzfAppId;
    private String zgjWzfPartner;
    private String zgjZfbPartner;
    private String plotWzfPartner;
    private String plotZfbPartner;
    /**
     * onCreate starts this at 0, the cancelled value, so a read before any payment result never
     * shows success.
     */
    private int wzfPayOk;        //微信支付成功与否的标志(0-表示取消,-1-表示成功)
    private String sqjgBh;
    private String plotBh;
    private String plotMc;
    /**
     * sendWebMsg, useXxsq, usePost, logoFj and mailQj get no default, so each is null until set.
     */
    private String sendWebMsg;   //是否同时向网站发送一个短消息的选择标志
    private String useXxsq;
    private String usePost;
    private String logoFj;       //物业公司单位的logo图片附件.
    private String mailQj;       //邮件签名(当通过网站发送信息时)
    /**
     * onCreate sets the three counters to 0, the same as the int default.
     */
    private int webmsgCount;
    private int ybtzCount;       
    private int jftzCount;
    /**
     * loginName, the four group fields, adPayGoldRb and the two zgj amount strings get no default,
     * so each reads as null until set.
     */
    private String loginName;
    private String group1;
    private String group2;
    private String group3;
    private String group4;
    /**
     * Not set in onCreate, so it is 0 until setGoldCount runs.
     */
    private int goldCount;
    private String adPayGoldRb;
    private String zgjQsJe;     //走过路过的抢赏门槛
    private String zgjYfJe;
    /**
     * onCreate sets this to false, so the button flag is off until a setter turns it on.
     */
    private boolean showZgjrb;  //是否显示走过路过红包按钮标志
	
	@Override
	public void onCreate(){
		// The framework requires super.onCreate to be called before the application does its own
		// set-up.
		super.onCreate();
		// This is the default base address for later requests; setServerIp can change it while the
		// app runs.
		serverIp = "http://www.homecircle.example";
		softVer = "2.25";
		// This is an absolute path that includes the package name, so it must match the package
		// the app is installed under, or the database file will not be found.
		sysDB = "/data/data/com.example.ehomeandroid/homecircle.db";
		showZgjrb = false;
		// Identity, location and payment strings start as empty strings rather than null, so a
		// read before login gives "" and not a null.
		loginBh = "";
		loginMc = "";
	    autoLogin = "0";
	    province = "";
	    city = "";
	    area = "";
	    plotBh = "";
	    plotMc = "";
	    sqjgBh = "";
	    wzfAppId = "";
	    wzfPayOk = 0;
	    zgjWzfPartner = "";
	    zgjZfbPartner = "";
	    plotWzfPartner = "";
	    plotZfbPartner = "";
	    webmsgCount = 0;
	    ybtzCount = 0;
	    jftzCount = 0;
	}

	public String getLoginBh() {
		return loginBh;
	}

	public void setLoginBh(String loginBh) {
		this.loginBh = loginBh;
	}

	public String getLoginMc() {
		return loginMc;
	}

	public void setLoginMc(String loginMc) {
		this.loginMc = loginMc;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}
	
	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public String getSoftVer() {
		return softVer;
	}

	public void setSoftVer(String softVer) {
		this.softVer = softVer;
	}

	public String getSysDB() {
		return sysDB;
	}

	public void setSysDB(String sysDB) {
		this.sysDB = sysDB;
	}

	public String getAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(String autoLogin) {
		this.autoLogin = autoLogin;
	}

	public String getSjName() {
		return sjName;
	}

	public void setSjName(String sjName) {
		this.sjName = sjName;
	}

	public String getSjPhone() {
		return sjPhone;
	}

	public void setSjPhone(String sjPhone) {
		this.sjPhone = sjPhone;
	}

	public String getSjAddress() {
		return sjAddress;
	}

	public void setSjAddress(String sjAddress) {
		this.sjAddress = sjAddress;
	}
	
	/**
	 * Nothing here creates the payment API object, so this returns null until setWzfApi has been
	 * called.
	 */
	public IWXAPI getWzfApi() {
		return wzfApi;
	}

	public void setWzfApi(IWXAPI wzfApi) {
		this.wzfApi = wzfApi;
	}
	
	public String getWzfAppId() {
		return wzfAppId;
	}

	public void setWzfAppId(String wzfAppId) {
		this.wzfAppId = wzfAppId;
	}

	public String getZgjWzfPartner() {
		return zgjWzfPartner;
	}

	public void setZgjWzfPartner(String zgjWzfPartner) {
		this.zgjWzfPartner = zgjWzfPartner;
	}

	public String getZgjZfbPartner() {
		return zgjZfbPartner;
	}

	public void setZgjZfbPartner(String zgjZfbPartner) {
		this.zgjZfbPartner = zgjZfbPartner;
	}

	public String getPlotWzfPartner() {
		return plotWzfPartner;
	}

	public void setPlotWzfPartner(String plotWzfPartner) {
		this.plotWzfPartner = plotWzfPartner;
	}

	public String getPlotZfbPartner() {
		return plotZfbPartner;
	}

	public void setPlotZfbPartner(String plotZfbPartner) {
		this.plotZfbPartner = plotZfbPartner;
	}

	/**
	 * Callers compare the result with the codes in the field comment: 0 for cancelled, -1 for
	 * success.
	 */
	public int getWzfPayOk() {
		return wzfPayOk;
	}

	public void setWzfPayOk(int wzfPayOk) {
		this.wzfPayOk = wzfPayOk;
	}

	public String getSqjgBh() {
		return sqjgBh;
	}

	public void setSqjgBh(String sqjgBh) {
		this.sqjgBh = sqjgBh;
	}

	public String getPlotBh() {
		return plotBh;
	}

	public void setPlotBh(String plotBh) {
		this.plotBh = plotBh;
	}
	
	public String getPlotMc() {
		return plotMc;
	}

	public void setPlotMc(String plotMc) {
		this.plotMc = plotMc;
	}
	
	/**
	 * Returns null if setSendWebMsg has not run, because onCreate gives this flag no value.
	 */
	public String getSendWebMsg() {
		return sendWebMsg;
	}

	public void setSendWebMsg(String sendWebMsg) {
		this.sendWebMsg = sendWebMsg;
	}

	public String getUseXxsq() {
		return useXxsq;
	}

	public void setUseXxsq(String useXxsq) {
		this.useXxsq = useXxsq;
	}
	
	public String getUsePost() {
		return usePost;
	}

	public void setUsePost(String usePost) {
		this.usePost = usePost;
	}
	
	public String getLogoFj() {
		return logoFj;
	}

	public void setLogoFj(String logoFj) {
		this.logoFj = logoFj;
	}

	public String getMailQj() {
		return mailQj;
	}

	public void setMailQj(String mailQj) {
		this.mailQj = mailQj;
	}

	public int getWebmsgCount() {
		return webmsgCount;
	}

	public void setWebmsgCount(int webmsgCount) {
		this.webmsgCount = webmsgCount;
	}

	public int getYbtzCount() {
		return ybtzCount;
	}

	public void setYbtzCount(int ybtzCount) {
		this.ybtzCount = ybtzCount;
	}

	public int getJftzCount() {
		return jftzCount;
	}

	public void setJftzCount(int jftzCount) {
		this.jftzCount = jftzCount;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getGroup1() {
		return group1;
	}

	public void setGroup1(String group1) {
		this.group1 = group1;
	}

	public String getGroup2() {
		return group2;
	}

	public void setGroup2(String group2) {
		this.group2 = group2;
	}

	public String getGroup3() {
		return group3;
	}

	public void setGroup3(String group3) {
		this.group3 = group3;
	}

	public String getGroup4() {
		return group4;
	}

	public void setGroup4(String group4) {
		this.group4 = group4;
	}

	public int getGoldCount() {
		return goldCount;
	}

	public void setGoldCount(int goldCount) {
		this.goldCount = goldCount;
	}
	
	public String getAdPayGoldRb() {
		return adPayGoldRb;
	}

	public void setAdPayGoldRb(String adPayGoldRb) {
		this.adPayGoldRb = adPayGoldRb;
	}

	public String getZgjQsJe() {
		return zgjQsJe;
	}

	public void setZgjQsJe(String zgjQsJe) {
		this.zgjQsJe = zgjQsJe;
	}

	public String getZgjYfJe() {
		return zgjYfJe;
	}

	public void setZgjYfJe(String zgjYfJe) {
		this.zgjYfJe = zgjYfJe;
	}

	/**
	 * This boolean getter is named get rather than is, so code that looks up properties by the is
	 * prefix will not find it.
	 */
	public boolean getShowZgjrb() {
		return showZgjrb;
	}

	public void setShowZgjrb(boolean showZgjrb) {
		this.showZgjrb = showZgjrb;
	}
}
