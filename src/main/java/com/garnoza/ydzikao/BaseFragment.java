package com.garnoza.ydzikao;

import android.support.v4.app.Fragment;

import com.garnoza.ydzikao.net.BaseAsyncTask;

/**
 * Base of the app's fragments; their background work runs through the hosting BaseActivity, so it
 * is cancelled with that screen.
 */
public class BaseFragment extends Fragment {

    /**
     * Implemented by the main tabs that MainActivity asks to reload.
     */
    public interface OnPage {
        void refreshPage();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * Does nothing once the fragment has left its activity.
     */
    public void putAsyncTask(BaseAsyncTask.Listenner listenner) {
        BaseActivity activity = getBaseActivity();
        if (activity != null) {
            activity.putAsyncTask(listenner);
        }
    }
}
