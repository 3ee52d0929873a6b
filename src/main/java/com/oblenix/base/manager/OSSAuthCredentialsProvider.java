/*
 * Hands OSS federation credentials to the OSS SDK. Each getFederationToken call builds a token
 * from the access key id, secret, security token and expiration held by the OssBeans given to the
 * constructor.
 */
package com.oblenix.base.manager;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.oblenix.base.bean.OssBeans;

public class OSSAuthCredentialsProvider extends OSSFederationCredentialProvider {

    private OssBeans ossBeans;

    public OSSAuthCredentialsProvider(OssBeans ossBeans) {
        super();
        this.ossBeans = ossBeans;
    }

    @Override
    public OSSFederationToken getFederationToken() throws ClientException {
        return new OSSFederationToken(ossBeans.getAccessKeyId(), ossBeans.getAccessKeySecret(), ossBeans.getSecurityToken(), ossBeans.getExpiration());
    }
}
