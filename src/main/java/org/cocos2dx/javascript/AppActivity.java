/*
 * Creates the Cocos2d-x game activity, then passes it to SdkProvider.init so the SDK is set up as
 * soon as the activity exists.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.tallanex.codeworld.m4399.SdkProvider;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkProvider.init(this);
    }
}
