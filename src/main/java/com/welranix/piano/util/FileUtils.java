/*
 * Reads text line by line, from a file path or from an open stream, into a map from each line's
 * zero-based index to its space-separated fields; both overloads run the same loop and return null
 * on any read error after printing the stack trace.
 */
package com.welranix.piano.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class FileUtils {
    /**
     * 按行读取文件的内容，每行按空格分割
     * 
     * @param filePath 文件路径
     * @return 行号到该行分割结果的映射，文件不存在或读取失败时为null
     */
    public static HashMap<Integer, String[]> getFileContent(String filePath) {
        HashMap<Integer, String[]> maps = new HashMap<Integer, String[]>();
        File txt = new File(filePath);
        if (!txt.exists()) {
            // Null when the path does not exist, as when reading fails; an empty existing file gives
            // an empty map.
            return null;
        }
        BufferedReader reader = null;
        try {
            // count gives each line its zero-based index, so a three-line file yields keys 0, 1
            // and 2.
            int count = 0;
            // InputStreamReader without a charset decodes with the platform default.
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(txt)));
            String temp = null;

            while ((temp = reader.readLine()) != null) {
                // Splitting on a single space keeps empty fields between repeated spaces but drops
                // trailing ones: "12  34 " gives ["12", "", "34"], and an empty line gives [""].
                String[] tr = temp.split(" ");
                maps.put(count, tr);
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure partway through discards the lines already read instead of returning them.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception o) {
                }
            }
        }
        return maps;
    }
    
    /**
     * The reader is closed in finally, which also closes the caller's stream. Null when reading
     * the stream fails.
     */
    public static HashMap<Integer, String[]> getFileContent(InputStream in) {
        HashMap<Integer, String[]> maps = new HashMap<Integer, String[]>();
        BufferedReader reader = null;
        try {
            int count = 0;
            reader = new BufferedReader(new InputStreamReader(in));
            String temp = null;

            while ((temp = reader.readLine()) != null) {
                String[] tr = temp.split(" ");
                maps.put(count, tr);
                count++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception o) {
                }
            }
        }
        return maps;
    }
}
