/*
 * Finds a USB card reader by vendor and product ID and gets permission to use it, with the user's
 * answer reported through a callback. getUsbWelDevice scans the UsbManager device list using
 * isUsbWelDevice. requestPermission returns true if permission is already held. Otherwise it
 * registers mReceiver, stores the callback, asks the system and returns false. mReceiver later
 * passes the device and grant flag to the stored callback and then unregisters itself.
 */
package com.melnorix;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 本工具用于访问USB, WelID 读卡器
 */
public class UsbWelIDUtil {
	private static final String TAG = "UsbWelID";
	/**
	 * The PendingIntent and the receiver's IntentFilter both use this action, so the grant result
	 * is delivered to mReceiver.
	 */
	private static String ACTION_USB_PERMISSION = "com.android.USB_PERMISSION.UsbWelID";
	
	private final UsbManager mUsbManager;
	private final Context mContext;
	
	public UsbWelIDUtil(Context context) {
		mContext = context;
		mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}
	
	/**
	 * 请求(获得)USB权限
	 * @param device  USB设备
	 * @return 
	 * 
	 * true  权限已经罗授权直接可以访问
	 * false 没有权限，这里会提示用户授权，请等授权回调
	 */
	public boolean requestPermission(UsbDevice device, OnUsbPermissionCallback permissionCallback) {
		if (!mUsbManager.hasPermission(device)) {			
			IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
			// The receiver is registered before the request is sent, so it is listening when the
			// permission broadcast arrives.
			mContext.registerReceiver(mReceiver, filter);
			
	        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
			// Only one callback field is shared with mReceiver, so a second pending request
			// overwrites the first one's callback.
			onPermissionCallback = permissionCallback;
	        mUsbManager.requestPermission(device, mPermissionIntent);		
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * 根据 vid, pid 获取 WelID 读卡器的设备对象
	 * @return 找不到时返回 null
	 */
	public UsbDevice getUsbWelDevice() {
		Log.d(TAG, "find usb printer...");
		HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
		// Returns the first match found; with several matching readers, which one comes first
		// depends on HashMap iteration order.
		for (Iterator<UsbDevice> iterator = deviceMap.values().iterator(); iterator.hasNext();) {
			UsbDevice device = iterator.next();
			Log.d(TAG, String.format("usb %04X:%04X : device_id=%d, device_name=%s", 
					device.getVendorId(), device.getProductId(), device.getDeviceId(), device.getDeviceName()));
			if (isUsbWelDevice(device)) {
				Log.d(TAG, String.format("usb printer %04X:%04X : device_id=%d, device_name=%s", 
						device.getVendorId(), device.getProductId(), device.getDeviceId(), device.getDeviceName()));
				return device;
			}
		}
		return null;
	}
	
	/**
	 * 根据 vid, pid 判定 WelID 读卡器的设备对象
	 * @param device USB设备
	 * @return 成功 true
	 */   
	public static boolean isUsbWelDevice(UsbDevice device) {
		int vid = device.getVendorId();
		int pid = device.getProductId();
		// Only this exact pair matches; vid 0x0400 with any other pid returns false.
		if (vid == 0x0400 && pid == 0xC35A) return true;
		return false;
	}
	

    private OnUsbPermissionCallback onPermissionCallback = null;
    public interface OnUsbPermissionCallback {
    	void onUsbPermissionEvent(UsbDevice device, boolean hasPermission);
    }

    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	Log.d(TAG, intent.getAction());
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A missing extra defaults to false and is reported as denied.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                	if (onPermissionCallback != null) onPermissionCallback.onUsbPermissionEvent(device, true);
                }
                else {
                	if (onPermissionCallback != null) onPermissionCallback.onUsbPermissionEvent(device, false);
                }
                // Unregisters after a single result, so each registration in requestPermission is
                // removed by one matching broadcast.
                context.unregisterReceiver(this);
            }
        }
    };  
	
}
