/*
 * Wraps one page's dataArray of QrCode items. The list has no setter and stays null if the parsed
 * answer lacks it.
 */
package com.brirolor.global.bean;

import com.brirolor.wirelesstalk.bean.QrCode;

import java.util.List;

/**
 * One page of visitor QR codes.
 */
public class QrCodePage {

    private List<QrCode> dataArray;

    public List<QrCode> getDataArray() {
        return dataArray;
    }

    @Override
    public String toString() {
        return "QrCodePage{dataArray=" + dataArray + '}';
    }
}
