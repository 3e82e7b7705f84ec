/*
 * Base Android support fragment for the recharge pages, holding a FragmentHost callback target,
 * the inflated root view, the current order and the time of the last accepted pay tap. The
 * lifecycle drives it in order. onAttach swaps the placeholder host for the activity when that
 * activity implements FragmentHost. onCreate calls the subclass's loadData only while the session
 * is configured, and onActivityCreated wires the shared click listeners unless the page has
 * expired. Static helpers resolve resources by name, and two dialog helpers build BaseDialog
 * popups.
 */
package cn.m4399.recharge.ui.fragment.abs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.common.control.BaseDialog;
import cn.m4399.operate.ActivityGuard;
import cn.m4399.operate.RechargeSettings;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.SdkActivityHolder;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;

public abstract class BaseFragment extends Fragment {
    protected FragmentHost host;
    protected RechargeNavBarView navBar;

    /**
     * Must be assigned by the subclass in onCreateView; findView dereferences it, so a lookup
     * before then throws a NullPointerException.
     */
    protected View rootView;

    /**
     * Time in milliseconds of the last pay tap that checkPayCooldown accepted; 0 means no tap has
     * been accepted yet.
     */
    protected long lastPayClickTime = 0;

    protected Order order;

    /**
     * The placeholder host returns state 0, reports pay as disabled and ignores every other
     * callback until onAttach replaces it.
     */
    public BaseFragment() {
        this.host = new FragmentHost() {

            public int getState() {
                return 0;
            }

            public void setState(int state) {

            }


            public void onFragmentResult(BaseFragment fragment,
                                         int resultCode) {

            }


            public void setSelectedCard(int cardType) {

            }


            public void onFragmentCancel(BaseFragment fragment,
                                         int resultCode) {

            }


            public boolean isPayEnabled() {
                return false;
            }
        };
    }

    /**
     * Resolves a resource id from its string name and type through ResourceUtils; the typed
     * helpers below only fix the type argument.
     */
    public static int getResId(String resName, String resType) {
        return ResourceUtils.getIdentifier(resName, resType);
    }

    public static int getColorId(String Name) {
        return getResId(Name, "color");
    }

    public static int getDrawableId(String Name) {
        return getResId(Name, "drawable");
    }

    public static int getViewId(String Name) {
        return getResId(Name, "id");
    }

    public static int getLayoutId(String Name) {
        return getResId(Name, "layout");
    }

    public static int getStringId(String Name) {
        return getResId(Name, "string");
    }

    public static String getResString(String itemName) {
        return ResourceUtils.getString(itemName);
    }

    public static int getStyleId(String Name) {
        return getResId(Name, "style");
    }

    /**
     * Called from onCreate only when the session is valid, so subclasses load their model here
     * before any view exists.
     */
    protected abstract void loadData();

