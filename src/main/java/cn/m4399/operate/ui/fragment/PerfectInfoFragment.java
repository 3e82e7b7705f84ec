/*
 * Shows a form where the signed-in user edits real name, birthday, QQ and phone, next to a
 * read-only nickname with the user's ID. onCreateView binds the views, then loadProfile fetches
 * the stored profile through PersonalInfoManager and fills the editors. Text-change listeners make
 * the submit area clickable only when all four fields are filled and differ from that profile.
 * Submitting from the navigation bar or from the exit dialog reads trimmed inputs, validates them,
 * locks the editors and posts the values; the callback unlocks the editors and leaves the page on
 * success. The four value fields are shared state refreshed by readInputs, which must run before
 * validateInputs or isProfileChanged reads them.
 */
package cn.m4399.operate.ui.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.m4399.operate.OperateSession;
import cn.m4399.operate.PersonalInfo;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.control.accountcenter.PersonalInfoManager;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.ui.widget.CommonEditView;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.thirdparty.smoothprogressbar.SmoothProgressBar;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;

/**
 * Perfect Information Fragment
 */
public class PerfectInfoFragment extends Fragment implements View.OnClickListener {
    private CommonEditView nicknameEdit;
    private CommonEditView realnameEdit;
    private CommonEditView qqEdit;
    private CommonEditView birthdayEdit;
    private CommonEditView phoneEdit;
    private LinearLayout leftGroup;
    private LinearLayout rightGroup;
    private SmoothProgressBar progressBar;
    private ProgressBar submitLoading;
    /**
     * Today's date, filled in by loadProfile, with month counted from 1.
     */
    private int year, month, day;
    /**
     * Year, month (1-based) and day used to seed the date picker; replaced by the parsed birthday
     * once that field has text.
     */
    private int[] date = new int[3];
    private CommonAlertDialog dialog;
    private PersonalInfoManager controller;
    // Compared as empty until the fetch brings the profile (and when it fails)
    private PersonalInfo profile = new PersonalInfo(new JSONObject());
    /**
     * Trimmed copies of the four editable fields, valid only as of the last readInputs call.
     */
    private String realnameValue;
    private String birthdayValue;
    private String qqValue;
    private String phoneValue;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        controller = new PersonalInfoManager();
        View view = inflater.inflate(ResourceUtils.getLayoutId("m4399_ope_perfect_info_fragment"), container, false);
        progressBar = (SmoothProgressBar) view.findViewById(ResourceUtils.getId("smooth_progressbar"));
        // Starts the bar at a random point from 0 to 99 while the profile loads; the fetch
        // callback sets it to 100.
        progressBar.setProgress((int)(Math.random() * 100));

        leftGroup = (LinearLayout) view.findViewById(ResourceUtils.getId("navigation_left"));
        rightGroup = (LinearLayout) view.findViewById(ResourceUtils.getId("navigation_right_view_group"));
        submitLoading = (ProgressBar)view.findViewById(ResourceUtils.getId("navigation_submit_loading"));
        nicknameEdit = (CommonEditView)view.findViewById(ResourceUtils.getId("perfect_nickname"));
        realnameEdit = (CommonEditView)view.findViewById(ResourceUtils.getId("perfect_realname"));
        qqEdit = (CommonEditView)view.findViewById(ResourceUtils.getId("perfect_qq"));
        birthdayEdit = (CommonEditView)view.findViewById(ResourceUtils.getId("perfect_birthday"));
        phoneEdit = (CommonEditView)view.findViewById(ResourceUtils.getId("perfect_phone"));
        // Submit stays off until a text change shows a complete form that differs from the
        // profile.
        rightGroup.setClickable(false);

