/*
 * Gives fragments a root view field, the host activity and two abstract setup hooks, which
 * subclasses call themselves.
 */
package base;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Fragment 基类。子类在 onCreateView 中填充并保留 mRootView，并自行调用 initView/initData；
 * mBaseActivity 在 onAttach 时取得宿主 Activity。
 */
public abstract class BaseFragment extends Fragment {
    protected ViewGroup mRootView;
    protected Activity mBaseActivity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Set again on every attach, so a fragment that is attached again gets its new host.
        mBaseActivity = requireActivity();
    }

    public abstract void initView();

    public abstract void initData();
}
