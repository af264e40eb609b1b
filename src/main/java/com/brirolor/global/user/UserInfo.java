package com.brirolor.global.user;

/**
 * The signed-in user: the login answer gives access_token; account and password are added by the
 * app so it can sign in again at start.
 */
public class UserInfo {

    private String account;
    private String password;
    private String access_token;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    // Password and token are secrets: they stay out of logs.
    @Override
    public String toString() {
        return "UserInfo{account='" + account + "', hasToken=" + (access_token != null) + '}';
    }
}
