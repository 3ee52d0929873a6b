/*
 * Builds the on-device folder tree for face, captured and compressed images and device data under
 * one folder on external storage, derives image file names and relative upload paths, and persists
 * the device id. Every folder getter reaches getRootPath, tries to create its folder if it is
 * missing, and returns the path for callers to write into. The relative strings from
 * getOkOSSPhotoFolderStr and getFailPhotoFolderNoRootString can be given to the local folder
 * getters, and getOSSPath maps a full local path back to its root-relative part.
 */
package com.oblenix.base.utils;

import android.os.Environment;
import android.util.Log;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.db.User;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ZMGFileUtil {
    /**
     * Folder names under the root; face_down, face_fail and face_ok sit one level deeper, inside
     * face_sys. The fields are not final, so reassigning one changes every path built afterwards.
     */
    public static String FOLDER_DEVICE = "device";                     // 保存设备信息文件夹
    public static String FOLDER_FACE_SYS = "face_sys";                // 保存人脸算法库文件夹
    public static String FOLDER_FACE_DOWN = "face_down";               // 下载的服务器图片
    public static String FOLDER_FACE_SYS_FAIL = "face_fail";          // 不能添加到算法管理库中的图片
    public static String FOLDER_FACE_SYS_OK = "face_ok";              // 能添加到算法库中的图片
    public static String FOLDER_TACK_PIC = "takePic";              // 保存拍摄的图片
    public static String FOLDER_ZIP_PIC = "zipPic";              // 保存压缩的图片

    public static String FILE_DEVICE_ID = "anke_id.txt";                // 保存设备id的名称

    /**
     * 服务器下载图片
     *
     * @return
     */
    public static String getFaceSysDown() {
        String path = getFaceSys() + File.separator + FOLDER_FACE_DOWN;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    public static File getSysUserDownFile(User u) {
        String faceUrl = u.getFaceUrl();
        int slashIndex = faceUrl.lastIndexOf("/");
        int dotIndex = faceUrl.lastIndexOf(".");
        // Takes the text between the last '/' and the last '.', so a URL ending in /img/abc.png
        // gives abc; with no dot after the last slash, substring throws
        // StringIndexOutOfBoundsException.
        String faceName = faceUrl.substring(slashIndex + 1, dotIndex);
        // Type 1 users are named by userId and all others by parentId: type 1, userId 7 and that
        // URL give <face_down>/sys_7_abc.jpg, always .jpg whatever the URL's own extension.
        String fileName = getFaceSysDown()
                + File.separator
                + "sys_"
                + (u.getType() == 1 ? u.getUserId() : u.getParentId())
                + "_"
                + faceName
                + ".jpg";
        return new File(fileName);
    }

    public static List<String> getFaceSysDownDirAllFileNameList() {
        List<String> nameList = new ArrayList<>();
        // Returns bare names, not paths, in listFiles order, which is not guaranteed.
        File[] files = new File(getFaceSysDown()).listFiles();
        for (File f : files) {
            nameList.add(f.getName());
        }
        return nameList;
    }

    /**
     * 人脸添加到算法库中不合格的图下的保存路径
     *
     * @return
     */
    public static String getFaceSysFail() {
        String path = getFaceSys() + File.separator + FOLDER_FACE_SYS_FAIL;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * 人脸添加到算法库图下的保存路径
     *
     * @return
     */
    public static String getFaceSysOk() {
        String path = getFaceSys() + File.separator + FOLDER_FACE_SYS_OK;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * 人脸算法库根目录
     *
     * @return
     */
    public static String getFaceSys() {
        String path = getRootPath() + File.separator + FOLDER_FACE_SYS;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * 拍摄图片根目录
     *
     * @return
     */
    public static String getTackPicRoot() {
        String path = getRootPath() + File.separator + FOLDER_TACK_PIC;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * 压缩图片根目录
     *
     * @return
     */
    public static String getZipPicRoot() {
        String path = getRootPath() + File.separator + FOLDER_ZIP_PIC;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * 设备信息保存路径
     *
     * @return
     */
    public static String getDeviceFolder() {
        String path = getRootPath() + File.separator + FOLDER_DEVICE;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * 识别率压测文件保存路径
     *
     * @return
     */
    public static String getFaceTestFolder() {
        String path = getRootPath() + File.separator + "face_test";
        if (!new File(path).exists()) {
            // A single-level mkdir suffices here because getRootPath has just tried to create the
            // parent.
            new File(path).mkdir();
        }
        return path;
    }

    /**
     * 保存设备id到文件中
     *
     * @param device_id
     */
    public static void setDeviceId(String device_id) {
        String path = getDeviceFolder() + File.separator + FILE_DEVICE_ID;

        try {
            // Deleting and recreating the file, plus opening the writer with append false, leaves
            // it holding only the new id, with no trailing newline.
            if (new File(path).exists()) {
                FileUtils.delete(path);
            }
            // 文件不存在，则创建
            new File(path).createNewFile();

            // 构造bufferWriter
            try (BufferedWriter bufferWriter = new BufferedWriter(new FileWriter(new File(path), false))) {
                bufferWriter.write(device_id);
                bufferWriter.flush();
            }

        } catch (IOException e) {
            // An IOException is only printed; the caller gets no result, and a later getDeviceId
            // may then return null.
            e.printStackTrace();
        }
    }

    /**
     * 获取保存的设备id
     *
     * @return
     */
    public static String getDeviceId() {
        String path = getDeviceFolder() + File.separator + FILE_DEVICE_ID;

        if (!new File(path).exists()) {
            return null;
        }

        try {
            //打开文件
            BufferedReader bufferReader = new BufferedReader(new FileReader(new File(path)));
            String t;
            StringBuffer stringBuffer = new StringBuffer();
            // Lines are joined with no separator and then trimmed, so an id written by setDeviceId
            // comes back unchanged unless it had outer whitespace.
            while ((t = bufferReader.readLine()) != null) {
                stringBuffer.append(t);
            }
            bufferReader.close();
            return stringBuffer.toString().trim();
        } catch (Exception e) {
            // Any read failure gives null, the same as a missing file, so callers cannot tell the
            // two apart.
            return null;
        }
    }

    /**
     * 获取存储卡跟目录
     *
     * @return
     */
    public static String getRootPath() {
        String root = "ANKE_CAR";
        // Each call logs the folder, path and existence, and since every folder getter calls this,
        // each of them logs too.
        ZmgLogUtil.d(CommenConstants.TAG_DEVICE_ID, "root = " + root);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + root;
        ZmgLogUtil.d(CommenConstants.TAG_DEVICE_ID, "path = " + path);
        ZmgLogUtil.d(CommenConstants.TAG_DEVICE_ID, "exists = " + new File(path).exists());
        if (!new File(path).exists()) {
            // mkdir makes only this last level, so it needs the external storage directory to
            // exist already; its result is only logged.
            ZmgLogUtil.d(CommenConstants.TAG_DEVICE_ID, "mkdir = " + new File(path).mkdir());
        }
        return path;
    }

    public static void deleteFile(String path) {
        // Existence is checked on the calling thread but deletion runs on the ThreadUtils cached
        // pool, so this returns before the file is gone; the delete result is only logged.
        if (new File(path).exists()) {
            ThreadUtils.executeByCached(new ThreadUtils.SimpleTask<Boolean>() {
                @Override
                public Boolean doInBackground() throws Throwable {
                    // 删除原始图片
                    return new File(path).delete();
                }

                @Override
                public void onSuccess(Boolean result) {
                    Log.d("删除", "path = " + path + "  result = " + result);
                }
            });
        }
    }

    /**
     * 响应正确的图片的存放路径
     *
     * @return
     */
    public static String getOkPhotoFolder(String ossOkStr) {
        // ossOkStr is root-relative and may span several levels, as the string from
        // getOkOSSPhotoFolderStr does, so mkdirs creates each of them.
        String path = getRootPath() + File.separator + ossOkStr;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * oss上成功的存放的路径
     */
    public static String getOkOSSPhotoFolderStr(User user) {
        // Gives terminal/<yyyyMM>/<userId>/ from the current clock; the trailing separator lets a
        // name from getOkOrFailFileName be appended directly.
        return "terminal" + File.separator + new SimpleDateFormat("yyyyMM").format(new Date()) + File.separator + user.getUserId() + File.separator;
    }

    /**
     * 获取响应失败图片的存放路径（根文件夹）
     *
     * @return
     */
    public static String getFailPhotoFolder(String failOSSpath) {
        String path = getRootPath() + File.separator + failOSSpath;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * oss上失败的图片存放的路径（不包含文件名）
     * <p>
     * terminal/abormalImg/设备id(去掉冒号)/年/月/
     *
     * @return
     */
    public static String getFailPhotoFolderNoRootString() {
        // 最终oss存储的路径
        return "terminal" + File.separator +
                "abormalImg" + File.separator +
                DeviceIdUtil.getDeviceId(BaseApplication.getMainApp()).replaceAll(":", "") + File.separator +
                new SimpleDateFormat("yyyy").format(new Date()) + File.separator +
                new SimpleDateFormat("MM").format(new Date()) +
                File.separator;
    }

    /**
     * 通过本地全路径获取oss路径
     *
     * @param okPath
     * @return
     */
    public static String getOSSPath(String okPath) {
        // Removes every occurrence of the root path, so <root>/terminal/x.jpg becomes
        // /terminal/x.jpg with its leading separator kept; paths outside the root come back
        // unchanged.
        return okPath.replace(ZMGFileUtil.getRootPath(), "");
    }

    // 正确或者失败的文件名字
    // 日时分秒+两位随机数
    public static String getOkOrFailFileName() {
        // nextInt(90) gives 0 to 89, so adding 10 always yields two digits; after the eight-digit
        // day-hour-minute-second stamp that makes ten digits before .jpg, and names made in the
        // same second differ only in that pair.
        return new SimpleDateFormat("ddHHmmss").format(new Date())
                + (new Random().nextInt(90) + 10)
                + ".jpg";
    }

}
