/*
 * Integer status codes sent through PlatformBridgeCallback, grouped by source: 0 for success, 9001
 * to 9006 for share SDK failures, 1000 to 1006 for login SDK failures, 201 to 214 for payment
 * failures, and -99 for an invalid JSON object. No value repeats across the groups, so one code is
 * enough to identify its cause on the receiving side.
 */
package com.misarel.tsumtsum.platform;

public class BridgeCallbackCode {

    //PlatformBridgeCallback
    final static public int SUCCESS = 0;

    //qq sdk
    final static public int SHARE_ERROR_NOT_QQ_INSTALL = 9001;     //没有安装QQ
    final static public int SHARE_ERROR_NOT_SUPPORT_SHARE_TO_QQ = 9002;  //QQ版本不支持分享到QQ
    final static public int SHARE_ERROR_NOT_SUPPORT_PUSH_TO_QZONE = 9003;  //QQ版本不支持分享到空间
    //wx sdk
    final static public int SHARE_ERROR_NOT_WX_INSTALL = 9004;  //没有安装微信
    final static public int SHARE_ERROR_WX_BAN = 9005;          //无法分享到微信，可能是微信被禁了
    //wb sdk
    final static public int SHARE_ERROR_NOT_WB_INSTALL = 9006;  //没有安装微博

    //login sdk
    final static public int LOGIN_SDK_COMMON_ERROR = 1000;  //登录账户有异常
    final static public int REAL_NAME_FAIL_STOP_GAME = 1002;  //实名认证信息没有填写成功，游戏需要停在实名认证界面
    final static public int TIME_OUT = 1003;  //认证超时
    final static public int WECHAT_NOT_INSTALL = 1004;  //微信未安装
    final static public int QQ_NOT_INSTALL = 1005;      //QQ未安装
    /**
     * 1001 is listed out of numeric order; the login group still runs from 1000 to 1006 with no
     * gaps.
     */
    final static public int NOT_INSTALL_OR_UPGRADE_HMS_SERVICE = 1001;  //判断HMS或者HMS需要升级
    final static public int SDK_NO_PERMISSION = 1006;   //SDK没有权限，缺少存储读写权限

    //pay sdk
    final static public int PAY_ERROR_FAIL_COMMON = 201;   //通用支付错误
    final static public int PAY_ERROR_SIGN = 202;          //签名错误
    final static public int PAY_ERROR_ORDER_STATUS = 203;  //订单状态错误
    final static public int PAY_ERROR_NETWORK = 204;       //网络问题, 无法请求后台接口/支付接口
    final static public int PAY_ERROR_PARAMS = 205;        //参数错误
    final static public int PAY_ERROR_NATIVE_CODE = 206;   //NativeCode错误
    final static public int PAY_ERROR_REALNAME = 207;      //实名认证/防沉迷验证错误
    final static public int PAY_ERROR_ACCOUNT = 208;       //账号错误
    final static public int PAY_ERROR_ACCESS_TOKEN_EXPIRED = 209;     //access_token过期
    final static public int PAY_ERROR_PLATFORM_LOGIN_EXPIRED = 210;   //渠道账号已经登出，需要重新登出
    final static public int PAY_ERROR_IS_PAYING = 211;     //正在支付, 不能再次支付
    final static public int PAY_ERROR_UID_INCONSISTENT = 212;     //平台返回的UID和下单时传入的UID不一致
    final static public int PAY_ERROR_DELIVERY = 213;       //后台发货错误
    final static public int PAY_ERROR_AMOUNT_MI = 214;      //小米渠道支付价格错误

    /**
     * -99 falls outside every group range above, so it cannot be confused with an SDK or payment
     * code.
     */
    final static public int ERROR_JSON_OBJECT = -99;        //Json对象非法
}
