/*
 * Wraps a single CustomWebFragment configured from two extras. The fragment's close callback
 * finishes the activity, and back presses are sent to the fragment while its view exists.
 */
package cn.m4399.operate.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ui.fragment.CustomWebCallback;
import cn.m4399.operate.ui.fragment.CustomWebFragment;

/**
 * 打开一个网页：extras "custom.web.url"（地址）与 "custom.web.title"（标题），页面关闭时结束本 Activity
 */
public class CustomWebActivity extends FragmentActivity {
    private CustomWebFragment webFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId("m4399_ope_activity_common"));

        String url = getIntent().getStringExtra("custom.web.url");
        String title = getIntent().getStringExtra("custom.web.title");
        int containerId = ResourceUtils.getId("framelayout");

        webFragment = new CustomWebFragment();
        // A missing title becomes an empty string rather than null.
        webFragment.setLeftTitle(title == null ? "" : title);
        webFragment.setUrl(url);
        // The fragment is given the same container id that the replace call below uses.
        webFragment.setContainerId(containerId);
        webFragment.enableBackButton();
        webFragment.setListener(new CustomWebCallback() {
            @Override
            public void onClose(CustomWebFragment fragment) {
                finish();
            }
        });
        getSupportFragmentManager().beginTransaction().replace(containerId, webFragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Before the fragment is attached, or after its view is gone, the default back behavior
        // applies instead of goBackOrClose.
        if (webFragment.isAdded() && webFragment.getView() != null) {
            webFragment.goBackOrClose();
        } else {
            super.onBackPressed();
        }
    }
}