    /**
     * Valid only when the activity holder and recharge settings singletons exist and the settings
     * report being configured.
     */
    private boolean isSessionValid() {
        if ((SdkActivityHolder.getInstance() == null)
                || (SdkActivityHolder.getInstance() == null)
                || (RechargeSettings.getInstance() == null)
                || (!RechargeSettings.getInstance().isConfigured())) {
            return false;
        }
        return true;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When finishIfExpired returns true the page is not usable, so no listeners are attached.
        if (!finishIfExpired()) {
            initClickListeners();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a host activity replaces the placeholder; attaching to any other activity keeps the
        // no-op host and its state 0.
        if ((activity instanceof FragmentHost)) {
            host = ((FragmentHost) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipping loadData leaves subclass fields unset; the later finishIfExpired check closes
        // such a page.
        if (isSessionValid()) {
            loadData();
        }

    }

    protected void showInstructionDialog(String title, String instruction) {
        // Inflated without a parent, and the text passes through StringUtils.formatText; the
        // dialog's only button closes it.
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(ResourceUtils.getLayoutResId("m4399_rec_dialog_instruction"), null);
        TextView instruView = (TextView) view.findViewById(BaseFragment.getViewId("instruction"));
        if (instruView != null) {
            instruView.setText(StringUtils.formatText(instruction));
        }
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setCustomView(view).setTitle(title).
                setNegativeButton(getResString("m4399_rec_ins_close"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        builder.create().show();
    }

    protected void showCallDialog(final String phoneNum) {
        // Confirm-before-call dialog: the positive button dials the given number, and the negative
        // one only dismisses.
        ViewGroup view = (ViewGroup) LayoutInflater.from(getActivity()).inflate(ResourceUtils.getLayoutResId("m4399_rec_dialog_ask_phone"), null);
        BaseDialog.Builder builder = new BaseDialog.Builder(getActivity());
        builder.setCustomView(view)
                .setNegativeButton(getResString("m4399_rec_call_cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(getResString("m4399_rec_call_ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BaseFragment.this.callPhone(phoneNum);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Returns true when setup should stop. An activity that ActivityGuard reports invalid is left
     * as it is, while an unconfigured session shows a toast and finishes the activity.
     */
    protected boolean finishIfExpired() {
        if (ActivityGuard.isInvalid(getActivity())) {
            return true;
        }
        if (!isSessionValid()) {
            ToastUtils.show(getActivity(), "页面已过期");
            getActivity().finish();
            return true;
        }
        return false;
    }

    /**
     * Lets a pay tap through only if none was accepted in the previous 2500 ms. Rejected taps show
     * a toast and leave the timestamp alone, so the window counts from the last accepted tap. For
     * example, taps at 10000, 12000 and 12600 ms give pass, reject (2000 apart) and pass (2600
     * apart). A gap of exactly 2500 ms is rejected.
     */
    protected boolean checkPayCooldown() {
        long cur = System.currentTimeMillis();
        if (lastPayClickTime == 0) {
            lastPayClickTime = cur;
        } else {
            if (cur - lastPayClickTime > 2500) {
                lastPayClickTime = cur;
            } else {
                Toast.makeText(getActivity(), getResString("m4399_rec_too_frequent_pay"), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to the host, so this returns 0 until a FragmentHost activity is attached.
     */
    public final int getState() {
        return this.host.getState();
    }

    /**
     * Reads the shared Order instance, not this fragment's order field.
     */
    protected boolean hasAmount() {
        return !StringUtils.isEmpty(Order.getInstance().getSubject());
    }

    public void finishPage() {
        getActivity().finish();
    }

    protected void initClickListeners() {
        LinearLayout cancelLayout = (LinearLayout) findView("sdk_cancel");
        if (cancelLayout != null) {
            cancelLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View clickView) {
                    BaseFragment.this.finishPage();
                }
            });
        }
        TextView callTV = (TextView) findView("sdk_telephone");
        if (callTV != null) {
            callTV.setOnClickListener(new View.OnClickListener() {
                public void onClick(View callView) {
                    // The number dialled is whatever the view shows at tap time, as set by the
                    // page.
                    final String phoneNum = ((TextView) callView).getText().toString();
                    showCallDialog(phoneNum);
                }
            });
        }
    }

    /**
     * Uses the CALL action, which places the call directly rather than opening the dialer; Android
     * requires the CALL_PHONE permission for it.
     */
    private void callPhone(String phoneStr) {
        Uri uri = Uri.parse("tel:" + phoneStr);
        Intent intent = new Intent("android.intent.action.CALL", uri);
        intent.setData(uri);
        startActivity(intent);
    }

    public View findView(String id) {
        return this.rootView.findViewById(BaseFragment.getViewId(id));
    }

    protected String getResultMessage(int resultCode) {
        return PayResult.messageOf(resultCode);
    }


    /**
     * Implemented by the hosting activity, which owns the current pay-type state, receives results
     * and cancels, and learns which card a page selected.
     */
    public static abstract interface FragmentHost {
        public abstract int getState();

        public abstract void setState(int state);

        public abstract void onFragmentResult(BaseFragment fragment,
                                              int resultCode);

        public abstract void setSelectedCard(int cardType);

        public abstract void onFragmentCancel(BaseFragment fragment,
                                              int resultCode);

        public abstract boolean isPayEnabled();
    }

}
