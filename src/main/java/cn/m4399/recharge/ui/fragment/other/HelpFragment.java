/*
 * Shows a help page with a nav bar, a hotline row, a customerQq row and a fixed list of six help
 * topics. onCreateView inflates the layout, initViews then finds the views and sets the adapter,
 * and bindListeners attaches click handlers to those views, so this order must hold. The nav bar's
 * right action swaps in HistoryRecordFragment on the back stack, and its left action goes back.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.DeviceUtil;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;

public class HelpFragment extends BaseFragment {

	private TextView clientPhone;
	private TextView customerQq;
	private ListView list;

	/**
	 * Requires initViews to have run first, because clientPhone and customerQq are null until
	 * then.
	 */
	private void bindListeners() {
		clientPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills in the dialer and does not place the call. The number is
				// the hotline string, then a comma that dialers treat as a pause, then the digit
				// 3.
				Intent intent = new Intent(
						Intent.ACTION_DIAL,
						Uri.parse(
								"tel:" + getResString("m4399_rec_hotline_4399") + "," + 3));
				// NEW_TASK lets the dialer start as a separate task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		customerQq.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Copies whatever text the customerQq view currently shows to the clipboard, then
				// confirms with a toast.
				DeviceUtil.copyToClipboard(getActivity(), customerQq.getText().toString());
				ToastUtils.show(getActivity(),
						ResourceUtils.getString("m4399_ope_copy_qq_success"));
			}
		});
	}

	/**
	 * Looks the bar up in rootView, so it must run after inflation. The left action goes back
	 * through the activity and the right action opens the order history.
	 */
	private void initNavBar() {
		navBar = (RechargeNavBarView) rootView.findViewById(ResourceUtils.getId("nav"));
		navBar.setLeftText(ResourceUtils.getString("m4399_rec_help_title"));
		navBar.setRightText(ResourceUtils.getString("m4399_rec_my_order"));
		navBar.setHelpVisible(false);
		navBar.setOnClickListener(new RechargeNavBarView.NavListener() {

			@Override
			public void onLeftClick() {
				getActivity().onBackPressed();
			}

			@Override
			public void onRightClick() {
				HistoryRecordFragment historyRecrodPage = new HistoryRecordFragment();
				FragmentTransaction transaction = getActivity().getSupportFragmentManager()
						.beginTransaction();
				// Using replace together with addToBackStack means back returns to this help page.
				// commitAllowingStateLoss avoids an exception if the activity's state has already
				// been saved.
				transaction.replace(ResourceUtils.getId("frag_content"), historyRecrodPage);
				transaction.addToBackStack(HistoryRecordFragment.class.getName());
				transaction.commitAllowingStateLoss();
			}
		});
	}

	protected void initViews() {
		initNavBar();
		clientPhone = (TextView) rootView.findViewById(ResourceUtils.getId("client_phone"));
		customerQq = (TextView) rootView.findViewById(ResourceUtils.getId("rec_customer_qq"));
		list = (ListView) rootView.findViewById(ResourceUtils.getId("lv"));
		HelpAdapter helpAdapter = new HelpAdapter();
		list.setAdapter(helpAdapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When finishIfExpired returns true, the base view is returned and no view here is looked
		// up or bound.
		if (finishIfExpired()) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		rootView = inflater.inflate(
				BaseFragment.getLayoutId("m4399_rec_help_layout"),
				container, false);
		initViews();
		bindListeners();
		return rootView;
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	protected void loadData() {
	}

	/**
	 * Six fixed entries, where each position selects one title and content string pair.
	 */
	class HelpAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return 6;
		}

		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is ignored, so rows never carry
			// state over from one another.
			View inflate = LayoutInflater.from(
					getActivity()).inflate(
							ResourceUtils.getLayout("m4399_rec_help_item"), null);
			TextView title = (TextView) inflate.findViewById(ResourceUtils.getId("title"));
			TextView content = (TextView) inflate.findViewById(ResourceUtils.getId("content"));
			switch (position) {
			case 0:
				title.setText(ResourceUtils.getString("m4399_rec_one_card_pass"));
				content.setText(ResourceUtils.getString("m4399_rec_one_card_pass_content"));
				break;
			case 1:
				title.setText(ResourceUtils.getString("m4399_rec_yidong_recharge"));
				content.setText(ResourceUtils.getString("m4399_rec_yidong_recharge_content"));
				break;
			case 2:
				title.setText(ResourceUtils.getString("m4399_rec_liantong_recharge"));
				content.setText(ResourceUtils.getString("m4399_rec_liantong_recharge_content"));
				break;
			case 3:
				title.setText(ResourceUtils.getString("m4399_rec_dianxin_recharge"));
				content.setText(ResourceUtils.getString("m4399_rec_dianxin_recharge_content"));
				break;
			case 4:
				title.setText(ResourceUtils.getString("m4399_rec_junka_recharge"));
				content.setText(ResourceUtils.getString("m4399_rec_junka_recharge_content"));
				break;
			case 5:
				title.setText(ResourceUtils.getString("m4399_rec_youbi_recahrge"));
				content.setText(ResourceUtils.getString("m4399_rec_youbi_recahrge_content"));
				break;

			// Not reached while getCount returns 6; such a row would show the layout's default
			// text.
			default:
				break;
			}
			return inflate;
		}
	}

}
