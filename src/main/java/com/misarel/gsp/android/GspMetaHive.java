/*
 * Keeps the current game player context (app id, user, role, zone, server and level) in memory for
 * the environment that creates it. User id and level are also written to local storage on each
 * set. Their InStorage getters fall back to the stored value while the in-memory field is still
 * null, as after a restart before the game sets them again. Zone, server and role values live only
 * in memory. The shared instance is reached through BasicEnvironment, so getInstance throws until
 * the environment has been created.
 */
package com.misarel.gsp.android;

import android.app.Application;

/**
 * @Description: Gsp 元数据管理
 */
public class GspMetaHive {
    // Gsp应用ID
    private String gspAppId;

    /**
     * Taken from the environment at construction and used as the Context for every local-storage
     * read and write.
     */
    private Application context = null;
    // 游戏分区信息
    private String gameZoneId;
    // 游戏服务器信息
    private String gameServerId;
    private String gameServerName;
    // 游戏玩家id
    private String gameUserId;
    // 当前角色id
    private String gameRoleId;
    // 当前登录角色名称
    private String gameRoleName;
    // 游戏玩家等级
    private String gameLevel;

    /**
     * environment.getApplication() must already be set; a null context makes later storage calls
     * throw NullPointerException.
     */
    public GspMetaHive(BasicEnvironment environment, String gspAppId) {
        this.context = environment.getApplication();
        this.gspAppId = gspAppId;
    }

    /**
     * 获取实例
     */
    public static GspMetaHive getInstance() {
        return BasicEnvironment.getInstance().getMetaHive();
    }

    /**
     * 获取Gsp应用ID
     */
    public String getGspAppId() {
        return gspAppId;
    }

    /**
     * 设置游戏用户ID 以及角色名称
     * @param gameUserId   游戏用户ID
     * @param gameRoleName 游戏角色名称
     */
    public void setGameUserId(String gameUserId, String gameRoleName) {
        // Memory is updated first. A null gameUserId passed to putString removes the stored key,
        // so getGameUserIdInStorage then returns null.
        this.gameUserId = gameUserId;
        this.gameRoleName = gameRoleName;
        GspLocalStorage.setStringValueByKey(this.context, GspLocalStorage.KEY.metahive_game_userid, gameUserId);
    }

    /**
     * 获取游戏用户ID
     *
     * @return 游戏用户ID
     */
    public String getGameUserId() {
        return gameUserId;
    }

    /**
     * 获取游戏用户ID，内存中没有时从本地存储读取
     *
     * @return 游戏用户ID
     */
    public String getGameUserIdInStorage() {
        // Only a null in-memory value triggers the storage read; an empty string set in memory is
        // returned as-is.
        if (this.gameUserId != null) {
            return this.gameUserId;
        }
        // Default null, so a key never stored returns null rather than "".
        return GspLocalStorage.getStringValueByKey(this.context, GspLocalStorage.KEY.metahive_game_userid, null);
    }

    /**
     * 设置游戏内区分信息
     *
     * @param gameUserId     游戏用户ID
     * @param gameZoneId     游戏分区信息
     * @param gameServerId   服务器ID
     * @param gameServerName 服务器名称
     * @param gameRoleId     角色ID
     * @param gameRoleName   角色名字
     */
    public void setGameUserId(String gameUserId,
                              String gameZoneId, String gameServerId, String gameServerName,
                              String gameRoleId, String gameRoleName) {
        // Delegates so the user id is persisted too; gameRoleName is assigned again below with the
        // same value.
        setGameUserId(gameUserId, gameRoleName);

        this.gameZoneId = gameZoneId;
        this.gameServerId = gameServerId;
        this.gameServerName = gameServerName;
        this.gameRoleId = gameRoleId;
        this.gameRoleName = gameRoleName;
    }
    /**
     * 设置区服信息
     * @param gameZoneId 游戏分区信息
     * @param gameServerId 服务器ID
     * @param gameServerName 服务器名称
     */
    public void setGameServer(String gameZoneId, String gameServerId, String gameServerName){
        // Called by init with last-session values; nulls overwrite any values already held.
        this.gameServerName = gameServerName;
        this.gameServerId = gameServerId;
        this.gameZoneId= gameZoneId;
    }

    public String getGameZoneId() {return gameZoneId;}

    /**
     * 获取服务器ID
     */
    public String getGameServerId() {return gameServerId;}
    /**
     * 获取服务器名称
     */
    public String getGameServerName() {return gameServerName;}
    /**
     * 获取游戏角色ID
     */
    public String getGameRoleId() {return gameRoleId;}
    /**
     * 获取当前登录角色名
     */
    public String getGameRoleName() {return gameRoleName;}

    /**
     * 设置游戏等级
     *
     * @param gameLevel 游戏等级
     */
    public void setGameLevel(String gameLevel) {
        // Persisted first, then held in memory; both get the same value, including null.
        GspLocalStorage.setStringValueByKey(this.context, GspLocalStorage.KEY.metahive_game_level, gameLevel);
        this.gameLevel = gameLevel;
    }

    /**
     * 获取游戏等级
     *
     * @return 游戏等级
     */
    public String getGameLevel() {
        return gameLevel;
    }

    /**
     * 获取游戏等级，内存中没有时从本地存储读取
     *
     * @return 游戏等级
     */
    public String getGameLevelInStorage() {
        // Same fallback as getGameUserIdInStorage. For example, after a restart gameLevel is null,
        // so the level saved by the last setGameLevel is read from storage.
        if (this.gameLevel != null) {
            return this.gameLevel;
        }
        return GspLocalStorage.getStringValueByKey(this.context, GspLocalStorage.KEY.metahive_game_level, null);
    }

    /**
     * 设置游戏的分区标识
     *
     * @param gameZoneId 游戏的分区标识
     */
    public void setGameZoneId(String gameZoneId) {
        // Memory only, so the value is lost after a restart, unlike the user id and level.
        this.gameZoneId = gameZoneId;
    }

    /**
     * 设置游戏服务器的标识
     *
     * @param gameServerId 游戏服务器的标识
     */
    public void setGameServerId(String gameServerId) {
        // Memory only; replaces the server id without touching the server name.
        this.gameServerId = gameServerId;
    }
}
