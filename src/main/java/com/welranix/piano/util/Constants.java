/*
 * Holds the piano SDK's shared constants: a broadcast action and its extra key, device names and
 * type, a firmware file name, the address length, the reconnect count, the write interval, and a
 * table that turns raw speed values into UI speeds.
 */
package com.welranix.piano.util;

import java.util.LinkedHashMap;

/**
 * 常量
 *
 */
public class Constants {
    /** broadcast */
    public static final String ACTION_PIANO_DISCONNECT = "com.welranix.piano.ACTION_PIANO_DISCONNECT";
    /** 广播发送的控制类型 */
    public static final String PIANO_CONNECT_BROADCAST_SENDER = "PIANO_CONNECT_BROADCAST_SENDER";

    /** 钢琴连接设备 */
    public static final String RECONNECT_MACC = "78:A5:04:8E:3A:37";
    /** 钢琴LED个数 */
    public static final int PINAO_NUM = 12;

    /** 钢琴设备名称 */
    public static final String DEVICE_NAME = "LeXueQin";
    /** midi 播放器设备名称（midi） */
    public static final String DEVICE_MIDI = "midi player";
    /** 钢琴蓝牙模块类型 */
    public static final int DEVICE_TYPE = 3;
    /** 升级固件名称 */
    public static final String UPGRADE_NAME = "SPPLEDemoLite_HW16_FW17_20151109.txt";
    /** mac地址的长度 */
    public static final int ADDRESS_LENGTH = 17;
    /** 重连次数 */
    public static final int RECONNECT_COUNT = 2;
    
    /** 写线程把缓冲数据发给钢琴的间隔（毫秒） */
    public static final int INTERVEL_TIME = 20;

    /**
     * key表示底层下发速度值（直接从底层得到的）<br>
     * value表示上层通讯的速度值（最后显示到UI上的速度值）
     */
    public static final LinkedHashMap<Integer, Integer> rateMapping = new LinkedHashMap<Integer, Integer>();
    static {
        // The static block fills the map in ascending key order, and a LinkedHashMap keeps that
        // order when iterating; keys rise unevenly from 169 to 255 while values rise by 5 from 0
        // to 100, so for example raw 186 maps to 55.
        rateMapping.put(169, 0);
        rateMapping.put(174, 5);
        rateMapping.put(176, 10);
        rateMapping.put(177, 15);
        rateMapping.put(178, 20);
        rateMapping.put(179, 25);
        rateMapping.put(180, 30);
        rateMapping.put(181, 35);
        rateMapping.put(182, 40);
        rateMapping.put(183, 45);
        rateMapping.put(184, 50);
        rateMapping.put(186, 55);
        rateMapping.put(188, 60);
        rateMapping.put(190, 65);
        rateMapping.put(193, 70);
        rateMapping.put(195, 75);
        rateMapping.put(198, 80);
        rateMapping.put(201, 85);
        rateMapping.put(204, 90);
        rateMapping.put(209, 95);
        // Only the listed raw values have entries; get on any other raw value, such as 200,
        // returns null rather than the nearest speed.
        rateMapping.put(255, 100);
    }
    
}
