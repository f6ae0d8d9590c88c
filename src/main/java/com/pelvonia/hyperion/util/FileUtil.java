/*
 * Reads and writes whole files as bytes or text, and deletes directory trees from the bottom up.
 * Each stream is closed in a finally block, so a failed read or write still releases the file
 * before the IOException reaches the caller.
 */
package com.pelvonia.hyperion.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtil
{

    /*
     * 文件の内容を格納したArrayを返す
     */
    public static byte[] readContents(File file) throws IOException
    {
        // The buffer is sized from the file length cast to int and filled by a single read call.
        // If that call returns fewer bytes than the length, the method returns null instead of
        // partial data; an empty file gives an empty array.
        byte[] data = new byte[(int) file.length()];
        // 読み込みスタート
        BufferedInputStream bis =
            new BufferedInputStream(new FileInputStream(file));
        int len;
        try {
            len = bis.read(data);
        } finally {
            bis.close();
        }
        if(len != data.length){ return null; }
        return data;
    }

    /*
     * テキストをファイルに書き込む
     */
    public static void writeContents(String text, File file, String charset)
            throws IOException
    {

        // The charset names the output encoding; an unknown name surfaces as an IOException.
        Writer writer =
            new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                file), charset));
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /*
     * バイナリーデータをファイルに書き込む
     */
    public static void writeContents(byte[] data, File file) throws IOException
    {

        BufferedOutputStream bos =
            new BufferedOutputStream(new FileOutputStream(file));
        try {
            bos.write(data);
        } finally {
            bos.close();
        }
    }

    /**
     * Returns true when the directory is missing, or when it was deleted along with all its
     * contents. Failed entries do not stop the loop, but the directory itself is deleted only if
     * every entry was removed.
     */
    public static boolean removeFolderTree(File directory)
    {
        if (!directory.exists()) { return true; }

        File[] subfiles = directory.listFiles();
        boolean result = true;
        if(subfiles != null){
            // keep removing the remaining entries even after a failure
            for (File subfile : subfiles) {
                boolean removed;
                if (subfile.isDirectory()) {
                    removed = removeFolderTree(subfile);
                } else {
                    removed = subfile.delete();
                }
                if (!removed) {
                    result = false;
                }
            }
        }
        if (!result) return false;
        return directory.delete();
    }

}
