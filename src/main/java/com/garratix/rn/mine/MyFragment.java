/*
 * Builds the "my" tab: a profile header over a blurred background, a row of pets, a row of
 * devices, a storage-usage label, and entries that each open a web page through
 * StartWebViewActivity. Views are found and wired once in initView, when the cached root is first
 * inflated. initData then starts three independent requests, from onViewCreated and again on every
 * onResume. Network callbacks parse JSON with Gson and post view work through the fragment's
 * Handler. Storage usage is the sum of two size queries started from userUI, and the volatile
 * gallerySize and memorySize fields use -1 as "not yet known" so the label is written only after
 * both have arrived.
 */
package com.garratix.rn.mine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseFragment;
import base.StartWebViewActivity;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.garratix.rn.R;
import com.garratix.rn.application.ALiApplication;
import com.garratix.rn.home.bean.DeviceInfoBean;
import com.garratix.rn.home.bean.User;
import com.garratix.rn.home.bean.UserManager;
import com.garratix.rn.network.NetworkManager;
import com.garratix.rn.utils.OssUtils;

import java.util.List;

import tool.PreferenceUtils;

public class MyFragment extends BaseFragment {
    private static final String TAG = "MyFragment";
    private UserManager userManager = UserManager.getInstance();
    private NetworkManager networkManager = NetworkManager.getInstance();
    /**
     * Each is written from a storage callback that may run off the main thread and is read by
     * calAndDisplayUsedSpace, hence volatile.
     */
    private volatile long gallerySize = -1L;
    private volatile long memorySize = -1L;

    // Views
    private ImageView user_avatar;
    private TextView user_name, user_bio, textDeviceCount, textSpace;
    private LinearLayout ll_device, gallery_action, servicelist, servicelistai, settings, helpFeedback, pet_list_container;
    private ViewGroup devicesWrap, petsWrap;
    private GridView gridView;
    private RecyclerView recyclerView;
    private RecyclerView recyclerViewDevice;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; every view update coming from a network or storage callback goes
     * through it.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is cached across view recreations, so initView and the background blur run only
        // on the first inflation.
        if (mRootView == null) {
            mRootView = (ViewGroup) inflater.inflate(R.layout.my_fragment, container, false);
            // On Android 11 and later, dark status-bar icons are requested through the insets
            // controller; the older flag below is set on every version as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                requireActivity().getWindow().getInsetsController().setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            initView();
        } else {
            // A reused root may still be attached to its earlier container, and a view can have
            // only one parent, so returning it while attached would make the later addView throw.
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after every onCreateView, including when the cached root is returned, and onResume
        // also calls initData, so on first display each request is started from both places.
        initData();
    }

