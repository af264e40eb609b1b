/*
 * Holds the account's user name, email and phone number as plain strings with getters, setters and
 * a toString. Nothing is checked, so each may be null.
 */
package com.brirolor.wirelesstalk.bean;

/**
 * The signed-in account as the server describes it.
 */
public class UserAccountInfo {

    private String userName;
    private String email;
    private String phoneNumber;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        // Prints all three fields in full, each in single quotes, so a null field shows as 'null'.
        return "UserAccountInfo{userName='" + userName + '\''
                + ", email='" + email + '\''
                + ", phoneNumber='" + phoneNumber + '\'' + '}';
    }
}
