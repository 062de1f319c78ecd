/*
 * Calls onFirstUserVisiable from whichever of onResume and onHiddenChanged first finds the
 * fragment both resumed and shown. A flag then blocks every later call.
 */
package base;

/**
 * 懒加载 Fragment 基类：页面第一次对用户可见时（已 resume 且未被 hide）回调 onFirstUserVisiable，只回调一次。
 */
public abstract class BaseLazyFragment extends BaseFragment {
    private boolean isFirstVisible = true;

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            checkFirstVisible();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment that is shown while paused does nothing here; onResume handles that
        // case later.
        if (!hidden && isResumed()) {
            checkFirstVisible();
        }
    }

    private void checkFirstVisible() {
        if (isFirstVisible) {
            isFirstVisible = false;
            onFirstUserVisiable();
        }
    }

    protected abstract void onFirstUserVisiable();
}
