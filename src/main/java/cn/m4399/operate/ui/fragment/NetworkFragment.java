package cn.m4399.operate.ui.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.widget.CommonNavView;
import cn.m4399.operate.ui.widget.NetworkErrorView;

import java.util.List;

/**
 * Encapsulating a wrapper for network failure
 */
public class NetworkFragment extends Fragment {
    // Content shown in place of this page once the network is back
    private Fragment contentFragment;
    // Whether the next resume is the first one after the view was created
    private boolean firstResume = true;
    // Type of network error
    private int errorType;
    // Title on the navigation bar
    private String navTitle = "";
    // Upper right button text on the navigation bar
    private String navRightText = "";
    // Navigation bar
    private CommonNavView navView = null;
    // Shown in case of network failure
    private Toast toast;
    // Network failure page
    private NetworkErrorView errorView;
    /**
     * Container whose fragment is swapped for the content fragment. It falls back to the
     * "framelayout" id when the argument is absent, and stays 0 when there are no arguments at
     * all.
     */
    private int containerId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the activity is invalid, the view comes from the base implementation and none of
        // the fields below are set.
        if (!ActivityGuard.isInvalid(getActivity())) {
            View view = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_network_error"), container, false);

            Bundle bundle = getArguments();
            if (bundle != null) {
                // Read the type of network error
                errorType = bundle.getInt("error_type", 1);
                // Read the title
                navTitle = bundle.getString("nav_title") != null ? bundle.getString("nav_title") : "";
                // Read the right button title, defaulting to the close text
                navRightText = bundle.getString("nav_right") != null ? bundle.getString("nav_right") : ResourceUtils.getString("m4399_ope_close");
                containerId = bundle.getInt("container_id", ResourceUtils.getId("framelayout"));
            }

            // Set up a header bar
            navView = (CommonNavView) view.findViewById(ResourceUtils.getId("webview_navigation_bar"));
            navView.setLeftText(navTitle);
            navView.setRightButton(navRightText);
            navView.setINavListener(new CommonNavView.NavListener() {
                @Override
                public void onClickLeft() {
                    if (getActivity() != null) {
                        goBack();
                    }
                }

                @Override
                public void onClickRight() {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            });

            // Set network failure to display content
            errorView = (NetworkErrorView) view.findViewById(ResourceUtils.getId("webview_network_error"));
            errorView.setCheckBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNetworkSettings(NetworkFragment.this);
                }
            });
            errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retry();
                }
            });

            // Initialize Toast
            toast = Toast.makeText(getActivity(), ResourceUtils.getString("m4399_ope_please_check_network"), Toast.LENGTH_SHORT);

            // Set the display of the failure status according to the specific reason for the failure
            showErrorState();

            // Marks the coming onResume as the first, so the page is not swapped out the moment it
            // appears. Only a later resume, such as coming back from the settings screen, checks
            // the network.
            firstResume = true;
            return view;
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        contentFragment = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps a pending "check network" toast from showing over whatever screen follows.
        if (toast != null) {
            toast.cancel();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only type 1 recovers by itself on resume. The other types wait for a tap on the error
        // view.
        if (!firstResume && DeviceUtil.isNetworkConnected(getActivity()) && errorType == 1) {
            replaceContentFragment();
        }
        firstResume = false;
    }
    /**
     * Set network failure Fragment
     */
    public void setContentFragment(Fragment contentFragment) {
        this.contentFragment = contentFragment;
    }

    /**
     * Reload, the retry is triggered after clicking the prompt
     */
    private void retry() {
        // A tap never reloads type 3; the unavailable state is just shown again.
        if (errorType == 3) {
            errorView.showUnavailable();
        } else {
            if (DeviceUtil.isNetworkConnected(getActivity())) {
                replaceContentFragment();
            } else {
                errorView.showNoNetwork();
                toast.show();
            }
        }
    }

    private void replaceContentFragment() {
        // Without a content fragment, retry and resume leave the error page in place.
        if (contentFragment == null) {
            return ;
        }
        // Swap this error page for the content fragment
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.replace(containerId, contentFragment);
        // Lets the swap go through even after the activity has saved its state, such as a tap just
        // before pausing. The cost is that the change can be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Back in the navigation bar: close the activity when nothing is left to pop, else pop the back stack
     */
    private void goBack() {
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        if(supportFragmentManager.getBackStackEntryCount() == 0){
            getActivity().finish();
        } else if(getActivity() != null) {
            supportFragmentManager.popBackStack();
        } else {
            getActivity().finish();
        }
    }
    private void openNetworkSettings(Fragment fragment) {
        // At API level 10 or lower, call up the wireless network settings, otherwise bring up the settings page
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            fragment.startActivity(intent);
        } else {
            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            fragment.startActivity(intent);
        }
    }
    /**
     * Type 3 shows unavailable and 2 shows no Wi-Fi. Everything else, including the default 1 and
     * the 0 left when there are no arguments, shows no network plus the toast.
     */
    private void showErrorState() {
        if (errorType == 3) {
            errorView.showUnavailable();
        } else if (errorType == 2) {
            errorView.showNoWifi();
        } else {
            errorView.showNoNetwork();
            toast.show();
        }
    }

}
