// Stand-in for China Telecom's one-key login SDK (cn.com.chinatelecom.account.sdk.AuthPageConfig):
// the authorization page's layouts, view ids, extend views and transitions, as the builder was given them.
package cn.com.chinatelecom.account.sdk;

import android.view.View;

import java.util.Arrays;

public class AuthPageConfig {
    private final Builder b;

    private AuthPageConfig(Builder builder) {
        this.b = builder;
    }

    @Override
    public String toString() {
        return "AuthPageConfig{layout=" + b.authLayout + ", views=" + Arrays.toString(b.authViews)
                + ", dialog=" + b.dialogLayout + Arrays.toString(b.dialogViews)
                + ", webview=" + b.webLayout + Arrays.toString(b.webViews)
                + ", extend=" + Arrays.toString(b.extendViews)
                + ", start=" + Arrays.toString(b.startTransition) + ", finish=" + Arrays.toString(b.finishTransition) + "}";
    }

    public static class Builder {
        int authLayout;
        int[] authViews;
        int dialogLayout;
        int[] dialogViews;
        int webLayout;
        int[] webViews;
        final int[] extendViews = new int[3];
        final View.OnClickListener[] extendListeners = new View.OnClickListener[3];
        int[] startTransition;
        int[] finishTransition;

        public Builder setAuthActivityLayoutId(int layoutId) {
            authLayout = layoutId;
            return this;
        }

        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginButton, int loading,
                                              int loginText, int otherLogin, int privacyCheckbox, int privacyText) {
            authViews = new int[]{navReturn, phone, brand, loginButton, loading, loginText, otherLogin, privacyCheckbox, privacyText};
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            dialogLayout = layoutId;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            dialogViews = new int[]{privacy, cancel, confirm};
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            webLayout = layoutId;
            return this;
        }

        public Builder setWebviewActivityViewIds(int navReturn, int progressBar, int webView) {
            webViews = new int[]{navReturn, progressBar, webView};
            return this;
        }

        public Builder setExtendView1(int viewId, View.OnClickListener listener) {
            return extend(0, viewId, listener);
        }

        public Builder setExtendView2(int viewId, View.OnClickListener listener) {
            return extend(1, viewId, listener);
        }

        public Builder setExtendView3(int viewId, View.OnClickListener listener) {
            return extend(2, viewId, listener);
        }

        private Builder extend(int index, int viewId, View.OnClickListener listener) {
            extendViews[index] = viewId;
            extendListeners[index] = listener;
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            startTransition = new int[]{enterAnim, exitAnim};
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            finishTransition = new int[]{enterAnim, exitAnim};
            return this;
        }

        public AuthPageConfig build() {
            return new AuthPageConfig(this);
        }
    }
}
