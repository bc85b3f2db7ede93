/*
 * Hosts the image utility binder and defines the Bundle vocabulary its requests and results use.
 * onCreate builds the UtilityServiceImpl, registers for background stop and go broadcasts, and
 * starts the component in pending mode when the current sticky broadcast is STOP. onBind hands the
 * component out only for the expected action. The type constants select one of four request kinds,
 * the enums supply the Bundle keys by name, and each generateBundle overload packs one
 * result-values holder into a Bundle tagged with status, update time and type. onDestroy
 * unregisters the receiver before releasing the component.
 */
package com.htc.dcs.service.utility;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.htc.dcs.DCSServiceComponent;

import java.util.ArrayList;

public class UtilityService extends Service {
	/**
	 * Request kind sent under PARAM.type; each kind reads the keys of its TYPE_n_PARAM enum and
	 * answers with the keys of its TYPE_n_RESULT enum.
	 */
	static final public String TYPE_1_LOAD_IMAGE = "1";
	static final public String TYPE_2_GET_IMAGE_FILE_PATH = "2";
	static final public String TYPE_3_SET_SOURCE = "3";
	static final public String TYPE_4_GET_IMAGE_BY_SOURCE_INDEX = "4";
	
	static final public String LOG_TAG = "DCS";
	static final public boolean LOG_FLAG = true;
	static final public String PREFIX = "[UtilityComponent] ";
	private UtilityServiceImpl mUtilityComponent = null;
	
	/**
	 * Keys are taken with name(), so renaming a constant changes the key clients must send or
	 * read.
	 */
	static public enum RESULT{
		status,
		updateTime,
		type,
	}
	
	static public enum PARAM{
		type,
	}
	
	public static enum TYPE_1_RESULT{
		successFilePath,
		images,
		failFilePath,
	}
	
	public static enum TYPE_1_PARAM{
		path,
		recursive,
		maxWidth,
		maxHeight,
	}
	
	public static enum TYPE_2_RESULT{
		filePath,
	}
	
	public static enum TYPE_2_PARAM{
		path,
		recursive,
	}
	
	public static enum TYPE_3_RESULT{
		total,
	}
	
	public static enum TYPE_3_PARAM{
		key,
		path,
		recursive,
		maxWidth,
		maxHeight,
		priorityMode,
	}
	
	public static enum TYPE_4_RESULT{
		image,
	}
	
	public static enum TYPE_4_PARAM{
		key,
		index,
	}
	@Override
	public IBinder onBind(Intent intent) {
		IBinder ibinder = null;
		// Any other action gets a null binder, so that bind yields no interface.
		if(DCSServiceComponent.class.getName().equals(intent.getAction())){
			ibinder = this.mUtilityComponent;
		}
		return ibinder;
	}
	
