/*
 * Compresses one image with the Luban library into targetDir, keeping the source's file name, and
 * reports the outcome through the caller's listener.
 */
package com.oblenix.base.utils;

import com.oblenix.base.BaseApplication;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class ZipImageUtil {
    /**
     * ignoreBy(1) sets Luban's skip threshold to 1 KB, so almost every image is compressed rather
     * than passed through.
     */
    public static void zipPic(String localPath,String targetDir,OnCompressListener listener){
        //  压缩
        Luban.with(BaseApplication.getMainApp())
                .load(new File(localPath))
                .setRenameListener(filePath -> {
                    // 只需文件名
                    return new File(localPath).getName();
                })//重命名
                .ignoreBy(1)
                .setTargetDir(targetDir)
                .setCompressListener(listener)
                .launch();
    }
}
