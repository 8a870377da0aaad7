/*
 * Cordova plugin that builds a GarsadexVpnControl from the first JSON argument's IP, port, user
 * and password, then acts on the action name. "initVpn" connects off the UI thread and hands the
 * callback to MonitoringThread, which polls the static vpnState; "breakVpnConn" asks for logout.
 */
package com.lannodor.sangforvpn;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class GarsadexVpn extends CordovaPlugin {

	private GarsadexVpnControl svc = null;

	@Override
	public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
		
		final Activity activity = this.cordova.getActivity();
		
		activity.getWindow();
		
		// The Thread is only a Runnable here: runOnUiThread runs it on the UI thread and never
		// starts it. A missing key throws inside, is caught, and leaves svc unchanged.
		activity.runOnUiThread(new Thread(new Runnable() {
		    public void run() {
		    	try{
					// 创建Sangfor VPN控制对象
					svc = new GarsadexVpnControl(activity, args.optJSONObject(0).getString("IP"),
							args.optJSONObject(0).getInt("port"),
							args.optJSONObject(0).getString("user"),
							args.optJSONObject(0).getString("password"));
				}catch(Exception ce){
					ce.printStackTrace();
					
				}
		    }
		}));
		
		// 最多等待30秒，直到控制对象在UI线程中创建完成
		int count=0;
		// svc is a field, so later calls find the earlier object and skip this wait; if the first
		// construction fails, 30 one-second sleeps pass.
		while(!(svc!=null || count==30)){
			try{
				Thread.sleep(1000);
				count=count + 1;
			}catch(Exception ce){
				ce.printStackTrace();
			}
		}
		
		
		
		if ("initVpn".equals(action)) {
			if(svc!=null){
				// Off the UI thread: initVpn waits for the host name lookup.
				cordova.getThreadPool().execute(new Thread(new Runnable() {
					public void run() {
						svc.initVpn();
					}
				}));
			}
			
			// Started even when svc is null, so the callback then gets VPN_INIT_FAIL after the
			// timeout.
			new MonitoringThread(callbackContext).start();
			return true;
		}
		else if ("breakVpnConn".equals(action)) {
			if(svc!=null){
				activity.runOnUiThread(new Thread(new Runnable() {
					public void run() {
						svc.breakVpn();
					}
				}));
			}
			// No success or error is sent to callbackContext for this action.
			return true;
		}
		return false;

		
	}
	
	// 等待VPN连接成功的监控线程
	public class MonitoringThread extends Thread {
		CallbackContext callbackContext;

		public MonitoringThread(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		/**
		 * Waits for GarsadexVpnControl.vpnState, which is set by the SDK callback, then resolves
		 * the JS callback with "ok" or "VPN_INIT_FAIL".
		 */
		@Override
		public void run() {
			int i = 0;
			boolean flag = true;
			// After i reaches 40, one more sleep runs, so failure comes after about 41 seconds; a
			// vpnState still true from an earlier connection resolves "ok" at once.
			while (flag && !GarsadexVpnControl.vpnState) {	
				if(i==40)
					flag = false;
				try {
					Thread.sleep(1000);
					i=i+1;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (flag)
				this.callbackContext.success("ok");
			else
				this.callbackContext.error("VPN_INIT_FAIL");
		}

	}

}
