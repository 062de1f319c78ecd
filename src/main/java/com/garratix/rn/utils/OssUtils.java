/*
 * Fetches temporary STS credentials as JSON from a URL through NetworkManager, builds an OSS
 * client from them, and passes an Oss wrapper holding the client and credential expiry to a
 * callback. The wrapper exists only once that callback fires; on a network error nothing is
 * delivered. Oss then sums object sizes under a prefix asynchronously across result pages, and
 * deletes or fetches single objects synchronously, rethrowing SDK exceptions unchecked.
 * CredentialsResp mirrors the JSON shape that Gson parses.
 */
package com.garratix.rn.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.google.gson.Gson;
import com.garratix.rn.network.NetworkManager;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class OssUtils {

    /**
     * Fetched on first use and shared by every later initOss call.
     */
    private static NetworkManager networkManager;

    public static void initOss(final Context app, final String endpoint, String url, final OnSuccessCallback<Oss> method) {
        if (networkManager == null) {
            networkManager = NetworkManager.getInstance();
        }
        networkManager.get(url, null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(getClass().getName(), "response of sts received");
                // Expects data.credentials in the response; a body missing either level throws
                // NullPointerException here and the callback is not reached.
                CredentialsResp curr = new Gson().fromJson(response, CredentialsResp.class);
                String AccessKeyId = curr.data.credentials.AccessKeyId;
                String AccessKeySecret = curr.data.credentials.AccessKeySecret;
                String SecurityToken = curr.data.credentials.SecurityToken;
                String Expiration = curr.data.credentials.Expiration;

                // The override only delegates, so the client signs with exactly these three
                // values.
                OSSStsTokenCredentialProvider ossStsTokenCredentialProvider = new OSSStsTokenCredentialProvider(AccessKeyId, AccessKeySecret,
                        SecurityToken) {
                    @Override
                    public OSSFederationToken getFederationToken() {
                        return super.getFederationToken();
                    }
                };

                // 15-second connect and socket timeouts, at most 5 concurrent requests, and 2
                // retries per failed request apply to every call made through this client.
                ClientConfiguration conf = new ClientConfiguration();
                conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
                conf.setSocketTimeout(15 * 1000); // socket超时15秒
                conf.setMaxConcurrentRequest(5); // 最大并发请求数5个
                conf.setMaxErrorRetry(2); // 失败后最大重试次数2次
                OSSLog.enableLog();
                OSSClient oss = new OSSClient(app, endpoint, ossStsTokenCredentialProvider, conf);
                Oss ossInst = new Oss();
                ossInst.ossClient = oss;
                // java.time needs API level 26 or later; on older devices expiration stays null,
                // so readers must allow for null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Expiration must be ISO-8601 with an offset; a parse failure throws
                    // DateTimeParseException here and the callback is not reached.
                    ossInst.expiration = Date.from(
                            OffsetDateTime.parse(
                                    Expiration, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                                    .toInstant()
                    );
                }
                // A null callback is allowed; the built client is then dropped.
                if (method != null) {
                    method.execute(ossInst);
                }
            }

            @Override
            public void onError(Exception e) {
                // Failures are only logged; the success callback never runs.
                Log.e(OssUtils.class.getName(), e.getMessage(), e);
            }
        });
    }

    public static class Oss {
        /**
         * Set only by initOss; package-private, so callers outside this package use the methods
         * below.
         */
        OSSClient ossClient;
        Date expiration;

        public void getSize(String bucketName, String ossPath, OnSuccessCallback<Long> method) {
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
            listObjectsRequest.setBucketName(bucketName);
            listObjectsRequest.setPrefix(ossPath);

            ossClient.asyncListObjects(listObjectsRequest, new OSSCompletedCallback<ListObjectsRequest, ListObjectsResult>() {
                // Kept in the callback object so the sum survives across pages, because the same
                // instance is passed to each follow-up request.
                long total = 0L;

                @Override
                public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                    // 累加前缀下所有对象的大小
                    for (OSSObjectSummary obj : result.getObjectSummaries()) {
                        total += obj.getSize();
                    }
                    // 一页列不完时从下一页接着累加
                    if (result.isTruncated()) {
                        // Continues from the next marker reusing this request and callback; e.g.
                        // pages of 100 and 40 objects are summed before a single report.
                        request.setMarker(result.getNextMarker());
                        ossClient.asyncListObjects(request, this);
                        return;
                    }
                    // Reached only after the last page, so the callback gets the full total once.
                    if (method != null) {
                        method.execute(total);
                    }
                }

                @Override
                public void onFailure(ListObjectsRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {
                        Log.e(OssUtils.class.getName(), clientException.getMessage(), clientException);
                    }
                    if (serviceException != null) {
                        // 服务异常
                        Log.e(OssUtils.class.getName(), serviceException.getMessage(), serviceException);
                    }
                }
            });
        }


        public void deleteByName(String bucketName, String ossPath) {
            // Blocking call; ClientException and ServiceException are rethrown wrapped in
            // RuntimeException.
            try {
                ossClient.deleteObject(new DeleteObjectRequest(bucketName, ossPath));
            } catch (ClientException | ServiceException e) {
                throw new RuntimeException(e);
            }
        }
    
        public GetObjectResult getObject(String bucketName, String ossPath) {
            try {
                // Blocking call; the caller reads the object's content from the returned result.
                return ossClient.getObject(new GetObjectRequest(bucketName, ossPath));
            } catch (ClientException | ServiceException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Gson fills these by field name, so the nesting must match the JSON keys data and
     * credentials.
     */
    static class CredentialsResp {
        CredentialsData data;

        static class CredentialsData {
            CredentialsObject credentials;

            static class CredentialsObject {
                /**
                 * Capitalised to match the JSON keys exactly, since Gson maps by field name
                 * without a naming policy here.
                 */
                String AccessKeyId;
                String AccessKeySecret;
                String SecurityToken;
                String Expiration;
            }
        }
    }

}
