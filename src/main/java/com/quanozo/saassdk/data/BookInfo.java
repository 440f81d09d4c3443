/*
 * Plain holder of what startReader needs: the book code and its sign, a device serial, a play mode
 * and a start page, and the host's reader callbacks and signer. Setters check nothing; unset
 * strings and interfaces stay null, and the two numbers stay 0.
 */
package com.quanozo.saassdk.data;

import com.quanozo.saassdk.IEllaReaderUse;
import com.quanozo.saassdk.IEllaSign;

/**
 * The book a host opens with EllaReaderApi.startReader.
 */
public class BookInfo {

    private String bookCode;
    private String sign;
    private String deviceSn;
    private int bookPlayMode;
    /**
     * Neither the play mode nor the start page is checked against any range here.
     */
    private int startPage;
    /**
     * ExampleLauncher sets one Host as both this and the signer below.
     */
    private IEllaReaderUse ellaReaderUse;
    private IEllaSign ellaSign;

    public String getBookCode() {
        return bookCode;
    }

    public void setBookCode(String bookCode) {
        this.bookCode = bookCode;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    /**
     * 阅读模式，见IEllaReaderUse.ELLA_READ_MODE_*
     */
    public int getBookPlayMode() {
        return bookPlayMode;
    }

    public void setBookPlayMode(int bookPlayMode) {
        this.bookPlayMode = bookPlayMode;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setStartPage(int startPage) {
        this.startPage = startPage;
    }

    public IEllaReaderUse getEllaReaderUse() {
        return ellaReaderUse;
    }

    public void setEllaReaderUse(IEllaReaderUse ellaReaderUse) {
        this.ellaReaderUse = ellaReaderUse;
    }

    public IEllaSign getEllaSign() {
        return ellaSign;
    }

    public void setEllaSign(IEllaSign ellaSign) {
        this.ellaSign = ellaSign;
    }
}
