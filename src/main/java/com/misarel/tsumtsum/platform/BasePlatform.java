/*
 * Common base for SDK platforms. initPlatform stores the host activity and bridge callback, then
 * calls the subclass's init, so init and later calls can rely on both. App ids come from
 * application meta-data under PlatformConst keys, and the lifecycle hooks do nothing unless
 * overridden.
 */
package com.misarel.tsumtsum.platform;

import android.app.Activity;
import android.content.Intent;

import com.misarel.tsumtsum.util.CommonUtil;

public abstract class BasePlatform {
    protected Activity activity;
    protected PlatformBridgeCallback platformBridgeCallback;

    public abstract void init(Activity act, PlatformBridgeCallback platformBridgeCallback);

    /**
     * Reads through the stored activity, so it only gives useful values after initPlatform has set
     * it.
     */
    protected String getPlatformValue(String key){
        return CommonUtil.getApplicationMetaData(activity, key);
    }

    protected String getQQAppId(){
        return getPlatformValue(PlatformConst.QQ_AppId_Key);
    }

    protected String getWXAppId(){
        return getPlatformValue(PlatformConst.WX_AppId_Key);
    }

    protected String getWXPartnerId(){
        return getPlatformValue(PlatformConst.WX_PartnerId_Key);
    }

    public void initPlatform(Activity activity, PlatformBridgeCallback platformBridgeCallback) {
        // Both fields are assigned before init runs because subclasses read them during init.
        this.activity = activity;
        this.platformBridgeCallback = platformBridgeCallback;
        init(activity, platformBridgeCallback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    public void onActivityResume(){

    }

    public void onActivityPause(){

    }

    public void onDestroy(){

    }
    
    public void onRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {
    	
    }
}
