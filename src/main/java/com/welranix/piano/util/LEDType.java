/*
 * Names six light on/off modes, each with a numeric code from 0 to 5.
 */
package com.welranix.piano.util;

public enum LEDType {
    TYPE_ALL_CLOSE(0), // 关闭所有的灯
    TYPE_ALL_OPEN(1), // 打开所有灯
    TYPE_ALL_BLACK_CLOSE(2), // 关闭黑键灯
    TYPE_ALL_BLACK_OPEN(3), // 打开所有的黑键灯
    TYPE_ALL_WHITE_CLOSE(4), // 关闭所有的白键灯
    TYPE_ALL_WHITE_OPEN(5);// 打开所有的白键灯

    private int mValue = 0;

    private LEDType(int value) {
        this.mValue = value;
    }

    /**
     * toString gives the code, not the name, so TYPE_ALL_WHITE_OPEN concatenates as "5".
     */
    @Override
    public String toString() {
        return String.valueOf(mValue);
    }

    public int getValue() {
        return mValue;
    }
}
