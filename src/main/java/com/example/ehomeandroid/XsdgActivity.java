/*
 * Loads pages of the user's orders on background threads and passes each result to mHandler on the
 * main thread, which fills listItem behind the SimpleAdapter. nCurrentPage is shared by the
 * threads and the handler: refresh, search and finished actions set it to 1, load more increments
 * it, ListZl reads it, and the server's iCurrentPage overwrites it. A row click stores
 * nCurrentRow, which the browse, pay, result, receipt and refund code all read to pick the order.
 * Receipt and refund calls put the server's text in strMsg and send message 7, which shows the
 * text and reloads page 1.
 */
package com.example.ehomeandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订单：本人在宅购街下的订单明细，分页显示。点击一行浏览(BrowXsdgActivity, 100)，
 * 未付款的在线支付订单先询问是否支付(PayActivity, 201)；右上角按钮查询(SetZgjsailFindActivity, 101)。
 * 浏览返回的Rb：3收货，4评价(SetBuypfActivity, 102)，5申请退款。
 */
public class XsdgActivity extends Activity implements XListView.IXListViewListener {
	MyApplication myApp;
	XListView listViewZl;
	TextView textTitle;
	XksoftWaitDialog waitDialog;

	SimpleAdapter listItemAdapter;
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();

	/**
	 * This holds the condition returned by the search screen; it is empty until one is returned.
	 */
	String strSql;
	/**
	 * Worker threads write this before sending message 7, and the handler reads it.
	 */
	String strMsg;
	/**
	 * This stays 0 until the first page arrives, so a load-more before then stops at once.
	 */
	int nTotalPage;
	int nCurrentPage;
	/**
	 * This is an index into listItem, which is the list position minus the header row.
	 */
	int nCurrentRow;

