package com.oblenix.pickup.faze.faceserver;

import android.content.Context;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.base.utils.ZmgLogUtil;
import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The face store: one feature file per registered face, named by the caller, in the feature
 * folder, plus an in-memory copy. Every public method locks the instance, so the download chains
 * and the service's background task can call it at the same time.
 */
public class FaceServer {

    // Subfolder of ZMGFileUtil.getFaceSys() holding the feature files.
    public static final String FOLDER_FEATURE = "face_feature";

    private static volatile FaceServer instance = null;

    public static FaceServer getInstance() {
        if (instance == null) {
            synchronized (FaceServer.class) {
                if (instance == null) {
                    instance = new FaceServer();
                }
            }
        }
        return instance;
    }

    // Null until init succeeds; only registerNv21 needs it.
    private FaceEngine faceEngine = null;
    // Name -> feature bytes. Null until first needed, then read from the feature folder.
    private Map<String, byte[]> features = null;

    private FaceServer() {
    }

    /**
     * Sets the engine up (once; later calls keep it) and reloads the stored features from the
     * folder. Returns whether the engine is ready.
     */
    public synchronized boolean init(Context context) {
        if (faceEngine == null) {
            FaceEngine engine = new FaceEngine();
            int code = engine.init(context);
            if (code == ErrorInfo.MOK) {
                faceEngine = engine;
                BaseApplication.getMainApp().isFaceInit = true;
            } else {
                ZmgLogUtil.d(CommenConstants.TAG_FACE, "FaceServer init 失败 code = " + code);
            }
        }
        features = null;
        loadFeatures();
        ZmgLogUtil.d(CommenConstants.TAG_FACE, "FaceServer init 人脸数量 = " + features.size());
        return faceEngine != null;
    }

    /**
     * Registers the face at faceIndex among those found in the NV21 frame under name. Returns its
     * FaceFeature, or null when the engine is not initialised, the arguments are invalid, no face
     * is found at that index, or the file cannot be written. A name already stored is replaced.
     */
    public synchronized FaceFeature registerNv21(Context context, byte[] nv21, int width, int height, String name, int faceIndex) {
        if (faceEngine == null) {
            ZmgLogUtil.d(CommenConstants.TAG_FACE, "registerNv21 引擎未初始化");
            return null;
        }
        if (nv21 == null || width <= 0 || height <= 0 || !isValidName(name) || faceIndex < 0) {
            return null;
        }
        List<FaceInfo> faceInfoList = new ArrayList<>();
        int code = faceEngine.detectFaces(nv21, width, height, faceInfoList);
        if (code != ErrorInfo.MOK || faceIndex >= faceInfoList.size()) {
            ZmgLogUtil.d(CommenConstants.TAG_FACE, "registerNv21 未检测到人脸 code = " + code + " name = " + name);
            return null;
        }
        FaceFeature faceFeature = new FaceFeature();
        code = faceEngine.extractFaceFeature(nv21, width, height, faceInfoList.get(faceIndex), faceFeature);
        if (code != ErrorInfo.MOK || faceFeature.getFeatureData() == null) {
            ZmgLogUtil.d(CommenConstants.TAG_FACE, "registerNv21 提取特征失败 code = " + code + " name = " + name);
            return null;
        }
        byte[] data = faceFeature.getFeatureData();
        File file = new File(getFaceServerFeatureDir(), name);
        if (!writeFile(file, data)) {
            return null;
        }
        loadFeatures();
        features.put(name, data.clone());
        return faceFeature;
    }

    /**
     * Number of faces in the store.
     */
    public synchronized int getFaceNumber(Context context) {
        loadFeatures();
        return features.size();
    }

    /**
     * Deletes every feature file and empties the memory list. Returns how many distinct faces were
     * removed, counting both the memory list and the files.
     */
    public synchronized int clearAllFaces(Context context) {
        loadFeatures();
        Set<String> names = new LinkedHashSet<>(features.keySet());
        File[] files = new File(getFaceServerFeatureDir()).listFiles();
        if (files != null) {
            for (File f : files) {
                names.add(f.getName());
                if (!f.delete()) {
                    ZmgLogUtil.d(CommenConstants.TAG_FACE, "clearAllFaces 删除失败 " + f.getAbsolutePath());
                }
            }
        }
        features.clear();
        return names.size();
    }

    /**
     * Removes name from memory and deletes its file if still there. Returns whether anything was
     * removed.
     */
    public synchronized boolean removeFaceFeature(String name) {
        if (!isValidName(name)) {
            return false;
        }
        loadFeatures();
        boolean removed = features.remove(name) != null;
        File file = new File(getFaceServerFeatureDir(), name);
        if (file.isFile() && file.delete()) {
            removed = true;
        }
        return removed;
    }

    /**
     * The feature folder, created when absent.
     */
    public String getFaceServerFeatureDir() {
        String path = ZMGFileUtil.getFaceSys() + File.separator + FOLDER_FEATURE;
        if (!new File(path).exists()) {
            new File(path).mkdirs();
        }
        return path;
    }

    /**
     * Names of the entries in the feature folder, sorted; empty, never null, when there are none.
     */
    public synchronized List<String> getFaceServerFeatureDirAllFileNameList() {
        List<String> nameList = new ArrayList<>();
        String[] names = new File(getFaceServerFeatureDir()).list();
        if (names != null) {
            Arrays.sort(names);
            nameList.addAll(Arrays.asList(names));
        }
        return nameList;
    }

    // Reads every feature file into memory the first time; unreadable files are skipped.
    private void loadFeatures() {
        if (features != null) {
            return;
        }
        features = new LinkedHashMap<>();
        File[] files = new File(getFaceServerFeatureDir()).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            byte[] data = readFile(f);
            if (data != null && data.length > 0) {
                features.put(f.getName(), data);
            } else {
                ZmgLogUtil.d(CommenConstants.TAG_FACE, "加载人脸特征失败 " + f.getName());
            }
        }
    }

    // The name becomes a file name, so it may not be empty or point outside the folder.
    private static boolean isValidName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    // A failed write deletes what was written so no half file stays behind.
    private static boolean writeFile(File file, byte[] data) {
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            ZmgLogUtil.d(CommenConstants.TAG_FACE, "保存人脸特征失败 " + file.getAbsolutePath() + " " + e.getMessage());
            file.delete();
            return false;
        }
    }

    private static byte[] readFile(File file) {
        long length = file.length();
        if (length <= 0 || length > Integer.MAX_VALUE) {
            return null;
        }
        byte[] data = new byte[(int) length];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    return null;
                }
                read += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
