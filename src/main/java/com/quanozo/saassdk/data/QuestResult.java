/*
 * Plain holder of five unchecked fields. HostActivity's Host.onClassModeResult prints them
 * comma-separated in field order: page, question, result, time-outs, wrong answers.
 */
package com.quanozo.saassdk.data;

/**
 * One question's result in class mode.
 */
public class QuestResult {

    private int pageId;
    private int questionId;
    /**
     * The only text field; it is null unless set, and is then printed as "null".
     */
    private String result;
    /**
     * Both counts start at 0 and accept any int, negative values included.
     */
    private int timeOutNumber;
    private int wrongNumber;

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getTimeOutNumber() {
        return timeOutNumber;
    }

    public void setTimeOutNumber(int timeOutNumber) {
        this.timeOutNumber = timeOutNumber;
    }

    public int getWrongNumber() {
        return wrongNumber;
    }

    public void setWrongNumber(int wrongNumber) {
        this.wrongNumber = wrongNumber;
    }
}
