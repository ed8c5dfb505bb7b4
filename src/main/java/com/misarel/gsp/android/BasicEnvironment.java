/*
 * Holds the SDK's single process-wide environment. create builds one instance, stores it in the
 * static field and runs init, which wires up the Application, metadata objects, lifecycle listener
 * and dc agent in a fixed order. Other code reaches the environment through getInstance, which
 * throws until create has run. The change methods pass game user, zone, server and level updates
 * to the GspMetaHive built during init. A second create call throws instead of replacing the
 * instance, so setup happens once per process.
 */
package com.misarel.gsp.android;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.exception.GspException;

/**
 * @Description: Gsp SDK基础环境
 */
public class BasicEnvironment {

    // 日志标签
    protected static final String TAG = "Environment";

    // 单例
    protected static BasicEnvironment instance;

    // 必须存在，需要传入
    private Application application;
    /**
     * Built in init with this environment passed in; null until init runs.
     */
    private GspMetaInfo metaInfo;
    /**
     * Holds the game player context; every change method below writes through it.
     */
    private GspMetaHive metaHive;
    // 应用生命周期监听
    private ApplicationLifeCycle applicationLifeCycle;
    // dcAgent
    private GspDcAgent dcAgent;

    /**
     * Gsp SDK基础环境初始化
     *
     * @param application 全局Application
     * @param dcServerNode dc日志上报地址
     * @param dcToken dc日志上报token
     * @param dcAppId dc日志上报appId
     * @param dcGameId dc日志上报游戏id
     * @return BasicEnvironment实例
     * @throws GspException 重复初始化时抛出
     */
    public static BasicEnvironment create(Application application, DcServerNode dcServerNode, String dcToken,
                                          String dcAppId, String dcGameId) throws GspException {

        // The short form passes an empty gspAppId and null last-server values, so GspMetaHive
        // starts with no zone, server id or server name.
        return create(application, "", dcServerNode, dcToken, dcAppId, dcGameId, null, null, null);
    }

    /**
     * Full creation path; the last three arguments seed the metaHive's zone, server id and server
     * name from the previous session.
     */
    public static BasicEnvironment create(
            Application application,
            String gspAppId,
            DcServerNode dcServerNode,
            String dcToken,
            String dcAppId,
            String dcGameId,
            String lastServerZoneId,
            String lastServerId,
            String lastServerName)
            throws GspException {

        // Creation happens once; later calls fail instead of replacing the environment other
        // objects already hold.
        if (instance != null) {
            throw new GspException("Environment has been initialize twice");
        }
        // Assigned before init, so getInstance already returns this object while init is still
        // building its components.
        instance = new BasicEnvironment();
        // 初始化
        instance.init(application, gspAppId, dcServerNode, dcToken, dcAppId, dcGameId, lastServerZoneId, lastServerId, lastServerName);
        // 返回创建的实例
        return instance;
    }

    /**
     * Unlike create, a missing instance is reported with an unchecked RuntimeException, so callers
     * need no throws clause.
     */
    public static BasicEnvironment getInstance() {
        if (instance == null) {
            throw new RuntimeException("Environment has not been initialize yet");
        }
        return instance;
    }

    public GspMetaHive getMetaHive() {
        return metaHive;
    }

    public GspMetaInfo getMetaInfo() {
        return this.metaInfo;
    }

    public GspDcAgent getDcAgent() {
        return this.dcAgent;
    }

    public ApplicationLifeCycle getApplicationLifeCycle() {
        return applicationLifeCycle;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * 修改游戏用户Id
     *
     * @param gameUserId     游戏用户ID
     * @param gameRoleName   游戏角色名
     * @throws GspException  gameUserId为空时抛出异常
     */
    public void changeGameUserId(String gameUserId, String gameZoneId, String gameServerId, String gameServerName,
                                 String gameRoleId, String gameRoleName) throws GspException {
        // TextUtils.isEmpty covers both null and "". This six-argument form throws the checked
        // GspException, while the two-argument form throws IllegalArgumentException for the same
        // input.
        if (TextUtils.isEmpty(gameUserId)) {
            throw new GspException("the input param gameUserId is null");
        }
        Log.i(TAG, "game userId set to: " + gameUserId);
        // Zone, server and role values are stored as given, including null; only the user id is
        // also written to local storage.
        metaHive.setGameUserId(gameUserId, gameZoneId, gameServerId, gameServerName, gameRoleId, gameRoleName);
    }

    /**
     * 修改游戏用户Id
     *
     * @param gameUserId    游戏用户Id
     * @param gameRoleName  游戏角色名称
     */
    public void changeGameUserId(String gameUserId, String gameRoleName) {
        if (TextUtils.isEmpty(gameUserId)) {
            throw new IllegalArgumentException("the input param gameUserId is null");
        }
        Log.i(TAG, "game userId set to: " + gameUserId);
        metaHive.setGameUserId(gameUserId, gameRoleName);
    }

    /**
     * 修改游戏分区信息
     *
     * @param gameZoneId    游戏分区信息
     */
    public void changeGameZoneId(String gameZoneId){
        // No validation: a null or empty zone id replaces the current one, and it is kept in
        // memory only.
        Log.i(TAG, "game zoneId set to: " + gameZoneId);
        metaHive.setGameZoneId(gameZoneId);
    }
    /**
     * 修改游戏服信息
     *
     * @param serverId  服务器Id
     */
    public void changeGameServerId(String serverId) {
        Log.i(TAG, "game serverId set to: " + serverId);
        metaHive.setGameServerId(serverId);
    }

    /**
     * 修改游戏用户等级
     *
     * @param gameLevel 游戏用户等级
     */
    public void changeUserLevel(String gameLevel) {
        // The level is written to local storage as well as memory, so getGameLevelInStorage can
        // return it after a restart.
        Log.i(TAG, "game level set to: " + gameLevel);
        metaHive.setGameLevel(gameLevel);
    }

    /**
     * Protected, so outside the package and subclasses instances come only from create and its
     * single-instance check.
     */
    protected BasicEnvironment() {

    }

    /**
     * Order matters: application must be set first because the GspMetaHive constructor reads
     * environment.getApplication() for its storage Context.
     */
    protected void init(
            Application application,
            String gspAppId,
            DcServerNode dcServerNode,
            String dcToken,
            String dcAppId,
            String dcGameId,
            String lastServerZoneId,
            String lastServerId,
            String lastServerName) {
        Log.d(TAG, ">>>>> Begin init Gsp Service ");
        // PerformanceCounter marks record when each step of environment creation finishes.
        PerformanceCounter.getInstance().add("GspEnvironment start create");
        // 设置全局变量
        this.application = application;
        // 初始化metaInfo
        this.metaInfo = new GspMetaInfo(this);
        PerformanceCounter.getInstance().add("GspMetaInfo created");
        // The lifecycle listener is created only on API level 14 and above; on older versions
        // getApplicationLifeCycle returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.applicationLifeCycle = new ApplicationLifeCycle(this);
        }
        // 初始化metaHive
        this.metaHive = new GspMetaHive(this, gspAppId);
        // Seeds zone and server from the last-session values given to create; with the short
        // create all three are null.
        this.metaHive.setGameServer(lastServerZoneId, lastServerId, lastServerName);
        // 初始化dcAgent
        this.dcAgent = new GspDcAgent(this, dcServerNode, dcToken, dcAppId, dcGameId);
        PerformanceCounter.getInstance().add("GspDcAgent created");

    }

}
