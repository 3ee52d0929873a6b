/*
 * Downloads face photos for a list of users, registers each photo with the face engine, and
 * provides the bitmap helpers that registration needs. downEx waits for face activation, then
 * downReal splits the users across one or two download chains, and each chain handles one user at
 * a time: download with OkGo, register on an RxJava io thread, delete the file, then move to the
 * next user. Registration, batch start and each chain's index advance all lock on this singleton's
 * monitor, so registrations never overlap and a new batch can stop the old chains. register aligns
 * the bitmap, converts it to NV21 and, if no feature comes back, retries once with the photo
 * rotated 270 degrees.
 */
package com.oblenix.pickup.faze.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import com.oblenix.base.BaseApplication;
import com.oblenix.base.CommenConstants;
import com.oblenix.base.bean.db.User;
import com.oblenix.base.bean.event.RefreshFaceCountEvent;
import com.oblenix.base.inter.OnFaceInitFinishBack;
import com.oblenix.base.utils.ZMGFileUtil;
import com.oblenix.base.utils.ZmgLogUtil;
import com.oblenix.net.okgo.OkGo;
import com.oblenix.net.okgo.callback.FileCallback;
import com.oblenix.net.okgo.model.Response;
import com.oblenix.pickup.faze.faceserver.FaceServer;
import com.arcsoft.face.FaceFeature;
import com.blankj.utilcode.util.FileUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ZmgFaceManager {


    /**
     * Bit masks used by alignBitmapForNv21: clearing the low bit rounds a size down to a multiple
     * of 2, and clearing the low two bits rounds it down to a multiple of 4.
     */
    private final static int VALUE_FOR_2_ALIGN = 0b01;
    private final static int VALUE_FOR_4_ALIGN = 0b11;
    /**
     * Volatile so that double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ZmgFaceManager instance = null;

    public static ZmgFaceManager getInstance() {
        if (instance == null) {
            synchronized (ZmgFaceManager.class) {
                if (instance == null) {
                    instance = new ZmgFaceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Set to true when a batch starts in downReal; this class only ever sets it to true.
     */
    public boolean isHandDown = false;

    /**
     * Per-chain work queues, filled by downReal and emptied when a chain runs past its last user;
     * each is read only by its own chain through its index.
     */
    private List<User> allThread1Datas = new ArrayList<>();
    private List<User> allThread2Datas = new ArrayList<>();

    public String getSysName(String everyUserId,String url){
        //sys_111222333444_26ad7936ce719.jpg
        String sysName = "sys_"+everyUserId+"_";
        // The extension after the last dot is dropped; a name with no dot after its last slash is
        // kept whole. For id 42 and "a/b/photo.png" the result is "sys_42_photo.jpg".
        String picName = url.substring(url.lastIndexOf("/")+1,
                url.lastIndexOf(".") > url.lastIndexOf("/") ? url.lastIndexOf(".") : url.length());
        String lastName = picName + ".jpg";
        return sysName+lastName;
    }

    /**
     * Builds the same name as getSysName but without the ".jpg" suffix; for id 42 and
     * "a/b/photo.png" it returns "sys_42_photo".
     */
    public String getSysNameNoJpg(String everyUserId,String url){
        //sys_111222333444_26ad7936ce719.jpg
        String sysName = "sys_"+everyUserId+"_";
        String picName = url.substring(url.lastIndexOf("/")+1,
                url.lastIndexOf(".") > url.lastIndexOf("/") ? url.lastIndexOf(".") : url.length());
        return sysName+picName;
    }


    /**
     * Stops both running chains; a disposed chain's pending callback sees its own disposal under
     * the monitor and does not advance.
     */
    private void dispos(){
        if(disposable1 != null && !disposable1.isDisposed()){
            disposable1.dispose();
        }

        if(disposable2 != null && !disposable2.isDisposed()){
            disposable2.dispose();
        }

    }

    /**
     * Starts a batch only once face activation is known to have succeeded; if activation fails,
     * the list is logged and dropped, not queued.
     */
    public void downEx(List<User> list){
        // When activation was already checked, the cached isFaceActive flag decides at once;
        // otherwise activation runs first and the decision moves into its finish callback.
        if (FaceActiveManager.getInstance().hasCheckInit){
            if(BaseApplication.getMainApp().isFaceActive ){
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--人脸识别 人脸已经激活，可以去处理 downReal");
                downReal(list);
            }else{
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--人脸识别人脸激活失败无法去搞人脸 ");
            }
        }else{

            FaceActiveManager.getInstance().activeByBack(new OnFaceInitFinishBack() {
                @Override
                public void finish() {

                    if(BaseApplication.getMainApp().isFaceActive ){
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--人脸识别 人脸已经激活，可以去处理 downReal");
                        downReal(list);
                    }else{
                        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--人脸识别 人脸激活失败无法去搞人脸 ");
                    }

                }
            });
        }
    }

    /**
     * Start times of the current batch for each chain, used only for the elapsed-time logs when a
     * chain finishes.
     */
    long startThread1;
    long startThread2;

    /**
     * Synchronized so that resetting the queues and indexes cannot interleave with a chain
     * advancing inside its synchronized block.
     */
    private synchronized void downReal(List<User> list) {
        isHandDown = true;
        // Cancels any in-flight download of an earlier batch before the index and list state below
        // are reset. A chain of that batch still in onNext or onError sees itself disposed under
        // this lock and stops there.
        dispos();

        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 downEx  人数 "+list.size());
        // More than 10 users are split into two halves run side by side; for 11 users bao is 5, so
        // chain 1 gets users 0 to 4 and chain 2 gets users 5 to 10.
        if(list.size() > 10){
            //开始平分到两个线程
            int bao = list.size() / 2;
            allThread1Datas.clear();
            allThread2Datas.clear();

            allThread1Datas.addAll(list.subList(0,bao));
            allThread2Datas.addAll(list.subList(bao,list.size()));

            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 downEx  人数 allThread1Datas = "+allThread1Datas.size());
            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 downEx  人数 allThread2Datas = "+allThread2Datas.size());

            startThread1 = System.currentTimeMillis();
            thread1_current_index = 0;
            downAction1();
            startThread2 = System.currentTimeMillis();
            thread2_current_index = 0;
            downAction2();

        }else{
            //只开一个线程搞
            allThread1Datas.clear();
            allThread1Datas.addAll(list);
            startThread1 = System.currentTimeMillis();
            thread1_current_index = 0;
            downAction1();

        }
    }

    /**
     * Position of the next user in each chain's queue; only changed while holding this object's
     * monitor.
     */
    private int thread1_current_index = 0;
    private int thread2_current_index = 0;
    /**
     * Subscription of chain 2's current download, replaced each time the chain moves on to a new
     * user.
     */
    private Disposable disposable2;

    /**
     * Processes user thread2_current_index of chain 2 and schedules itself for the next user from
     * the download callbacks, so users are handled strictly one after another; always reached
     * while holding the monitor.
     */
    private void downAction2() {
        // End of queue: this covers an empty queue too, since size minus one is then -1 and index
        // 0 is already past it.
        if(thread2_current_index > allThread2Datas.size()-1){
            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 下载完毕  downAction2 ");
            thread2_current_index = 0;
            allThread2Datas.clear();

            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 线程2结束-全部花费的时间 "+(System.currentTimeMillis()-startThread2));

            return;
        }
        User current = allThread2Datas.get(thread2_current_index);
        // Disposes the previous user's subscription before subscribing the next one; that earlier
        // chain has already advanced, so nothing is lost.
        if(disposable2 != null && !disposable2.isDisposed()){
            disposable2.dispose();
        }

        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 开始下载  downAction2 "+current.getFaceUrl());
        Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(final ObservableEmitter<File> e) throws Exception {

                // The photo is saved under the face download folder with a name from getSysName,
                // keyed by parentId when present and by userId otherwise.
                OkGo.<File>get(current.getFaceUrl())
                        .execute(new FileCallback(ZMGFileUtil.getFaceSysDown(), ZmgFaceManager.getInstance().getSysName(
                                TextUtils.isEmpty(current.getParentId())?current.getUserId():current.getParentId(),current.getFaceUrl())) {
                            @Override
                            public void onSuccess(Response<File> response) {
                                e.onNext(response.body());
                            }

                            // A failed download deletes any partial file and raises an error, so
                            // the chain moves on to the next user rather than retrying.
                            @Override
                            public void onError(Response<File> response) {
                                super.onError(response);
                                FileUtils.delete(response.body());
                                e.onError(new Throwable());
                            }
                        });

            }
        }).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Observer<File>() {
            // Remembers this subscription so the callbacks can tell whether this download was
            // cancelled by a newer batch, even after disposable2 has moved on.
            private Disposable self;

            @Override
            public void onSubscribe(Disposable d) {
                self = d;
                disposable2 = d;
            }

            @Override
            public void onNext(File file) {
                // register locks the same monitor as downReal, so the two chains' registrations
                // run one at a time.
                boolean registerOk = register(file);
                EventBus.getDefault().post(new RefreshFaceCountEvent());
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理  downAction2 注册是否成功 registerOk = "+registerOk+" 人脸 "+current.getFaceUrl());

                // The downloaded photo is deleted whether or not registration succeeded, so only
                // the registered feature is kept.
                FileUtils.delete(file);
                // The disposed check and the index step are done together under the lock, so a
                // downReal that has just reset the index cannot be overwritten by a stale chain.
                synchronized (ZmgFaceManager.this) {
                    if (self.isDisposed()) {
                        return;
                    }
                    thread2_current_index ++;
                    downAction2();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理  downAction2 下载失败 = "+current.getFaceUrl());
                synchronized (ZmgFaceManager.this) {
                    if (self.isDisposed()) {
                        return;
                    }
                    thread2_current_index ++;
                    downAction2();
                }
            }

            // The emitter above never signals completion, so a chain moves forward only through
            // onNext or onError.
            @Override
            public void onComplete() {

            }
        });
    }

    private Disposable disposable1;
    /**
     * Chain 1, run the same way as downAction2 over allThread1Datas; for batches of 10 or fewer
     * users it is the only chain.
     */
    private void downAction1() {
        if(thread1_current_index > allThread1Datas.size()-1){

            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 下载完毕  downAction1 ");
            thread1_current_index = 0;
            allThread1Datas.clear();

            ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 线程1结束-全部花费的时间 "+(System.currentTimeMillis()-startThread1));
            return;
        }

        ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理 开始下载  downAction1 ");
        User current = allThread1Datas.get(thread1_current_index);
        if(disposable1 != null && !disposable1.isDisposed()){
            disposable1.dispose();
        }

        Observable.create(new ObservableOnSubscribe<File>() {
            @Override
            public void subscribe(final ObservableEmitter<File> e) throws Exception {

                OkGo.<File>get(current.getFaceUrl())
                        .execute(new FileCallback(ZMGFileUtil.getFaceSysDown(), ZmgFaceManager.getInstance().getSysName(
                                TextUtils.isEmpty(current.getParentId())?current.getUserId():current.getParentId(),current.getFaceUrl())) {
                            @Override
                            public void onSuccess(Response<File> response) {
                                e.onNext(response.body());
                            }

                            @Override
                            public void onError(Response<File> response) {
                                super.onError(response);
                                FileUtils.delete(response.body());
                                e.onError(new Throwable());
                            }
                        });

            }
        }).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new Observer<File>() {
            // Lets the callbacks detect cancellation by downReal even though disposable1 is
            // replaced on every step.
            private Disposable self;

            @Override
            public void onSubscribe(Disposable d) {
                self = d;
                disposable1 = d;
            }

            @Override
            public void onNext(File file) {

                boolean registerOk = register(file);
                EventBus.getDefault().post(new RefreshFaceCountEvent());
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理  downAction1 注册是否成功 registerOk = "+registerOk+" 人脸 "+current.getFaceUrl());

                FileUtils.delete(file);
                synchronized (ZmgFaceManager.this) {
                    if (self.isDisposed()) {
                        return;
                    }
                    thread1_current_index ++;
                    downAction1();
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理  downAction1 下载失败 = "+current.getFaceUrl());
                synchronized (ZmgFaceManager.this) {
                    if (self.isDisposed()) {
                        return;
                    }
                    thread1_current_index ++;
                    downAction1();
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Crops the bitmap from its top-left corner so the width is a multiple of 4 and the height a
     * multiple of 2, which NV21 conversion needs; 641x481 becomes 640x480, an already aligned
     * bitmap is returned as is, and anything under 4x2 gives null.
     */
    public Bitmap alignBitmapForNv21(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() < 4 || bitmap.getHeight() < 2) {
            return null;
        }

        Rect rect;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        boolean needAdjust = false;
        if ((width & VALUE_FOR_4_ALIGN) != 0) {
            width &= ~(VALUE_FOR_4_ALIGN);
            needAdjust = true;
        }
        if ((height & VALUE_FOR_2_ALIGN) != 0) {
            height &= ~(VALUE_FOR_2_ALIGN);
            needAdjust = true;
        }
        if (needAdjust) {
            rect = new Rect(0, 0, width, height);
            bitmap = imageCrop(bitmap, rect);
        }
        return bitmap;
    }

    /**
     * Returns null when the rectangle is empty or reaches past the bitmap's right or bottom edge;
     * otherwise copies that region without a matrix or filtering.
     */
    public Bitmap imageCrop(Bitmap bitmap, Rect cropRect) {
        if (bitmap == null || cropRect == null || cropRect.isEmpty() || bitmap.getWidth() < cropRect.right
                || bitmap.getHeight() < cropRect.bottom) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), null, false);
    }

    /**
     * Reads the top-left width x height pixels into a row-major array with stride width and
     * converts them; returns null if the bitmap is smaller than the requested size.
     */
    public byte[] bitmapToNv21(Bitmap bitmap, int width, int height) {
        if (bitmap == null || bitmap.getWidth() < width || bitmap.getHeight() < height) {
            return null;
        }
        int argb[] = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        return argbToNv21(argb, width, height);
    }

    /**
     * Writes a full-resolution Y plane of width*height bytes, then interleaved V,U pairs, one pair
     * per 2x2 block, taken from that block's top-left pixel without averaging; alpha is ignored.
     */
    private byte[] argbToNv21(int[] argb, int width, int height) {
        int frameSize = width * height;
        int yIndex = 0;
        int uvIndex = frameSize;
        int a, R, G, B, Y, U, V;
        int index = 0;
        // NV21 needs 1.5 bytes per pixel: for 640x480 that is 307200 Y bytes plus 153600 chroma
        // bytes.
        byte[] nv21 = new byte[frameSize * 3 / 2];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                R = (argb[index] & 0xff0000) >> 16;
                G = (argb[index] & 0xff00) >> 8;
                B = argb[index] & 0xff;

                // Integer BT.601 studio-range formulas: white (255,255,255) gives Y 235 and U = V
                // = 128, and black gives Y 16 with U = V = 128; results are clamped to 0..255
                // below.
                Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                nv21[yIndex++] = (byte)((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
                // On even rows index is even exactly when the column is even, so this samples
                // every second pixel of every second row; the length check keeps the chroma writes
                // inside the array when the height is odd.
                if (j % 2 == 0 && index % 2 == 0 && uvIndex<nv21.length - 1) {
                    nv21[uvIndex++] = (byte)((V < 0) ? 0 : ((V > 255) ? 255 : V));
                    nv21[uvIndex++] = (byte)((U < 0) ? 0 : ((U > 255) ? 255 : U));
                }
                index++;
            }
        }
        return nv21;
    }



    /**
     * Rotates by 90, 180 or 270 degrees into a new ARGB_8888 canvas sized to the rotated image,
     * swapping width and height for 90 and 270; negative angles are mapped first, so -90 becomes
     * 270, and any other angle returns the input bitmap itself.
     */
    private Bitmap rotateBitmap2(Bitmap bm, int orientationDegree) {


        if (orientationDegree < 0) {
            orientationDegree = 360 + orientationDegree;
        }
        Matrix m = new Matrix();
        int w = bm.getWidth();
        int h = bm.getHeight();
        // Rotating about the centre leaves the image off its canvas, so the translation below
        // moves the source's top-left corner to targetX, targetY.
        m.setRotate(orientationDegree, (float) w / 2, (float) h / 2);
        float targetX, targetY;
        // Where the source's top-left corner must land: top-right for 90, bottom-right for 180,
        // bottom-left for 270.
        if (orientationDegree == 90) {
            targetX = h;
            targetY = 0;
            w = bm.getHeight();
            h = bm.getWidth();
        } else if (orientationDegree == 180) {
            targetX = w;
            targetY = h;

        } else if (orientationDegree == 270) {
            targetX = 0;
            targetY = w;
            w = bm.getHeight();
            h = bm.getWidth();
        } else {
            return bm;
        }

        final float[] values = new float[9];
        m.getValues(values);

        // With a pure rotate-and-translate matrix these are where the source origin is mapped, so
        // adding target minus this offset places that origin exactly on the target.
        float x1 = values[Matrix.MTRANS_X];
        float y1 = values[Matrix.MTRANS_Y];

        m.postTranslate(targetX - x1, targetY - y1);

        Bitmap canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawBitmap(bm, m, paint);

        return canvasBitmap;
    }
    /**
     * 获取相机照片的方向
     *
     * @param path String 图片的路径
     * @return int 图片的方向(角度值)
     */
    public int getCameraPhotoOrientation(String path) {
        // Only the three pure rotation tags are mapped; a missing tag, a flipped orientation, or a
        // file that cannot be read all leave 0.
        int rotate = 0;
        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270: // 相当于逆时针旋转90度
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180: // 相当于顺时针旋转180度
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }
    /**
     * Rotates by any angle about the origin; createBitmap sizes the result to the rotated bounds
     * and the true flag smooths the pixels. Returns null for a null source.
     */
    public Bitmap rotateBitmap(Bitmap srcBitmap, int rotate) {
        if (srcBitmap == null) {
            return null;
        }
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        return Bitmap.createBitmap(srcBitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Synchronized so the two download chains never call the face engine at the same time. The
     * face is registered under the file name without its extension, so "sys_42_photo.jpg" becomes
     * "sys_42_photo"; a file that is missing or cannot be decoded returns false.
     */
    public synchronized boolean register(File file) {
        if(file.exists()){

            Bitmap alignedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if(alignedBitmap == null){
                ZmgLogUtil.d(CommenConstants.TAG_ALL_USER,"--开始处理数据-人员处理  注册失败原因 bitmap == null 1 ");
               return false;
            }

            // The aligned bitmap's own size is passed on, so the NV21 buffer and the width and
            // height given to registerNv21 always match.
            alignedBitmap = alignBitmapForNv21(alignedBitmap);
            byte[] nv21 = bitmapToNv21(alignedBitmap, alignedBitmap.getWidth(), alignedBitmap.getHeight());
            FaceFeature faceFeature = FaceServer.getInstance().registerNv21(BaseApplication.getMainApp(), nv21,
                    alignedBitmap.getWidth(), alignedBitmap.getHeight(), file.getName().substring(0,file.getName().lastIndexOf(".")), 0);

            // A null feature means no face was registered from this orientation, which leads to
            // the single rotated retry below.
            if(faceFeature != null){
                if(alignedBitmap != null && !alignedBitmap.isRecycled()){
                    alignedBitmap.recycle();
                }
                return true;
            }

            //开始旋转一下角度试试
            saveBmpToPath(rotateBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()),270),file.getAbsolutePath());
            // The file on disk has just been overwritten with the photo rotated 270 degrees, so
            // this decode reads the rotated version for the second attempt.
            Bitmap alignedBitmap2 = BitmapFactory.decodeFile(file.getAbsolutePath());

            alignedBitmap2 = alignBitmapForNv21(alignedBitmap2);
            byte[] nv21Rotated = bitmapToNv21(alignedBitmap2, alignedBitmap2.getWidth(), alignedBitmap2.getHeight());
            FaceFeature faceFeature2 = FaceServer.getInstance().registerNv21(BaseApplication.getMainApp(), nv21Rotated,
                    alignedBitmap2.getWidth(), alignedBitmap2.getHeight(), file.getName().substring(0,file.getName().lastIndexOf(".")), 0);

            if(faceFeature2 != null){
                ZmgLogUtil.d("操作图片失败排查","--开始处理数据-人员处理  旋转成功 faceFeature == null ");
                return true;
            }
            // After the retry fails, the file is rotated by a further 90 degrees, which brings the
            // image back to its first orientation (270 + 90 = 360).
            ZmgLogUtil.d("操作图片失败排查","--开始处理数据-人员处理  旋转失败 faceFeature == null ");
            //还不行恢复一下
            saveBmpToPath(rotateBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()),90),file.getAbsolutePath());
            if(alignedBitmap != null && !alignedBitmap.isRecycled()){
                alignedBitmap.recycle();
            }
            return false;


        }else{
            return  false;
        }
    }

    /**
     * Overwrites path with the bitmap as a JPEG at quality 100 and returns compress's result; a
     * null argument or any exception while writing gives false, and the stream is closed in the
     * finally block either way.
     */
    public boolean saveBmpToPath(final Bitmap bmp, final String path) {
        if (bmp == null || path == null) {
            return false;
        }
        File file = new File(path);
        OutputStream out = null;
        boolean ret = false;
        try {
            out = new FileOutputStream(file);
            ret = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
    
}