        resetErrors();
        bindListeners();
        loadProfile();
        return view;
    }

    private void bindListeners() {
        leftGroup.setOnClickListener(this);
        rightGroup.setOnClickListener(this);
        birthdayEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        // All four listeners use the same test. isAnyFieldEmpty runs first and calls readInputs,
        // so isProfileChanged then compares fresh values. The nickname has no listener because it
        // is never submitted.
        realnameEdit.setOnTextChangedListener(new CommonEditView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                if (isAnyFieldEmpty() || !isProfileChanged()) {
                    rightGroup.setClickable(false);
                } else {
                    rightGroup.setClickable(true);
                }
            }
        });
        birthdayEdit.setOnTextChangedListener(new CommonEditView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                if (isAnyFieldEmpty() || !isProfileChanged()) {
                    rightGroup.setClickable(false);
                } else {
                    rightGroup.setClickable(true);
                }
            }
        });
        qqEdit.setOnTextChangedListener(new CommonEditView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                if (isAnyFieldEmpty() || !isProfileChanged()) {
                    rightGroup.setClickable(false);
                } else {
                    rightGroup.setClickable(true);
                }
            }
        });
        phoneEdit.setOnTextChangedListener(new CommonEditView.TextChangeListener() {
            @Override
            public void onTextChanged(String text) {
                if (isAnyFieldEmpty() || !isProfileChanged()) {
                    rightGroup.setClickable(false);
                } else {
                    rightGroup.setClickable(true);
                }
            }
        });
    }

    private void resetErrors() {
        nicknameEdit.setupNickname();
        realnameEdit.setupRealName();
        qqEdit.setupQq();
        birthdayEdit.setupBirthday();
        phoneEdit.setupPhone();
    }

    /**
     * The nickname is not filled here; loadProfile sets it from the session.
     */
    private void fillFromProfile() {
        realnameEdit.setTextContent(profile.getRealName());
        qqEdit.setTextContent(profile.getQq());
        birthdayEdit.setTextContent(profile.getBirthday());
        phoneEdit.setTextContent(profile.getPhone());
    }

    /**
     * Checks run in order, and the first failure shows its toast and returns false. Example: a
     * real name "Li" fails the first check, so the birthday, QQ and phone checks never run.
     */
    private boolean validateInputs() {
        if (!StringUtils.matches("[\u4e00-\u9fa5]+", realnameValue)) {
            ToastUtils.show(getActivity(), ResourceUtils.getString("m4399_ope_bind_id_real_name_limit_chinese"));
            return false;
        }
        // Only emptiness is checked, since the date picker writes the text in yyyy-MM-dd form.
        if (birthdayValue.length() == 0) {
            ToastUtils.show(getActivity(), ResourceUtils.getString("m4399_ope_perfect_info_birthday_length_wrong"));
            return false;
        }
        // Letters, digits, dots and @ are accepted, so both numeric QQ numbers and email-style
        // accounts pass.
        if (!StringUtils.matches("^[a-zA-Z\\d.@]+$", qqValue)) {
            ToastUtils.show(getActivity(), ResourceUtils.getString("m4399_ope_perfect_qq_wrong"));
            return false;
        }
        // Only the length is checked, so any 11 characters pass here.
        if (phoneValue.length() != 11) {
            ToastUtils.show(getActivity(), ResourceUtils.getString("m4399_ope_perfect_info_phone_length_wrong"));
            return false;
        }
        return true;
    }

    /**
     * Refreshes the value fields as a side effect, which the change listeners rely on.
     */
    private boolean isAnyFieldEmpty() {
        readInputs();
        return TextUtils.isEmpty(realnameValue) || TextUtils.isEmpty(birthdayValue) ||
                TextUtils.isEmpty(qqValue) || TextUtils.isEmpty(phoneValue);
    }

    /**
     * Compares the last values read against the fetched profile; any one differing field counts as
     * a change.
     */
    private boolean isProfileChanged(){
        return !realnameValue.equals(profile.getRealName())
                ||!birthdayValue.equals(profile.getBirthday())
                || !qqValue.equals(profile.getQq())
                || !phoneValue.equals(profile.getPhone());
    }

    @Override
    public void onClick(View v) {
        // The view ids come from resource-name lookups, so they are compared at run time instead
        // of in a switch.
        if (v.getId() == ResourceUtils.getId("navigation_left")) {
            confirmExit();
        } else if (v.getId() == ResourceUtils.getId("navigation_right_view_group")) {
            trySubmit();
        }
    }
    private void enableEditors() {
        nicknameEdit.enableInput();
        realnameEdit.enableInput();
        qqEdit.enableInput();
        birthdayEdit.enableInput();
        phoneEdit.enableInput();
        // Re-enables submit whatever the field state is; the next text change recomputes it.
        rightGroup.setClickable(true);
        leftGroup.setClickable(true);
    }

    private void disableEditors() {
        nicknameEdit.disableInput();
        realnameEdit.disableInput();
        qqEdit.disableInput();
        birthdayEdit.disableInput();
        phoneEdit.disableInput();
        // Both navigation areas are locked while a request is in flight, so submit cannot be sent
        // twice.
        rightGroup.setClickable(false);
        leftGroup.setClickable(false);
    }

    private void showDatePicker() {
        // Example: "1990-05-07" splits to {1990, 5, 7}, and month 5 becomes 4 below because
        // DatePickerDialog counts months from 0.
        if (!TextUtils.isEmpty(birthdayEdit.getContent())) {
            date = StringUtils.splitToInts(birthdayEdit.getContent(), "-");
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), datePickListener, date[0], date[1] - 1,
                date[2]);
        datePickerDialog.show();
    }

    private DatePickerDialog.OnDateSetListener datePickListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
            // Turns the picker's 0-based month back to 1-based and pads month and day to two
            // digits. Example: year 1990, month 4, day 7 gives "1990-05-07".
            String monthString = "" + (selectedMonth + 1);
            String dayString = "" + selectedDay;
            if ((selectedMonth + 1) < 10) {
                monthString = "0" + monthString;
            }
            if (selectedDay < 10) {
                dayString = "0" + dayString;
            }
            birthdayEdit.setTextContent(selectedYear + "-" + monthString + "-" + dayString);
        }
    };
    private void readInputs() {
        realnameValue = realnameEdit.getContent().trim();
        birthdayValue = birthdayEdit.getContent().trim();
        qqValue = qqEdit.getContent().trim();
        phoneValue = phoneEdit.getContent().trim();
    }
    /**
     * Leaves at once when nothing changed; otherwise asks whether to submit before leaving.
     */
    private void confirmExit() {
        readInputs();
        if (isProfileChanged()) {
            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getActivity());
            builder.setMessage(ResourceUtils.getString("m4399_ope_perfect_info_dialog"))
                    .setNegativeButton(ResourceUtils.getString("m4399_ope_no_submit"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // "Don't submit" discards the edits and leaves.
                            goBack();
                        }
                    })
                    .setPositiveButton(ResourceUtils.getString("m4399_ope_perfect_info_submit"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Uses the values read in confirmExit. On invalid input validateInputs
                            // has already shown its toast, and the dialog is dismissed without
                            // leaving the page.
                            if (validateInputs()) {
                                // The dialog shows its own loading state; the submit callback
                                // hides and dismisses it.
                                dialog.showLoading();
                                submitInfo();
                            } else if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
            dialog = builder.create();
            dialog.show();
        } else {
            goBack();
        }
    }
    private void trySubmit() {
        readInputs();
        // Needs both valid and changed input; otherwise nothing is sent, and only the failed
        // validation shows a toast.
        if (validateInputs() && isProfileChanged()) {
            submitLoading.setVisibility(View.VISIBLE);
            submitInfo();
        }
    }
    private void submitInfo() {
        disableEditors();

        // The nickname is not sent; only the four editable fields are.
        RequestParams params = new RequestParams();
        params.put("personal_realname", realnameValue);
        params.put("personal_birthday", birthdayValue);
        params.put("personal_qq", qqValue);
        params.put("personal_phone", phoneValue);
        
        controller.submitPersonalInfo(params, new PersonalInfoManager.SubmitCallback() {
            @Override
            public void onSubmitResult(boolean success, String msg) {
                // The UI is restored before the activity check, so the editors unlock even when
                // the page can no longer navigate.
                enableEditors();
                submitLoading.setVisibility(View.GONE);
                // dialog is non-null only if the exit dialog was created, so this covers a submit
                // made from that dialog.
                if (dialog != null) {
                    dialog.hideLoading();
                    dialog.dismiss();
                }

                // Without an attached activity, the toast and goBack below would have no context.
                if (getActivity() == null) {
                    return;
                }
                
                if (success) {
                    ToastUtils.show(getActivity(), ResourceUtils.getString("m4399_ope_perfect_info_submit_success"));
                    // A successful submit leaves the page, as the exit dialog's submit path
                    // expects.
                    goBack();
                } else {
                    ToastUtils.show(getActivity(), msg);
                }
            }
        });
    }
    private void loadProfile() {
        // Initialize date parameters
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, so one is added to match the 1-based month showDatePicker
        // expects.
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DAY_OF_MONTH);
        date =new int[]{year, month , day};
        // nickname
        String nickname = OperateSession.getInstance().getUserInfo().getNick();
        // Falls back to the username when there is no nickname. Example: nick empty, username
        // "abc", uid 12 gives "abc(ID:12)".
        if (TextUtils.isEmpty(nickname)) {
            nicknameEdit.setTextContent(OperateSession.getInstance().getUserInfo().getUsername() + "(ID:" + OperateSession.getInstance().getUserInfo().getUid() + ")");
        } else {
            nicknameEdit.setTextContent(nickname + "(ID:" + OperateSession.getInstance().getUserInfo().getUid() + ")");
        }

        controller.fetchPersonalInfo(getActivity(), new PersonalInfoManager.InfoCallback() {
            @Override
            public void onInfoResult(boolean success, String msg, PersonalInfo personalInfo) {
                if (success) {
                    // Replacing profile changes the baseline that isProfileChanged compares
                    // against.
                    profile = personalInfo;
                    fillFromProfile();
                } else {
                    if (getActivity() != null) {
                        ToastUtils.show(getActivity(), msg);
                    }
                }
                // The bar completes and hides whether the fetch succeeded or failed.
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Finishes the activity when the back stack is empty; otherwise it pops the top entry to
     * return to the previous page.
     */
    private void goBack() {
        FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
        if(supportFragmentManager.getBackStackEntryCount() == 0){
            getActivity().finish();
        } else {
            supportFragmentManager.popBackStack();
        }
    }
}
