/*
 * Object-store credentials filled by Gson when PrefsHelper reads its cached JSON; the class has
 * getters only and no setters.
 */
package com.oblenix.base.bean;

/**
 * Temporary object-store credentials; expiration is "yyyy-MM-dd HH:mm:ss".
 */
public class OssBeans {
    /**
     * Every field stays null in the blank instance that PrefsHelper.getOssBean returns before any
     * credentials are cached.
     */
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String expiration;
    private String endpoint;
    private String bucketName;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBucketName() {
        return bucketName;
    }
}
