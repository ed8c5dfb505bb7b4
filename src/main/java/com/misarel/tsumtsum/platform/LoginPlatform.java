/*
 * Base for login SDKs, built on BasePlatform. Subclasses implement login, token check and refresh,
 * real-name check and user info, and supply the path of the token file. Tokens are written to that
 * file as JSON text with the platform name added, and readTokens returns them, or null.
 * getOpenIdByToken requests getOpenIdUrl with the token appended and passes the HTTP result to
 * hooks that do nothing unless overridden. userInfo collects string fields added through
 * addUserInfo.
 */
package com.misarel.tsumtsum.platform;

import android.util.Log;

import com.misarel.tsumtsum.util.OkHttpUtil;
import com.misarel.tsumtsum.util.OkHttpUtilCallback;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public abstract class LoginPlatform extends BasePlatform {
    //登录需要的关键字
    public static final String OPEN_ID = "openId";
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String IS_SUPPORT_REALNAME_KEY = "isSupportRealname";    //是否有游戏玩家实名认证
    public static final String IS_REALNAME_INTERFACE_ENABLED = "isRealNameInterfaceEnabled";    //是否有平台实名认证
    public static final String IS_REALNAME_KEY = "isRealname";   //实名认证结果的关键字已实名
    public static final String IS_ADULT_KEY = "isAdult";    //实名认证结果的关键字 -  成人
    public static final String AGE_KEY = "age";             //实名认证结果的关键字 - 年龄

    //用户信息关键字
    public static final String NICK_NAME = "nickName";
    public static final String HEAD_URL = "headUrl";
    public static final String USER_NAME ="userName";
    

    protected String access_token;

    public JSONObject userInfo; //用户配置

    String platformName;
    String channelName;

    /**
     * Static, so one listener is shared by every platform instance, and each registration replaces
     * the one before.
     */
    public static ExitAccountListener exitAccountListener;

    public abstract void login();

    public abstract void checkLogin();

    public abstract void refreshToken();

    public abstract void realname();

    public abstract void getUserInfo();

    public static void registerExitAccountListener(ExitAccountListener listener) {
        exitAccountListener = listener;
    }

    /**
     * The default logout has nothing to undo and confirms at once; a null listener is ignored.
     */
    public void logout(LogoutListener listener) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    public LoginPlatform()
    {
        // Starting with an empty token and an empty JSON object means callers never see null
        // before login.
        this.access_token = "";
        this.userInfo = new JSONObject();
    }

    protected abstract String getTokenFilePath();

    protected void saveTokens(JSONObject tokens){
        try {
            // The platform key is written into the caller's own object before it is serialised, so
            // the saved file records which platform wrote it, for example "QQ".
            tokens.put("platform", platformName);
            File tokenFile = new File(getTokenFilePath());
            Log.i("<saveToken>", "platform: " + platformName);
            // Any earlier file is overwritten; a failure is only printed, and nothing is reported
            // to the caller.
            FileUtils.writeStringToFile(tokenFile, tokens.toString(), Charset.defaultCharset());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    protected void deleteTokens(){
        File tokenFile = new File(getTokenFilePath());
        if(tokenFile.exists()){
            FileUtils.deleteQuietly(tokenFile);
        }
    }


    public JSONObject readTokens() {
        File tokenFile = new File(getTokenFilePath());
        // A missing file, a read failure, or content that is not a JSON object all lead to null.
        if(tokenFile.exists()){
            try{
                String content = FileUtils.readFileToString(tokenFile, Charset.defaultCharset());
                Log.i("readToken", "length: " + content.length());
                return new JSONObject(content);
            } catch (Exception e) {
                //ignore
            }
        }
        return null;
    }

    public void addUserInfo(String key, String value){
        try{
            // If a put fails, it is logged and the entry is skipped.
            userInfo.put(key, value);
        }catch (Exception e){
            Log.i("addUserInfoFail==", e.toString());
        }
    }

    protected void getOpenIdOnSuccess(JSONObject response){

    }

    protected void getOpenIdOnFail(int errorCode){

    }

    protected String getOpenIdUrl()
    {
        return "";
    }

    protected void getOpenIdByToken(String access_token){
        // The token is stored before the request so the success and failure hooks can read it.
        this.access_token = access_token;
        Log.i("GetOpenIdHttp", "okHttp start");
        OkHttpUtilCallback callback = new OkHttpUtilCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i("okHttpSend", response.toString());
                getOpenIdOnSuccess(response);
            }

            @Override
            public void onFail(int errorCode) {
                Log.e("GetOpenId", "get openId failed, errcode: " + errorCode);
                getOpenIdOnFail(errorCode);
            }
        };
        // The token is appended to the base URL with no separator, so subclasses return a URL that
        // ends exactly where the token belongs.
        OkHttpUtil.call(getOpenIdUrl() + access_token, callback);
    }
}
