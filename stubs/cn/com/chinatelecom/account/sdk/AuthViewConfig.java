// Stand-in for China Telecom's one-key login SDK (cn.com.chinatelecom.account.sdk.AuthViewConfig):
// logo, privacy text with its link ranges and the privacy dialog, as the builder was given them.
package cn.com.chinatelecom.account.sdk;

import java.util.ArrayList;
import java.util.List;

public class AuthViewConfig {
    private final Builder b;

    private AuthViewConfig(Builder builder) {
        this.b = builder;
    }

    @Override
    public String toString() {
        return "AuthViewConfig{logo=" + b.logo + ", privacy=" + b.privacyText + ", ctLink=" + b.ctLink
                + ", dialog=" + b.dialog + ", dialogPrivacy=" + b.dialogPrivacyText + ", dialogCtLink=" + b.dialogCtLink
                + ", customLinks=" + b.customLinks + "}";
    }

    public static class Builder {
        String logo;
        String privacyText;
        String ctLink;
        String dialog;
        String dialogPrivacyText;
        String dialogCtLink;
        final List<String> customLinks = new ArrayList<String>();

        public Builder setLogoView(int viewId, int drawableId, int width, int height, boolean hidden, int offsetY) {
            logo = viewId + ":" + drawableId + " " + width + "x" + height + (hidden ? " hidden" : "") + " y=" + offsetY;
            return this;
        }

        public Builder setPrivacyTextView(int viewId, String text, int color, int sizeDp) {
            privacyText = viewId + ":" + text + " color=" + color + " size=" + sizeDp;
            return this;
        }

        public Builder setCtAccountPrivacyProtocolLink(int start, int end, int style) {
            ctLink = range(start, end) + " style=" + style;
            return this;
        }

        public Builder setDialogView(int layoutId, int backgroundId, int style, int sizeDp) {
            dialog = layoutId + " bg=" + backgroundId + " style=" + style + " size=" + sizeDp;
            return this;
        }

        public Builder setDialogPrivacyText(int viewId, String text, int color, int sizeDp) {
            dialogPrivacyText = viewId + ":" + text + " color=" + color + " size=" + sizeDp;
            return this;
        }

        public Builder setDialogCtAccountPrivacyProtocolLink(int start, int end, int style) {
            dialogCtLink = range(start, end) + " style=" + style;
            return this;
        }

        public Builder setDialogCustomPrivacyProtocolLink(int start, int end, int style, String title, String url) {
            customLinks.add(range(start, end) + " style=" + style + " " + title + " -> " + url);
            return this;
        }

        private static String range(int start, int end) {
            return "[" + start + "," + end + ")";
        }

        public AuthViewConfig build() {
            return new AuthViewConfig(this);
        }
    }
}
