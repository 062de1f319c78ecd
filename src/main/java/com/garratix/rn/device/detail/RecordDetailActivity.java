/*
 * Shows one cloud-stored recording, keyed by the "name" intent extra, and lets the user play it,
 * delete it or save it to the device gallery. onCreate finds the views and wires the buttons, then
 * initAndPlayVideo fetches STS credentials, builds an OSS client, checks that the object exists
 * and gives a presigned URL to the VideoView through a RecordMediaController. Delete and download
 * each get their own client from OssUtils.initOss and act on the same bucket and object key.
 * setFullScreen and the exit button request orientation changes, and onConfigurationChanged shows
 * or hides the bars to match. View and toast updates from network callbacks are posted with
 * runOnUiThread.
 */
package com.garratix.rn.device.detail;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import base.BaseAppCompatActivity;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.DateUtil;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.google.gson.Gson;
import com.garratix.rn.R;
import com.garratix.rn.home.bean.StsResponse;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.OssUtils;
import com.garratix.rn.utils.UmamiClient;
import com.garratix.rn.utils.UmamiUrl;
import com.garratix.rn.utils.video.RecordMediaController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Holds the views found in onCreate, the playback controller created once a URL is ready, and the
 * object key used by every storage call.
 */
@UmamiUrl("/pixelbot/device/record/detail")
public class RecordDetailActivity extends BaseAppCompatActivity {
    /**
     * The Umami client.
     */
    private final UmamiClient umamiClient = new UmamiClient();
    /**
     * Null until initAndPlayVideo has a presigned URL; the exit-full-screen handler and the
     * re-entry guard in initAndPlayVideo both test it.
     */
    private RecordMediaController mediaController;
    private VideoView videoView;
    private View titleBar;
    private View msgLayout;
    private View bottomBar;
    private View videoLayout;
    private View exitFullScreenBtn;
    /**
     * Object key in the bucket, taken from the intent; delete and download refuse to run while it
     * is null.
     */
    private String name;
    /**
     * Endpoint, bucket and region are shared by playback, delete and download, so all three
     * address the same object.
     */
    private static final String OSS_ENDPOINT = "https://oss-accelerate.aliyuncs.com";
    private static final String OSS_BUCKET_NAME = "pikebao-cloudstorage-1d";
    private static final String OSS_REGION = "oss-cn-shanghai";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read first so the log line and later storage calls have the key; a missing extra leaves
        // it null.
        name = getIntent().getStringExtra("name");
        Log.i(RecordDetailActivity.class.getName(), "Filename:" + name);
        EdgeToEdge.enable(this);
        setContentView(R.layout.record_detail);
        // Edge-to-edge drawing lets content run under the status and navigation bars, so the root
        // is padded by their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.white));
        // One listener serves both back controls; each simply finishes the activity.
        View.OnClickListener returnOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        findViewById(R.id.img_left).setOnClickListener(returnOnClick);
        findViewById(R.id.return_btn).setOnClickListener(returnOnClick);
        videoView = findViewById(R.id.video_view);
        titleBar = findViewById(R.id.rl_title_bar);
        bottomBar = findViewById(R.id.bottom_buttons);
        videoLayout = findViewById(R.id.video_layout);
        msgLayout = findViewById(R.id.msg_layout);
        exitFullScreenBtn = findViewById(R.id.exit_full_screen_btn);
        // Playback setup starts before the exit-full-screen listener is attached, but the
        // controller only appears later in the network callback, so the listener's null check
        // covers clicks that come first.
        initAndPlayVideo();
        exitFullScreenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaController != null) {
                    //  全屏状态下,切换为竖屏(具体的屏幕翻转在MediaController 中进行了处理,这里不再处理)
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    mediaController.switchFullScreen();
                }
            }
        });
        // Deletion runs only after the user confirms in the dialog; cancel just dismisses it.
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordDetailActivity.this);
                builder.setMessage(R.string.delete_confirm);

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteRecord();
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
        findViewById(R.id.download_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download();
            }
        });
    }

    /**
     * Fetches STS credentials, builds an OSS client from them, and then either shows the
     * missing-file message or sets a presigned URL on the video view. Exceptions from parsing, the
     * client or signing end in a long failure toast, while a response missing data or credentials
     * is only logged and leaves the screen unchanged.
     */
    private void initAndPlayVideo() {
        // The controller is set only inside the UI-thread block below, so once it exists a repeat
        // call neither fetches credentials nor rebuilds playback.
        if(mediaController != null){
            return;
        }
        // Get STS info from server
        NetworkManager.getInstance().get("web/ipc/saas/cloud-storage/v1/sts", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(final String responseBody) {
                // Parse JSON response
                try {
                    Gson gson = new Gson();
                    StsResponse stsResponse = gson.fromJson(responseBody, StsResponse.class);

                    if (stsResponse == null || stsResponse.getData() == null || stsResponse.getData().getCredentials() == null) {
                        Log.e(RecordDetailActivity.class.getName(), "Response data is not valid!");
                        return;
                    }

                    String accessKeyId = stsResponse.getData().getCredentials().getAccessKeyId();
                    String accessKeySecret = stsResponse.getData().getCredentials().getAccessKeySecret();
                    String securityToken = stsResponse.getData().getCredentials().getSecurityToken();
                    String expiration = stsResponse.getData().getCredentials().getExpiration();

                    // Initialize OSS client
                    OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(
                            accessKeyId, accessKeySecret, securityToken
                    );

                    OSSClient ossClient = new OSSClient(
                            getApplicationContext(),
                            OSS_ENDPOINT,
                            credentialProvider
                    );
                    ossClient.setRegion(OSS_REGION);

                    // A missing object swaps the video area and bottom buttons for the message
                    // layout, and no URL is signed.
                    boolean isExist = ossClient.doesObjectExist(OSS_BUCKET_NAME, name);
                    Log.i(RecordDetailActivity.class.getName(), "is exist :" + isExist);

                    if(!isExist){
                        runOnUiThread(() -> {
                            videoLayout.setVisibility(View.GONE);
                            bottomBar.setVisibility(View.GONE);
                            msgLayout.setVisibility(View.VISIBLE);
                        });
                        return;
                    }
                    // The URL lifetime in seconds is the time left until the credentials expire:
                    // an expiration 900000 ms after now gives 900000 / 1000 = 900 s, so the link
                    // stops working together with the token.
                    String url = ossClient.presignConstrainedObjectURL(
                            OSS_BUCKET_NAME,
                            name,
                            (DateUtil.parseIso8601Date(expiration).getTime() - new Date().getTime()) / 1000L);

                    // Set video URL on main thread
                    runOnUiThread(() -> {
                        // Controller, video view and anchor are linked on the UI thread; once this
                        // field is set, the re-entry guard and the exit button become active.
                        mediaController = new RecordMediaController(RecordDetailActivity.this, videoView);
                        videoView.setMediaController(mediaController);
                        mediaController.setAnchorView(videoView);

                        // The presigned URL carries credentials, so it is not logged
                        Log.i(RecordDetailActivity.class.getName(), "url prepared");
                        // 设置视频Uri
                        Uri uri = Uri.parse(url);
                        // A failure while setting the source is only logged, so the screen stays
                        // without playback and no toast is shown.
                        try {
                            //设置视频源
                            videoView.setVideoURI(uri);
                        } catch (Exception e) {
                            Log.e(RecordDetailActivity.class.getName(), e.getMessage(), e);
                        }
                    });

                } catch (Exception e) {
                    // JSON, OSS and date parsing failures all land here and get the same toast as
                    // a network error.
                    Log.e(RecordDetailActivity.class.getName(), e.getMessage(), e);
                    runOnUiThread(() -> Toast.makeText(RecordDetailActivity.this, "资源加载失败", Toast.LENGTH_LONG).show());
                }
            }

            @Override
            public void onError(final Exception e) {
                Log.e(RecordDetailActivity.class.getName(), e.getMessage(), e);
                runOnUiThread(() -> Toast.makeText(RecordDetailActivity.this, "资源加载失败", Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * Deletes the object with a client built by OssUtils.initOss and closes the screen once
     * deleteByName returns. A RuntimeException from the delete shows a failure toast and keeps the
     * screen open.
     */
    private void deleteRecord() {
        // The key comes from the intent and may be absent, so no client is built without it.
        if (name == null) {
            Toast.makeText(RecordDetailActivity.this, "还未初始化", Toast.LENGTH_LONG).show();
            return;
        }

        OssUtils.initOss(RecordDetailActivity.this,
                OSS_ENDPOINT, "web/ipc/saas/cloud-storage/v1/sts",
                ossVideoClient -> {
                    try {
                    ossVideoClient.deleteByName(OSS_BUCKET_NAME, name);
                    } catch (RuntimeException e) {
                        Log.e(RecordDetailActivity.class.getName(), "Error deleting: " + e.getMessage());
                        runOnUiThread(() -> Toast.makeText(RecordDetailActivity.this, "删除失败", Toast.LENGTH_LONG).show());
                        return;
                    }
                    finish();
                });

    }

    /**
     * Fetches the object with a client from OssUtils.initOss and streams it into the gallery.
     * Success and failure are each reported with a long toast posted to the UI thread, and
     * IOException or RuntimeException both count as failure.
     */
    private void download() {
        if (name == null) {
            Toast.makeText(RecordDetailActivity.this, "还未初始化", Toast.LENGTH_LONG).show();
            return;
        }

        OssUtils.initOss(RecordDetailActivity.this,
                OSS_ENDPOINT, "web/ipc/saas/cloud-storage/v1/sts",
                ossVideoClient -> {
                    try {
                        GetObjectResult getObjectResult = ossVideoClient.getObject(OSS_BUCKET_NAME, name);
                        saveToGallery(getObjectResult);
                        runOnUiThread(() ->
                                Toast.makeText(RecordDetailActivity.this, "下载成功", Toast.LENGTH_LONG).show());
                    } catch (IOException | RuntimeException e) {
                        Log.e(RecordDetailActivity.class.getName(), "Error saving to gallery: " + e.getMessage());
                        runOnUiThread(() ->
                                Toast.makeText(RecordDetailActivity.this, "下载失败", Toast.LENGTH_LONG).show());
                    }
                });
    }

    /**
     * Creates a gallery video row and copies the object's stream into it. DATE_ADDED is stored in
     * seconds and DATE_TAKEN in milliseconds, so a clock of 1700000000123 ms writes 1700000000 and
     * 1700000000123.
     */
    private void saveToGallery(GetObjectResult getObjectResult) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, "WebRTC Recording");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());

        ContentResolver resolver = getContentResolver();
        Uri uri = null;

        // On Android 10 and later the row is inserted as pending so that other apps do not see a
        // partly written file; the flag is cleared after the copy.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        } else {
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }

        if (uri != null) {
            try (OutputStream os = resolver.openOutputStream(uri); InputStream is = getObjectResult.getObjectContent()) {
                // Copies in 1024-byte chunks; read returns -1 at end of stream, which ends the
                // loop, and each pass writes only the n bytes actually read.
                byte[] buf = new byte[1024];
                int n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            } catch (IOException e) {
                // A failed copy, including a failure to open either stream, removes the
                // half-written row before rethrowing, so download reports the failure.
                resolver.delete(uri, null, null);
                throw e;
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // The values are cleared so that the update changes only the pending flag and
                // leaves the other columns as inserted.
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
        }
    }

    /**
     * 全屏切换
     *
     * @param isFullScreen 查看-是否是开启全屏 (注意是否是翻转屏幕)
     */
    public void setFullScreen(boolean isFullScreen) {
        // Only requests an orientation; hiding and showing the bars is left to
        // onConfigurationChanged when the change arrives there.
        if (isFullScreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    //这里非常的重要只需要在这里监听屏幕的旋转并显示和隐藏视图就可以了
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        Log.i(RecordDetailActivity.class.getName(), "onConfigurationChanged ....");
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the views as they are.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            Log.i(RecordDetailActivity.class.getName(), "横屏");
            // In landscape the title and bottom bars give way to the video, and the exit button
            // becomes the way back to portrait.
            titleBar.setVisibility(View.GONE); //隐藏 title视图
            bottomBar.setVisibility(View.GONE);
            exitFullScreenBtn.setVisibility(View.VISIBLE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            Log.i(RecordDetailActivity.class.getName(), "竖屏");
            titleBar.setVisibility(View.VISIBLE); //显示 title视图
            bottomBar.setVisibility(View.VISIBLE);
            exitFullScreenBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The controller is created before any video source is set, so it is non-null whenever the
        // video is playing; pausing through it keeps its controls in step with the video.
        if (videoView != null && videoView.isPlaying()) {
            mediaController.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback when the screen is destroyed, whether or not a source was ever set.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