    /**
     * Must run only after mRootView is inflated, because every lookup is made against it; the
     * click listeners open fixed pages and need no loaded data.
     */
    @Override
    public void initView() {
        user_avatar = mRootView.findViewById(R.id.user_avatar);
        user_name = mRootView.findViewById(R.id.user_name);
        user_bio = mRootView.findViewById(R.id.user_bio);

        ImageView backgroundImage = mRootView.findViewById(R.id.backgroundImage);
        // The resource is decoded at full size and then downscaled and blurred; only the blurred
        // copy is set as the background.
        Bitmap originalBm = BitmapFactory.decodeResource(getResources(), R.drawable.my_background);
        Bitmap blurredBitmap = blur(getContext(), originalBm, 24f);
        backgroundImage.setImageDrawable(new BitmapDrawable(getResources(), blurredBitmap));
        user_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/my/editProfile", null);
            }
        });
        textDeviceCount = mRootView.findViewById(R.id.textDeviceCount);
        textSpace = mRootView.findViewById(R.id.text_space);
        ll_device = mRootView.findViewById(R.id.ll_device);
        settings = mRootView.findViewById(R.id.settings);
        helpFeedback = mRootView.findViewById(R.id.helpFeedback);

        gallery_action = mRootView.findViewById(R.id.gallery_action);
        servicelist = mRootView.findViewById(R.id.servicelist);
        servicelistai = mRootView.findViewById(R.id.servicelistai);

        recyclerView = mRootView.findViewById(R.id.recyclerView);
        recyclerViewDevice = mRootView.findViewById(R.id.recyclerView_device);


        ll_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/my/myDevice", null);
            }
        });


        ll_device.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/my/myDevice", null);
            }
        });

        // Each entry opens a fixed page in a web view and passes null as the third argument, so no
        // extra data goes with it.
        gallery_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/my/gallery", null);
            }
        });

        servicelist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/my/servicelist", null);
            }
        });
        servicelistai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/my/servicelistai", null);
            }
        });

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/my/settings", null);
            }
        });

        helpFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example/zh/pixelbot/my/help-feedback", null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the profile, pets and devices every time the fragment resumes.
        initData();
    }

    @Override
    public void initData() {
        // The three requests are independent and their responses can land in any order; each one
        // updates only its own views.
        requestUser();
        getPetInfos();
        getMyDevices();
    }

    private void requestUser() {
        // On success the parsed user is stored as the current user before userUI is posted,
        // because userUI reads it back from UserManager rather than from this response.
        NetworkManager.getInstance().get("web/profile/paas/user/v1/user/self", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                Gson gson = new Gson();
                User user = gson.fromJson(response, User.class);
                UserManager.getInstance().setCurrentUser(user);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userUI();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // An error whose message contains "8-" sends the user to the site root in a web
                // view; any other error is dropped and the header keeps what it showed before.
                if (e.getMessage().contains("8-")) {
                    StartWebViewActivity.startAct(mBaseActivity, "https://ipc-app.example");
                }
            }
        });
    }


    private void userUI() {
        User user = UserManager.getInstance().getCurrentUser();
        // With no current user, nothing is shown and neither storage query is started.
        if (user == null) {
            return;
        }

        this.user_name.setText(user.getNickname());
        this.user_bio.setText(user.getDesc());
        loadImageFromUrl(user.getAvatar(), this.user_avatar);
        Context context = ALiApplication.getContext();

        // Gallery usage is the size under "gallery/<user id>". Memory usage below uses another
        // bucket, its own STS path and "memory/<user id>". Both are asked anew, so neither old size
        // counts until its new one arrives.
        gallerySize = -1L;
        memorySize = -1L;
        // initOss hands a client to the lambda, which asks getSize about the given bucket and
        // prefix; the reported size is stored and calAndDisplayUsedSpace is tried, which shows
        // nothing until the other query has also reported.
        OssUtils.initOss(context, "oss-accelerate.aliyuncs.com", "web/ipc/saas/gallery/v1/sts",
                oss -> oss.getSize("example-gallery-prod", "gallery/" + user.get_id(), sz -> {
                    gallerySize = sz;
                    Log.i(MyFragment.class.getName(), "gallerySize:" + gallerySize);
                    calAndDisplayUsedSpace();
                })
        );
        OssUtils.initOss(context, "oss-accelerate.aliyuncs.com", "web/ipc/saas/cloud-storage/v1/memory/sts",
                oss -> oss.getSize("example-cloudstorage-1d", "memory/" + user.get_id(), sz -> {
                    memorySize = sz;
                    Log.i(MyFragment.class.getName(), "memorySize:" + memorySize);
                    calAndDisplayUsedSpace();
                })
        );
    }

    /**
     * Blurs a copy scaled to 70% on each side, e.g. a 1000×600 source becomes 700×420, which cuts
     * the pixel work before blurring. ScriptIntrinsicBlur accepts radii above 0 and up to 25, so
     * 24f is close to its limit, and Element.U8_4 expects 8-bit four-channel pixels.
     */
    private Bitmap blur(Context context, Bitmap bitmap, float radius) {
        Bitmap downscaledBitmap = Bitmap.createScaledBitmap(bitmap,
                Math.round(bitmap.getWidth() * 0.7f),
                Math.round(bitmap.getHeight() * 0.7f),
                true);
        // Destination of the blur: its pixels are overwritten by copyTo, and it is the bitmap
        // returned to the caller.
        Bitmap outputBitmap = Bitmap.createBitmap(downscaledBitmap);

        RenderScript rs = RenderScript.create(context);
        Allocation tmpIn = Allocation.createFromBitmap(rs, downscaledBitmap);
        Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        theIntrinsic.setRadius(radius);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // The allocations, script and RenderScript context are created and released within each
        // call, so nothing native outlives it.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        rs.destroy();
        return outputBitmap;
    }

    private User getUserInfo() {
        return userManager.getCurrentUser();
    }

    /**
     * Gson fills these by field name, so data and the PetData fields must match the response's
     * JSON keys; PetData is also the item type that MyPetAdapter binds.
     */
    static class PetsResp {
        private List<PetData> data;

        static class PetData {
            public String avatar, birthday, gender, name;

        }
    }

    private void getPetInfos() {
        networkManager.get("web/ipc/saas/pet/v1/list", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(MyFragment.class.getName(), "response:" + response);
                Gson gson = new Gson();
                PetsResp petsResp = gson.fromJson(response, PetsResp.class);
                // Parsing happens in the callback; only the view work is posted to the handler.
                List<PetsResp.PetData> pets = petsResp.data;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 检查Activity状态
                        Activity activity = getActivity();
                        // The callback can arrive after the fragment has left its activity, and
                        // requireContext below would then throw, so the update is skipped.
                        if (activity == null) {
                            Log.e("MyFragment", "getPetInfos activity is not init or has been destroy");
                            return;
                        }
                        // Each response sets a new layout manager and adapter, replacing whatever
                        // the list showed before.
                        recyclerView.setLayoutManager(new LinearLayoutManager(mBaseActivity, LinearLayoutManager.HORIZONTAL, false));
                        recyclerView.setAdapter(new MyPetAdapter(requireContext(), pets));
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.e(MyFragment.class.getName(), e.getMessage(), e);
            }
        });
    }

    /**
     * Glide is tied to the activity's lifecycle, so the load stops along with it; the user
     * drawable is shown as a placeholder until the avatar loads. When the fragment is not
     * attached, the image view is left as it is.
     */
    private void loadImageFromUrl(String imageUrl, ImageView imageView) {
        if (isAdded() && getActivity() != null) {
            // 使用Glide加载图片
            Glide.with(getActivity())
                    .load(imageUrl)
                    .fitCenter() // 缩放适应
                    .placeholder(R.drawable.user)
                    .into(imageView);
        } else {
            Log.d("MyFragment", "");
        }
    }



    /**
     * Matches a response shaped as data.list, where list is an array of DeviceInfoBean.
     */
    static class DevicesResp {
        DeviceData data;

        static class DeviceData {
            List<DeviceInfoBean> list;
        }
    }

    private void getMyDevices() {
        PreferenceUtils.getInstance().getStringValue("access_token");
        // 执行 NetworkManager.get 请求
        networkManager.get("web/device/paas/device/v2/device/available", null, new NetworkManager.NetworkCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(MyFragment.class.getName(), "response:" + response);
                Gson gson = new Gson();
                DevicesResp devicesResp = gson.fromJson(response, DevicesResp.class);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // 检查Activity是否仍然有效
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            Log.d("MyFragment", "getMyDevices failed. activity is not ready");
                            return;
                        }
                        // Only the list's size is used: it feeds the count label and the number of
                        // rows MyDeviceAdapter shows, and the device entries themselves are not
                        // passed on.
                        textDeviceCount.setText(devicesResp.data.list.size() + "个智能设备");
                        recyclerViewDevice.setLayoutManager(new LinearLayoutManager(mBaseActivity, LinearLayoutManager.HORIZONTAL, false));
                        recyclerViewDevice.setAdapter(new MyDeviceAdapter(requireContext(), devicesResp.data.list.size()));
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.e(MyFragment.class.getName(), e.getMessage(), e);
            }
        });
    }

    /**
     * Called from both storage callbacks; whichever reports second finds both sizes at 0 or above
     * and posts their sum. Until then a -1 in either field keeps the previous label untouched.
     */
    void calAndDisplayUsedSpace() {
        if (gallerySize < 0 || memorySize < 0) {
            return;
        }
        // The two byte counts are added before formatting, e.g. 1,048,576 gallery bytes plus
        // 524,288 memory bytes gives 1,572,864.
        String spaceSize = parseSpaceSize(gallerySize + memorySize, 2);
        Log.i(MyFragment.class.getName(), "spaceSize:" + spaceSize);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The "B" suffix turns "1.50M" into "1.50MB" and a count under one kilobyte, such
                // as "500.00", into "500.00B".
                textSpace.setText(spaceSize + "B");
            }
        });
    }

    /**
     * Formats a byte count in steps of 1024: the unit index is floor(log2(bytes) / 10), since each
     * unit is 2^10 times the previous one. For 1,572,864 bytes, log2 is about 20.58, the index is
     * 2 ("M"), and 1,572,864 / 1024^2 = 1.5 gives "1.50M".
     */
    private String parseSpaceSize(long bytes, int decimals) {
        if (decimals < 0) {
            decimals = 2; // Default to two decimal places
        }
        String[] sizes = {"", "K", "M", "G", "T", "P", "E", "Z", "Y"};
        // 0 bytes gives log(0) = -Infinity, so clamp to the first unit
        int unitIdx = Math.max(0, (int) Math.floor(Math.log(bytes) / Math.log(2) / 10));
        Log.i(this.getClass().getName(), "unitIdx:" + unitIdx);
        // A long holds at most 2^63 - 1 bytes, whose log2 is just under 63 and whose index is 6
        // ("E"), so the entries past "E" are never reached; a negative count gives NaN, which
        // casts to index 0.
        String unit = sizes[unitIdx];
        double size = bytes / Math.pow(1024, unitIdx);
        // String.format uses the default locale, so the decimal separator can be a comma instead
        // of a dot.
        return String.format("%." + decimals + "f", size) + unit;
    }
}