	@Override
	public void onCreate() {
		if(LOG_FLAG)Log.v(LOG_TAG, PREFIX + "on create");
		super.onCreate();
		// Must exist before the receiver is registered, because the sticky intent returned by the
		// registration is applied to it directly below.
		mUtilityComponent = new UtilityServiceImpl(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP");
		intentFilter.addAction("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO");
		// a sticky STOP broadcast means background work is currently paused
		Intent stickyIntent = registerReceiver(mBackgroundTrafficLightReceiver, intentFilter);
		// A sticky GO, or no sticky intent at all, leaves the component in its default non-pending
		// mode.
		if(stickyIntent != null && stickyIntent.getAction().equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP")){
			mUtilityComponent.setPendingMode(true);
		}
	}
	
	private BroadcastReceiver mBackgroundTrafficLightReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ignores broadcasts that arrive after onDestroy has cleared the component.
			if(mUtilityComponent == null || intent == null){
				return;
			}
			// An intent with a null action would throw on equals; the catch turns that into a
			// warning.
			try{
				String action = intent.getAction();
				if(action.equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_STOP")){
					mUtilityComponent.setPendingMode(true);
				}else if(action.equals("com.htc.content.Intent.ACTION_BACKGROUND_OP_GO")){
					mUtilityComponent.setPendingMode(false);
				}else{
					Log.w(LOG_TAG, PREFIX + "receive unknow intent: " + action);
				}
			}catch(Exception e){
				Log.w(LOG_TAG, PREFIX + "catch: " + e.getMessage());
			}
		}
	};
	
	@Override
	public void onDestroy(){
		if(LOG_FLAG)Log.v(LOG_TAG, PREFIX + "on destroy");
		// Unregistered first so no broadcast can toggle a component that is being torn down.
		unregisterReceiver(mBackgroundTrafficLightReceiver);
		if(null != mUtilityComponent){
			mUtilityComponent.onComponentDestroy();
			mUtilityComponent = null;
		}
		super.onDestroy();
	}
	
	/**
	 * The success list and the images list run in parallel: successFilePath[i] is the path of
	 * images[i]. failFilePath holds the paths that did not load.
	 */
	public static class Type_1_ResultValues{
		public ArrayList<String> successFilePath = new ArrayList<String>();
		public ArrayList<Parcelable> images = new ArrayList<Parcelable>();
		public ArrayList<String> failFilePath = new ArrayList<String>();
	}
	
	public static class Type_2_ResultValues{
		public ArrayList<String> filePath = new ArrayList<String>(); 
	}
	
	public static class Type_3_ResultValues{
		public int total = 0;
	}
	
	public static class Type_4_ResultValues{
		public Parcelable image = null;
	}
	
	/**
	 * Used for rejected requests; a null type is stored under the type key as null.
	 */
	public static Bundle generateEmptyBundle(int status, long updateTime, String type){
		Bundle ret = new Bundle();
		ret.putInt(UtilityService.RESULT.status.name(), status);
		ret.putLong(UtilityService.RESULT.updateTime.name(), updateTime);
		ret.putString(UtilityService.RESULT.type.name(), type);
		return ret;
	}
	
	/**
	 * With a null extra the bundle carries only status, update time and type; otherwise the lists
	 * are copied into arrays.
	 */
	public static Bundle generateBundle(int status, long updateTime, UtilityService.Type_1_ResultValues extra){
		Bundle ret = new Bundle();
		ret.putInt(UtilityService.RESULT.status.name(), status);
		ret.putLong(UtilityService.RESULT.updateTime.name(), updateTime);
		ret.putString(UtilityService.RESULT.type.name(), UtilityService.TYPE_1_LOAD_IMAGE);
		if(extra != null){
			ret.putStringArray(UtilityService.TYPE_1_RESULT.successFilePath.name(), extra.successFilePath.toArray(new String[0]));
			ret.putStringArray(UtilityService.TYPE_1_RESULT.failFilePath.name(), extra.failFilePath.toArray(new String[0]));
			ret.putParcelableArray(UtilityService.TYPE_1_RESULT.images.name(), extra.images.toArray(new Parcelable[0]));
		}
		return ret;
	}
	
	public static Bundle generateBundle(int status, long updateTime, UtilityService.Type_2_ResultValues extra){
		Bundle ret = new Bundle();
		ret.putInt(UtilityService.RESULT.status.name(), status);
		ret.putLong(UtilityService.RESULT.updateTime.name(), updateTime);
		ret.putString(UtilityService.RESULT.type.name(), UtilityService.TYPE_2_GET_IMAGE_FILE_PATH);
		if(extra != null){
			ret.putStringArray(UtilityService.TYPE_2_RESULT.filePath.name(), extra.filePath.toArray(new String[0]));
		}
		return ret;
	}
	
	public static Bundle generateBundle(int status, long updateTime, UtilityService.Type_3_ResultValues extra){
		Bundle ret = new Bundle();
		ret.putInt(UtilityService.RESULT.status.name(), status);
		ret.putLong(UtilityService.RESULT.updateTime.name(), updateTime);
		ret.putString(UtilityService.RESULT.type.name(), UtilityService.TYPE_3_SET_SOURCE);
		if(extra != null){
			ret.putInt(UtilityService.TYPE_3_RESULT.total.name(), extra.total);
		}
		return ret;
	}
	
	/**
	 * With a null image the image key is still present, holding null.
	 */
	public static Bundle generateBundle(int status, long updateTime, UtilityService.Type_4_ResultValues extra){
		Bundle ret = new Bundle();
		ret.putInt(UtilityService.RESULT.status.name(), status);
		ret.putLong(UtilityService.RESULT.updateTime.name(), updateTime);
		ret.putString(UtilityService.RESULT.type.name(), UtilityService.TYPE_4_GET_IMAGE_BY_SOURCE_INDEX);
		if(extra != null){
			ret.putParcelable(UtilityService.TYPE_4_RESULT.image.name(), extra.image);
		}
		return ret;
	}
}
