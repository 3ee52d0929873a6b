/*
 * Uploads files to OSS through one cached OSSClient. uploadImg builds a put request for the bean's
 * bucket and object name, gets the client from getOssClient and reports the outcome through
 * OnOssUpBack. getOssClient builds a new client only when the bean's expiration text differs from
 * the one the current client was built with.
 */
package com.oblenix.base.manager;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.oblenix.base.BaseApplication;
import com.oblenix.base.bean.OssBeans;
import com.oblenix.base.inter.OnOssUpBack;

public class OssManager {
    private static volatile OssManager instance;
    /**
     * Expiration text of the credentials behind ossClient; comparing against it decides whether to
     * rebuild.
     */
    private String ossTime = "";
    private OSSClient ossClient = null;

    public static OssManager getInstance(){
        if (instance == null){
            synchronized (OssManager.class){
                if (instance == null){
                    instance = new OssManager();
                }
            }
        }
        return instance;
    }


    private OSSClient getOssClient(OssBeans ossBeans){
        String expiration = ossBeans.getExpiration();
        // A bean with a different endpoint but the same expiration reuses the old client, because
        // expiration is the only value compared.
        if (!ossTime.equals(expiration)){
            ossTime = expiration;
            OSSAuthCredentialsProvider ossAuthCredentialsProvider = new OSSAuthCredentialsProvider(ossBeans);
            ClientConfiguration ossClientConfiguration = new ClientConfiguration();
            ossClientConfiguration.setConnectionTimeout(5000);
            ossClientConfiguration.setSocketTimeout(5000);
            ossClientConfiguration.setMaxConcurrentRequest(100);
            ossClientConfiguration.setMaxErrorRetry(3);
            ossClient = new OSSClient(BaseApplication.getMainApp(), ossBeans.getEndpoint(), ossAuthCredentialsProvider,ossClientConfiguration);
        }
        return ossClient;
    }


    public void uploadImg(String name,String filePath, OssBeans ossBeans, OnOssUpBack onOssUpBack){
        PutObjectRequest putObjectRequest = new PutObjectRequest(ossBeans.getBucketName(), name, filePath);
        OSSClient ossClient = getOssClient(ossBeans);
        try {
            // putObject runs synchronously, so uploadImg blocks its calling thread until the
            // upload ends; only status 200 calls success, and an exception reaches fail with its
            // message appended.
            PutObjectResult putObjectResult = ossClient.putObject(putObjectRequest);
            if (putObjectResult != null && putObjectResult.getStatusCode() == 200){
                onOssUpBack.success(putObjectResult);
            }else {
                onOssUpBack.fail("获取putObject失败");
            }
        }catch (Exception e){
            if (e != null){
                onOssUpBack.fail("获取putObject失败" + e.getMessage());
            }else {
                onOssUpBack.fail("获取putObject失败");
            }
            e.printStackTrace();
        }
    }
}
