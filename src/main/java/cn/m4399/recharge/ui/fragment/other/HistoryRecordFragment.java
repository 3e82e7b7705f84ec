/*
 * Lists the user's past orders held by OrderHistoryLoader and refreshes them when the page opens.
 * loadData takes the loader, then onCreateView inflates the page, sets up the nav bar and starts
 * the load with this fragment as the OrderListener. The listener callbacks drive the progress bar
 * and then read the loader's records. The page shows either a list of OrderRecordRow views or an
 * empty notice.
 */
package cn.m4399.recharge.ui.fragment.other;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OrderHistoryLoader;
import cn.m4399.operate.OrderListener;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.recharge.model.HistoryOrder;
import cn.m4399.recharge.thirdparty.smoothprogressbar.SmoothProgressBar;
import cn.m4399.recharge.ui.fragment.abs.BaseFragment;
import cn.m4399.recharge.ui.widget.OrderRecordRow;
import cn.m4399.recharge.ui.widget.RechargeNavBarView;

public class HistoryRecordFragment extends BaseFragment implements OrderListener {
	
	/**
	 * Set in loadData; loadRecords needs it to be non-null.
	 */
	private OrderHistoryLoader recordLoader;
	private ListView orderList;
	private HistoryOrder[] records;
	private SmoothProgressBar progressBar;

	private void initNavBar(){
		navBar = (RechargeNavBarView) rootView.findViewById(ResourceUtils.getId("nav"));
		navBar.setLeftText(ResourceUtils.getString("m4399_rec_my_order"));
		navBar.setHelpVisible(false);

		navBar.setOnClickListener(new RechargeNavBarView.NavListener() {

			@Override
			public void onLeftClick() {
				getActivity().onBackPressed();
			}

			@Override
			public void onRightClick() {
			}
		});
	}

	@Override
	protected void loadData() {
		recordLoader = OrderHistoryLoader.getInstance();
	}

	protected void loadRecords() {
		// The progress bar is looked up before loading starts, because every callback below uses
		// it.
		progressBar = (SmoothProgressBar) rootView.findViewById(ResourceUtils.getId("smooth_progressbar"));
		recordLoader.load(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (finishIfExpired()) {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		rootView = inflater.inflate(
				BaseFragment.getLayoutId("m4399_rec_page_history_record"),
                container, false);
		initNavBar();
		loadRecords();
		return rootView;
	}

	@Override
	public void onRefreshStart() {
		// Shows an arbitrary value from 0 to 99 as a sign of activity, not real progress.
		progressBar.setProgress((int) (Math.random() * 100));
	}

	@Override
	public void onSuccess(HistoryOrder record) {
		onFailure(0); // 刷新完成，与失败时一样显示本地记录
	}

	@Override
	public void onFailure(int code) {
		// Reached on failure and, through onSuccess, on success. In both cases it ends the
		// progress and renders whatever records the loader now holds; the code argument is not
		// used.
		progressBar.setProgress(100);
		progressBar.setVisibility(View.GONE);
		records = recordLoader.getRecords();

		// A null or empty array shows tv_no_record and hides the list container.
		if (records == null || records.length <= 0) {
			TextView findView = (TextView) findView("tv_no_record");
			findView.setVisibility(View.VISIBLE);

			LinearLayout recordContainer = (LinearLayout) findView("ll_record_container");
			recordContainer.setVisibility(View.GONE);
		} else {
			Logger.info("After refresh, %d record found.", records.length);
			orderList = (ListView) findView("lv_order_list");
			if (orderList != null) {
				orderList.removeAllViewsInLayout();
				orderList = (ListView) findView("lv_order_list");
				// A new adapter is bound on each refresh, and it reads the records field when it
				// is called.
				orderList.setAdapter(new RecordAdapter());
			}
		}
	}

	private class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return records.length;
		}

		@Override
		public Object getItem(int position) {
			return records[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new OrderRecordRow for each row, ignoring convertView, and passes the row's
			// position to it.
			convertView = new OrderRecordRow(getActivity(), records[position], position);
			return convertView;
		}

	}
}
