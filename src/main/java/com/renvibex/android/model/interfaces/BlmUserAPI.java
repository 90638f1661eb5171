/*
 * Declares account operations: registration, login and logout, user info and privileges, email
 * check, password recovery, version and download info, area code, device token sync and order
 * numbers. Request methods return void, while results such as GetLoginRet, GetRegisternRet and
 * GetUserInfo come from separate getters.
 */
package com.renvibex.android.model.interfaces;

import com.renvibex.android.model.types.SUserAuthorityInfo;
import com.renvibex.android.model.types.SUserInfo;

/**
 * 和用户信息、权限、用户设置、注册、登录、登出、忘记密码等相关接口
 */

public interface BlmUserAPI {
    /* 用户相关的操作 */
    public void Register(String username, String email, String password);
    public void RegisterDefault(String username, String userpwd);
    public void Login(String uid, String pwd);
    /**
     * Both login checks return the Boolean wrapper rather than a primitive boolean.
     */
    public Boolean IsDefaultLogin(String defaultname);
    public Boolean IsLogin();
    public SUserInfo GetUserInfo();
    public SUserAuthorityInfo GetPrivileges();
    public void ReqUserInfo();
    public void ReqPrivileges();
    public void Logout(int type);
    public void ReqCheckEmail(String username, String useremail);
    public int GetCheckUserEmailStatus();
    public int GetRegisternRet();
    public int GetLoginRet();
    /**
     * GetLoginRet is the only result here that also has a setter, so callers can overwrite the
     * stored login code.
     */
    public void SetLoginRet(int nret);
    public void ForgetPwd(String username, String email, String areacode, String phone);
    /**
     * Password recovery reports its result as a String, not as an int code like the other results.
     */
    public String GetForgetPwdnRet();
    public String getLatestVersion();
    public String getDownloadURL();
    public void reqAreaCode(String userid);
    public String getAreaCode();
    public void reqUpdateMsg(int updtype);
    public void reqSendDeviceToken(String token, String version, String src);
    public void reqSynDeviceUserID(String deviceuserid);
    public void reqSendTokenUser(String token, String src);
    public void reqGenOrderNo(int nType);
    public String getGenOrderNo();
}
