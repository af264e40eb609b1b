/*
 * Carries one server option, the visitor lifetime in hours, as an int with a getter, a setter and
 * a toString.
 */
package com.brirolor.wirelesstalk.bean;

/**
 * Server options for visitor QR codes.
 */
public class QrCodeSetting {

    /**
     * An int, so it reads 0 until it is set.
     */
    private int visitorLifetimeHours;

    public int getVisitorLifetimeHours() {
        return visitorLifetimeHours;
    }

    public void setVisitorLifetimeHours(int visitorLifetimeHours) {
        this.visitorLifetimeHours = visitorLifetimeHours;
    }

    @Override
    public String toString() {
        return "QrCodeSetting{visitorLifetimeHours=" + visitorLifetimeHours + '}';
    }
}