	/**
	 * mHandler is created in onCreate on the main thread, so handleMessage runs there and may
	 * touch the views.
	 */
	private Handler mHandler;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xsdg);

		// Lifts the StrictMode thread policy checks for this thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		myApp = (MyApplication) getApplication();
		nCurrentPage = 1;
		strSql = "";

		textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText("我的订单");

		// Each key fills the view at the same index. "logo" holds a drawable resource id, which
		// SimpleAdapter shows in the ImageView.
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.itemxsdg, new String[] { "wzmc", "bhlist", "sellerlist", "jelist",
						"payrblist", "status", "rqlist", "logo" }, new int[] { R.id.textViewItemWzmc,
						R.id.textViewItemBh, R.id.textViewItemSellermc, R.id.textViewItemJe,
						R.id.textViewItemPayrb, R.id.textViewItemStatus, R.id.textViewItemRq, R.id.imageLogo });

		// 2第一页，6后续页，3获取失败，7服务器对收货/退款的回复
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Message 2 replaces the list with page 1, ends the refresh and stamps the refresh
				// time.
				case 2:
					if (waitDialog != null)
						waitDialog.close();
					listItem.clear();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime());
					break;
				// Message 3 can come from a list load, a receipt or a refund, so it stops both the
				// refresh and the load.
				case 3:
					if (waitDialog != null)
						waitDialog.close();
					Toast.makeText(XsdgActivity.this, "获取数据失败，请重试!",
							Toast.LENGTH_LONG).show();
					listViewZl.stopRefresh();
					listViewZl.stopLoadMore();
					break;
				// Message 6 appends a later page to the rows already shown.
				case 6:
					if (waitDialog != null)
						waitDialog.close();
					listItem.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
					listItemAdapter.notifyDataSetChanged();
					listViewZl.stopLoadMore();
					break;
				// Message 7 shows the server's reply and reloads page 1 so the changed status
				// appears.
				case 7:
					new XksoftAlertDialog(XsdgActivity.this).builder()
					.setTitle("提示")
					.setMsg(strMsg)
					.setPositiveButton("确定", null).show();
					nCurrentPage = 1;
					ListZl();
					break;
				}
				super.handleMessage(msg);
			}
		};

		ImageButton buttonFind = (ImageButton) findViewById(R.id.imageButtonRight);
		buttonFind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);
				intent.setClass(XsdgActivity.this, SetZgjsailFindActivity.class);
				// The chosen condition comes back in onActivityResult under request 101.
				startActivityForResult(intent, 101);
			}
		});

		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				XsdgActivity.this.finish();
			}
		});

		listViewZl = (XListView) findViewById(R.id.listViewZl);
		listViewZl.setPullLoadEnable(true);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		// setAdapter is what adds the footer, so it follows the listener setup.
		listViewZl.setAdapter(listItemAdapter);

		listViewZl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is the header, so position 1 maps to listItem 0. A click on the
				// footer gives i equal to size, which the check rejects.
				int i = arg2 - 1;
				if (i >= listItem.size()) {
					System.out.println("found index>size error");
					return;
				}
				// nCurrentRow is set before any dialog opens, because the dialog callbacks read
				// it.
				nCurrentRow = i;
				HashMap<String, Object> row = listItem.get(i);
				// 在线支付而未付款(且未申请退款)的订单先询问是否支付
				if (row.get("payrb").toString().equals("在线支付") && row.get("payzfb").toString().equals("否")
						&& row.get("tksqrq").toString().equals("")) {
					// Choosing 否 still opens the order, so the user can view an unpaid order.
					XksoftAlertDialog builder = new XksoftAlertDialog(XsdgActivity.this).builder();
					builder.setTitle("提示");
					builder.setMsg("该订单尚未支付，是否在线支付？");
					builder.setPositiveButton("是", new View.OnClickListener() {
						public void onClick(View v) {
							payOrder();
						}
					});
					builder.setNegativeButton("否", new View.OnClickListener() {
						public void onClick(View v) {
							browOrder();
						}
					});
					builder.show();
				} else {
					browOrder();
				}
			}
		});

		waitDialog = new XksoftWaitDialog(XsdgActivity.this).builder();
		waitDialog.setMsg("获取数据中!");
		waitDialog.show();
		ListZl();
	}

	//浏览当前行的订单明细
	public void browOrder() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The details screen gets the order's id and number, and its result comes back under
		// request 100.
		bundle.putString("Id", listItem.get(nCurrentRow).get("id").toString());
		bundle.putString("Bh", listItem.get(nCurrentRow).get("bh").toString());
		intent.putExtras(bundle);
		intent.setClass(XsdgActivity.this, BrowXsdgActivity.class);
		startActivityForResult(intent, 100);
	}

	//在线支付当前行所在的订单
	public void payOrder() {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The amount comes from the raw field, not the formatted jelist text.
		bundle.putString("OrderBh", listItem.get(nCurrentRow).get("bh").toString());
		bundle.putString("OrderJe", listItem.get(nCurrentRow).get("amount").toString());
		intent.putExtras(bundle);
		intent.setClass(XsdgActivity.this, PayActivity.class);
		startActivityForResult(intent, 201);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; any other Rb, request code or PayOk value does
		// nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 100) {
				String strRb = data.getExtras().getString("Rb");
				if (strRb.equals("3")) {
					//收货
					setRqjs();
				} else if (strRb.equals("4")) {
					//评价
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// The rating screen gets the row's seller, item and order id; its return under
					// request 102 reloads page 1.
					bundle.putString("SellerBh", listItem.get(nCurrentRow).get("sellerbh").toString());
					bundle.putString("Wzbh", listItem.get(nCurrentRow).get("wzbh").toString());
					bundle.putString("OrderId", listItem.get(nCurrentRow).get("id").toString());
					intent.putExtras(bundle);
					intent.setClass(XsdgActivity.this, SetBuypfActivity.class);
					startActivityForResult(intent, 102);
				} else if (strRb.equals("5")) {
					//申请退款，先输入原因
					EditText editTksqbz = new EditText(XsdgActivity.this);
					// The EditText gets a fixed id so the positive button can find it through the
					// dialog.
					editTksqbz.setId(R.id.editTextBz);
					AlertDialog.Builder builder = new AlertDialog.Builder(XsdgActivity.this);
					builder.setTitle("请输入退款原因");
					builder.setIcon(android.R.drawable.ic_dialog_info);
					builder.setView(editTksqbz);
					builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							EditText editBz = (EditText)((AlertDialog)dialog).findViewById(R.id.editTextBz);
							String strTksqbz = editBz.getText().toString();
							dialog.dismiss();
							// The reason is sent even when empty.
							setSqtk(strTksqbz);
						}
					});
					builder.setNegativeButton("取  消", null);
					builder.create().show();
				}
			} else if (requestCode == 101) {
				//查询条件
				strSql = data.getExtras().getString("SQL");
				nCurrentPage = 1;
				ListZl();
			} else if (requestCode == 102) {
				nCurrentPage = 1;
				ListZl();
			} else if (requestCode == 201) {
				if (data.getExtras().getString("PayOk").equals("1")) {
					Toast.makeText(XsdgActivity.this, "支付成功!", Toast.LENGTH_LONG).show();
					nCurrentPage = 1;
					ListZl();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fetches page nCurrentPage of this user's orders and maps each order to a row map. It posts 2
	 * when the server reports page 1 and 6 for any later page, and 3 on any exception.
	 */
	public void ListZl() {
		new Thread() {
			public void run() {
				try {
					// 只查本人的订单，查询条件以where开头，为空时不加
					String strTmpSql = "where buyer='" + myApp.getLoginBh() + "'";
					if (!strSql.equals("")) {
						strTmpSql = strSql + " and buyer='" + myApp.getLoginBh() + "'";
					}
					// The text is encoded twice, so a space becomes "+" and then "%2B" in the URL.
					strTmpSql = URLEncoder.encode(strTmpSql, "UTF-8");
					strTmpSql = URLEncoder.encode(strTmpSql, "UTF-8");
					String strPath = myApp.getServerIp()
							+ "/xsdgAction!MobileList.action?plotbh=" + myApp.getPlotBh() + "&loginbh=" + myApp.getLoginBh()
							+ "&sql=" + strTmpSql + "&pageindex=" + Integer.toString(nCurrentPage);
					HttpGet httpGet = new HttpGet(strPath);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					String resultString = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					JSONObject jsonobjectTest = new JSONObject(resultString);
					nTotalPage = jsonobjectTest.getInt("iTotalPage");
					// The server's page number replaces the requested one and decides between
					// message 2 and 6.
					nCurrentPage = jsonobjectTest.getInt("iCurrentPage");
					JSONArray jsonArray = jsonobjectTest.getJSONArray("aaData");
					ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonobject = jsonArray.getJSONObject(i);
						String strPayzfb = jsonobject.getString("payzfb").trim();
						String strRqsl = jsonobject.getString("rqsl").trim();
						String strRqjs = jsonobject.getString("rqjs").trim();
						String strTksqrq = jsonobject.getString("tksqrq").trim();
						String strStatus;
						// A refund request date wins over a receipt date, and a receipt date wins
						// over an acceptance date. A receipt with a rating shows 已评价. Example: if
						// tksqrq and rqjs are both set, the status is 已申请退款.
						if (!strTksqrq.equals("")) {
							strStatus = "已申请退款";
						} else if (!strRqjs.equals("")) {
							if (jsonobject.getString("rqpf").trim().equals(""))
								strStatus = "已收货";
							else
								strStatus = "已评价";
						} else if (!strRqsl.equals("")) {
							strStatus = "已受理";
						} else {
							strStatus = "待受理";
						}
						HashMap<String, Object> map = new HashMap<String, Object>();
						// The plain keys keep raw values for the click logic and other screens;
						// the keys ending in list hold display text.
						map.put("id", Integer.toString(jsonobject.getInt("id")));
						map.put("bh", jsonobject.getString("bh").trim());
						map.put("wzbh", jsonobject.getString("wzbh").trim());
						map.put("sellerbh", jsonobject.getString("sellerbh").trim());
						map.put("amount", jsonobject.getString("amount").trim());
						map.put("payrb", jsonobject.getString("payrb").trim());
						map.put("payzfb", strPayzfb);
						map.put("tksqrq", strTksqrq);
						map.put("wzmc", jsonobject.getString("wzmc"));
						map.put("bhlist", "订单号:" + jsonobject.getString("bh").trim());
						map.put("sellerlist", "商家:" + jsonobject.getString("sellermc").trim());
						map.put("jelist", "￥" + jsonobject.getString("djs") + " × " + jsonobject.getString("sls")
								+ " = ￥" + jsonobject.getString("jes"));
						if (strPayzfb.equals("是"))
							map.put("payrblist", "支付方式:" + jsonobject.getString("payrb") + "(已付)");
						else
							map.put("payrblist", "支付方式:" + jsonobject.getString("payrb") + "(未付)");
						map.put("status", "状态:" + strStatus);
						map.put("rqlist", "下单日期:" + jsonobject.getString("rqzd"));
						if (strPayzfb.equals("是")) {
							map.put("logo", R.drawable.zgjsaillogoypay);
						} else {
							map.put("logo", R.drawable.zgjsaillogonpay);
						}
						pageItems.add(map);
					}
					if (nCurrentPage == 1) {
						mHandler.obtainMessage(2, pageItems).sendToTarget();
					} else {
						mHandler.obtainMessage(6, pageItems).sendToTarget();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A failed load-more steps the page back so the next attempt asks for the same
					// page; page 1 stays at 1.
					if (nCurrentPage > 1)
						nCurrentPage--;
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	//确认收货，服务器回复文字
	public void setRqjs() {
		// The id is read on the main thread before the worker starts.
		final String strId = listItem.get(nCurrentRow).get("id").toString();
		new Thread() {
			public void run() {
				try {
					String strPath = myApp.getServerIp()
							+ "/xsmxAction!MobileSetRqjs.action?id=" + strId + "&loginbh=" + myApp.getLoginBh();
					HttpGet httpGet = new HttpGet(strPath);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpGet);
					strMsg = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					// The reply text goes to strMsg before message 7 is sent, so the handler shows
					// it.
					mHandler.sendEmptyMessage(7);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	//申请退款(未收货)或退货，服务器回复文字
	public void setSqtk(final String strTksqbz) {
		final String strId = listItem.get(nCurrentRow).get("id").toString();
		new Thread() {
			public void run() {
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("id", strId));
					params.add(new BasicNameValuePair("tksqbz", strTksqbz));
					params.add(new BasicNameValuePair("loginbh", myApp.getLoginBh()));
					// The form body is UTF-8 encoded, so the reason text is sent in the body
					// instead of the URL.
					HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
					HttpPost httpPost = new HttpPost(myApp.getServerIp() + "/xsmxAction!MobileSqtk.action");
					httpPost.setEntity(httpEntity);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse httpResponse = httpClient.execute(httpPost);
					strMsg = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();
					mHandler.sendEmptyMessage(7);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(3);
				}
			}
		}.start();
	}

	@Override
	public void onRefresh() {
		// A pull refresh always reloads from page 1, and message 2 then replaces the whole list.
		nCurrentPage = 1;
		ListZl();
	}

	@Override
	public void onLoadMore() {
		// On the last page, or before any page arrives (total 0), the footer stops at once without
		// a request.
		if (nCurrentPage >= nTotalPage) {
			listViewZl.stopLoadMore();
			return;
		}
		nCurrentPage = nCurrentPage + 1;
		ListZl();
	}
}
