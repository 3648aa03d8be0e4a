/*
 * Shows the user's door keys from the server and opens doors over Bluetooth through
 * MiaodouKeyAgent. ListZl downloads the key array on a worker thread and stages rows in
 * listItemPage. mHandler, on the main thread, then copies those rows into the adapter's listItem
 * and registers one virtual key per element with the agent. Tapping the door view sets isOpening
 * and starts a device scan. The agent's callbacks keep a rotation animation looping, open the door
 * with the key it finds, and clear isOpening on success or error, which ends the loop.
 */
package com.example.ehomeandroid;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.hzblzx.miaodou.sdk.MiaodouKeyAgent;
import com.hzblzx.miaodou.sdk.core.model.MDVirtualKey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

//手机开锁===============================================================
public class DoorActivity extends BaseKeyFragment implements XListView.IXListViewListener {
	/**
	 * Rows shown by the adapter; only the main-thread handler refills it, so the list never
	 * changes under a running layout pass.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
	/**
	 * Staging buffer filled by the worker thread; it also serves as the lock that guards the swap
	 * into listItem.
	 */
	ArrayList<HashMap<String, Object>> listItemPage = new ArrayList<HashMap<String, Object>>(); // 临时
	XListView listViewZl;
	MyAdapter listItemAdapter;// 自定义的适配器
	/**
	 * Raw array from the last successful fetch; StartMiaodou reads it to build virtual keys, so it
	 * must be set before message 1 is sent.
	 */
	JSONArray jsonArrayKey; // Json中姓名，ID等数据集
	MyApplication myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_door);
		
		//旋转交互
		mRotateHandler = new DoorRotateHandler(this);

		myApp = (MyApplication) getApplication(); // 获取在MyApplication类里的变量

		// 控件=============================
		((TextView) findViewById(R.id.textTitle)).setText("手机开锁"); // 头部文字
		ImageButton buttonClose = (ImageButton) findViewById(R.id.imageButtonLeft);
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 按钮显示内容=============================
		listItemAdapter = new MyAdapter(DoorActivity.this, listItem,
				R.layout.itemdoor,
				new String[] { "lockname", "rqend" },
				new int[] { R.id.textViewItemMc, R.id.textViewItemRq });
		
		//开锁按钮=============================
		mDoorOpenView = findViewById(R.id.door_open_view);
		mDoorOpenView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A second tap while opening only clears the flag; the scan is not cancelled, but
				// rotation stops once the current animation cycle ends.
				if (!isOpening) {
					openDoor();
				} else {
					isOpening = false;
				}
			}
		});

		isOpening = false;
		// 调用缓存
		mDoorOpenView.setDrawingCacheEnabled(true);

		// Created before ListZl runs, because the fetch thread posts to it; message 1 means the
		// data is staged, message 2 means the fetch failed.
		mHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 1:
					synchronized (listItemPage) {
						listItem.clear();
						listItem.addAll(listItemPage); // 加入新的页面表项
					}
					listItemAdapter.notifyDataSetChanged(); // 重绘表
					listViewZl.stopRefresh();
					listViewZl.setRefreshTime(new JspCalendar().getDateTime()); // 设置下拉刷新时间
					// Runs after each successful refresh, so the agent's key list always follows
					// the latest fetched array.
					StartMiaodou(); 
					break;

				case 2:
					Toast.makeText(DoorActivity.this, "获取钥匙失败，请重试!",Toast.LENGTH_LONG).show();
					listViewZl.stopRefresh();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		
		// 获取钥匙列表
		listViewZl = (XListView) findViewById(R.id.listViewZl);
		// Pull-to-load-more is off, which is why onLoadMore is empty; pull-to-refresh calls
		// onRefresh, which fetches again.
		listViewZl.setPullLoadEnable(false);
		listViewZl.setPullRefreshEnable(true);
		listViewZl.setXListViewListener(this);
		listViewZl.setAdapter(listItemAdapter);
		ListZl(); // 读取数据

	}

	// 回调获取钥匙列表- - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	@Override
	public void onRefresh() {
		ListZl(); // 读取数据
	}

	@Override
	public void onLoadMore() {
	}
	
	public void openDoor() {
		isOpening = true;
		MiaodouKeyAgent.scanDevices();
	}

	// 门旋转
	public static final int ROTATE_START = 100;
	public static final int ROTATE_STOP = 200;
	
	private Handler mHandler;
	private DoorRotateHandler mRotateHandler;
	private View mDoorOpenView;
	

	/**
	 * Clears any running animation first, so repeated ROTATE_START messages never stack animations
	 * on the same view.
	 */
	private void startRotateDoorOpenView() {
		stopRotateDoorSwitchView();
		Animation rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.door_open_rotate_anim);
		rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			// Restarting from the end callback gives an endless spin that stops only when some
			// callback sets isOpening to false.
			@Override
			public void onAnimationEnd(Animation animation) {
				// 开锁进行中则继续旋转
				if (isOpening) {
					mRotateHandler.sendEmptyMessage(ROTATE_START);
				}
			}
		});
		
		mDoorOpenView.startAnimation(rotateAnimation);
		
	}
	
	private void stopRotateDoorSwitchView() {
		mDoorOpenView.clearAnimation();;
	}
	
	private void openSuccess() {
		showOpenSuccess();
		isOpening = false;
	}

	public void openFailure(boolean toast) {
		if (toast) {
			showOpenFailure();
		}
		isOpening = false;
	}

	private void openInvalid() {
		showOpenInvalid();
		isOpening = false;
	}

	private void noAvaliableDevice() {
		isOpening = false;
		UiKitUtil.showShortToast(this, this.getString(R.string.no_available_device));
	}

	/**
	 * Agent callback at scan start; it kicks off the rotation loop through the weak handler.
	 */
	@Override
	public void scaningDevices() {
		mRotateHandler.sendEmptyMessage(ROTATE_START);
	}

	/**
	 * The agent picks the key; opening it leads to onComplete or onError.
	 */
	@Override
	public void findAvaliableKey(MDVirtualKey mdVirtualKey) {
		MiaodouKeyAgent.openDoor(mdVirtualKey);
	}
	
	@Override
	public void onComplete(int action, MDVirtualKey key) {
		// Only action 1008 is handled, and it is treated as success; any other action leaves
		// isOpening unchanged.
		if (action == 1008) {
			openSuccess();
			Toast.makeText(this, "开门成功，打开门的钥匙名为：" + key.name, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onError(int action, int error) {
		switch (error) {
		// This branch clears the flag directly and shows its own message instead of going through
		// openFailure.
		case -2009:
			isOpening = false;
			Toast.makeText(this, "没有发现蓝牙门禁设备", Toast.LENGTH_LONG).show();
			break;
		
		// These codes stop the spin without a failure toast; codes not listed in the switch leave
		// isOpening set, so the rotation keeps going.
		case -2007:
		case -2006:
		case 0:
			openFailure(false);
			break;
		
		case -2005:
		case -2004:
		case -2002:
		case -2001:
			openFailure(true);
			break;
		
		case -2003:
			noAvaliableDevice();
			break;
		default:
			break;
		}
	}

	public class MyAdapter extends SimpleAdapter {
		public MyAdapter(Context context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public int getCount() {
			// Counts from the outer listItem, the same list passed to the constructor, so the
			// count and the bound data agree.
			return listItem.size(); // 返回数据集的长度
		}

		@Override
		public Object getItem(int position) {
			return listItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 获得View
			View view = super.getView(position, convertView, parent);
			// 从View中获取控件
			Button buttonOpen = (Button) view.findViewById(R.id.buttonOpen);
			buttonOpen.setTag(position);
			// A focusable button inside a list row would take the row's clicks, so focus is turned
			// off.
			buttonOpen.setFocusable(false);

			// 开门按钮的监听
			buttonOpen.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object obj = v.getTag();
					// The tag holds the row position set in getView, so the click reads the row
					// currently bound to this recycled view.
					int nPosition = Integer.parseInt(obj.toString());

					        String strUserId = listItem.get(nPosition).get("bh").toString();//通行证号 
			                String strKeyName = listItem.get(nPosition).get("lockname").toString(); //钥匙名称  
			                String strCommunity = listItem.get(nPosition).get("community").toString();//钥匙所属小区的ID 
			                String strKeyId = listItem.get(nPosition).get("keyid").toString(); //钥匙的硬件地址
			                // Opens with this row's fields directly and does not go through the
			                // scan, rotation or isOpening.
			                MiaodouKeyAgent.openDoor(DoorActivity.this, strUserId, strKeyName, strCommunity, strKeyId);
			                Toast.makeText(DoorActivity.this, "正在开门中...!", Toast.LENGTH_SHORT).show();
				}
			});

			return view;
		}
	}

	
	public void ListZl() {
		new Thread() {
			public void run() {
				final HttpClient httpclient = new DefaultHttpClient();
				try {
					// Plot, login number and server address come from MyApplication and are
					// appended to the URL as they are.
					String sURL = myApp.getServerIp()
							+ "/yzdoorAction!MobileList.action" 
							+ "?plotbh="
							+ myApp.getPlotBh()
							+ "&bh="
							+ myApp.getLoginBh();// Url读点
					HttpGet httpRequest = new HttpGet(sURL);
					HttpResponse httpResponse = httpclient.execute(httpRequest); // 读取服务器消息
					String strResult = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					// The body must be a top-level JSON array; anything else throws and is
					// reported as message 2.
					JSONArray keys = new JSONArray(strResult);
					ArrayList<HashMap<String, Object>> page = new ArrayList<HashMap<String, Object>>(); // 临时

					for (int i = 0; i < keys.length(); i++)// Json中姓名，ID等数据集
					{
						JSONObject jsonobject = keys.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>(); // 初始化字典
						// getString throws if a field is missing, so a single bad element fails
						// the whole fetch and leaves the old rows on screen.
						map.put("bh", jsonobject.getString("bh"));
						map.put("lockname", jsonobject.getString("lockname")); //钥匙名称
						map.put("community", jsonobject.getString("community")); //钥匙所属小区
						map.put("keyid", jsonobject.getString("keyid"));//硬件地址
						// Adds a display prefix; rqend is not used for the keys, so StartMiaodou
						// is unaffected.
						map.put("rqend", "有效期:" + jsonobject.getString("rqend"));
						page.add(map);
					}
					// The array and the rows are replaced together under the lock, so the handler
					// never sees a half-built page.
					synchronized (listItemPage) {
						jsonArrayKey = keys;
						listItemPage.clear();
						listItemPage.addAll(page);
					}
					mHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					// Any network or parse error ends up here, and the handler shows a retry toast
					// and stops the refresh spinner.
					mHandler.sendEmptyMessage(2);
				} finally {
					// Each fetch builds its own client, which is released here whether the fetch
					// succeeds or fails.
					httpclient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
	
	

	/**
	 * Runs init, Bluetooth registration and the sensor setting again on every refresh, then builds
	 * one MDVirtualKey per element of jsonArrayKey.
	 */
	public void StartMiaodou() {
    
        
        try{ 
                //第一步：获取秒兜单例
                MiaodouKeyAgent.init(this);
                
                //第二步：注册蓝牙
                MiaodouKeyAgent.registerBluetooth(this);
                
                //第三步：设置蓝牙传感器需要
                MiaodouKeyAgent.setNeedSensor(true);
                
                //第四步：创建钥匙
                //清空原有钥匙列表
                List<MDVirtualKey> keyList = new ArrayList<MDVirtualKey>();
                
                for (int i = 0; i < jsonArrayKey.length(); i++)// Json中姓名，ID等数据集
				{
					JSONObject jsonobject = jsonArrayKey.getJSONObject(i);
					String strUserId = jsonobject.getString("bh"); //通行证号
	                String strKeyName = jsonobject.getString("lockname"); //钥匙名称
	                String strCommunity = jsonobject.getString("community"); //钥匙所属小区
	                String strKeyId = jsonobject.getString("keyid");//硬件地址
	                
	                //创建钥匙，只要有对应的5个参数就能打开门了
	                MDVirtualKey key = MiaodouKeyAgent.makeVirtualKey(this, strUserId, strKeyName, strCommunity, strKeyId);
	                keyList.add(key);//加入列表
				}
                
                //刷新list列表，遍历MiaodouKeyAgent.keyList即可。
                MiaodouKeyAgent.keyList = keyList;
                
        }catch(Exception ex){
                // The agent's list is assigned only after the loop, so a bad element leaves the
                // previous key list in place.
                ex.printStackTrace();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the agent registration made in StartMiaodou when the screen goes away.
		MiaodouKeyAgent.unregisterMiaodouAgent();}
	
	/**
	 * Static, and it holds the activity only through a WeakReference, so queued rotation messages
	 * do not keep a finished activity in memory.
	 */
	private static class DoorRotateHandler extends Handler {
		
		private final WeakReference<DoorActivity> doorFragmentReference;

		public DoorRotateHandler(DoorActivity fragment) {
			this.doorFragmentReference = new WeakReference<DoorActivity>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// If the activity has already been collected, the message is dropped.
			DoorActivity fragment = doorFragmentReference.get(); 
			if (fragment != null) {
				switch (msg.what) {
				case ROTATE_START:
					fragment.startRotateDoorOpenView();
					break;
				case ROTATE_STOP:
					fragment.isOpening = false;
					break;
				default:
					break;
				}
			}
		}
	}
}
