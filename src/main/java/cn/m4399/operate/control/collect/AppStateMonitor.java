/*
 * Polls whether the host app is active and reports each state change over HTTP. Each run reads
 * this process's importance from ActivityManager and combines it with the static currentState,
 * which setState can overwrite from outside with screen-off and unlock markers. Transitions go to
 * reportState, which also copies the state into HeartbeatReporter.state. Each poll ends by telling
 * an optional listener whether the app is in the background or the screen is off. DataCollector
 * schedules run at a fixed rate.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.content.Context;

import cn.m4399.operate.ActionReporter;
import cn.m4399.operate.ApiUrls;
import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class AppStateMonitor implements Runnable {

	/**
	 * Static, so every instance shares it; it starts at the launch marker so that the first run
	 * reports APP_DID_FINISH_LAUNCHING.
	 */
	private static String currentState = "APP_DID_FINISH_LAUNCHING";
	private Context context;
	private int lastImportance;
	private boolean screenOff;
	private ActivityManager activityManager;

	private void onScreenOff() {
		reportState("APP_WILL_RESIGN_ACTIVE");
		currentState = "APP_WILL_RESIGN_ACTIVE";
	}

	private void onLaunch() {
		reportState("APP_DID_FINISH_LAUNCHING");
		// Reports the launch but stores the active state, so later polls report only when
		// importance says otherwise.
		currentState = "APP_DID_BECOME_ACTIVE";
	}

	private void onUnlock() {
		reportState("APP_DID_BECOME_ACTIVE");
		currentState = "APP_DID_BECOME_ACTIVE";
	}

	public void setState(String state) {
		currentState = state;
	}

	public AppStateMonitor(Context context) {
		this.context = context;
		this.activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	private int getForegroundImportance() {
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// Returns 0 when the list is null or this package's process is absent; 0 matches none of
		// the importance constants tested, so resolveState treats it as resigned.
		if (appProcesses == null) return 0;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(context.getPackageName()))
				return appProcess.importance;
		}

		return 0;
	}

	@Override
	public void run() {

		int importance = getForegroundImportance();
		boolean became_active_but_keyguard = importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;

		// ActionReporter fires only on the poll where importance first turns to
		// IMPORTANCE_BACKGROUND, not on every poll that stays there.
		if (lastImportance != importance && became_active_but_keyguard) {
			(new ActionReporter()).report();
		}
		lastImportance = importance;

		if (currentState.equals("APP_DID_FINISH_LAUNCHING")) {
			onLaunch();
		}
		else if (currentState.equals("SCREEN_OFF")) {
			screenOff = true;
			onScreenOff();
		}
		else if (currentState.equals("SCREEN_UNLOCK")) {
			screenOff = false;
			// After unlock the app may still be behind another app; in that case the resigned
			// state is stored without a report.
			final String state = resolveState();
			if (state.equals("APP_DID_BECOME_ACTIVE"))
				onUnlock();
			else
				currentState = "APP_WILL_RESIGN_ACTIVE";
		}

		else {
			final String state = resolveState();

			// Only a change is reported, so steady polls send nothing.
			if (!currentState.equals(state)) {
				reportState(state);
				currentState = state;
			}
		}

		// Called on every poll, not only on changes.
		notifyListener(became_active_but_keyguard || screenOff);
	}

	private final String resolveState() {

		// While the screen is off the app counts as resigned, whatever its importance.
		if (screenOff) return "APP_WILL_RESIGN_ACTIVE";

		int importance = getForegroundImportance();

		// Foreground, perceptible and visible map to active; every other importance, including 0,
		// yields APP_WILL_RESIGN_ACTIVE.
		return (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				|| importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE_PRE_26
				|| importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
		) ? "APP_DID_BECOME_ACTIVE" : (importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
				|| importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
				|| importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY) ?
				"APP_WILL_RESIGN_ACTIVE"
				: "APP_WILL_RESIGN_ACTIVE";
	}

	private void reportState(String action) {

		// The heartbeat state is updated before the request, so it changes even when the POST
		// fails.
		updateReporterState(action);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(ApiUrls.STATE_REPORT_URL);
		try {

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", action));
			String deviceInfo = OperateSession.getInstance().buildJsonWithUserUid();
			params.add(new BasicNameValuePair("device", deviceInfo));

			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == 200) {
				String responseString = EntityUtils.toString(response.getEntity());
				// currentState is still the previous state here, because callers assign it after
				// this returns, so the log reads old ====> new.
				Logger.debug(currentState + "====>" + action + ": " + responseString + " at " + System.currentTimeMillis());
			}
		}
		catch (Exception e) {
			// Failures are only printed; the caller's state change still goes ahead.
			e.printStackTrace();
		}
		finally {
			// Each report builds its own client, so its connections are released here.
			httpClient.getConnectionManager().shutdown();
		}

	}

	public interface StateListener {
		void onStateChanged(boolean statement);
	}

	private StateListener listener;

	private void notifyListener(boolean stat) {
		if (listener != null)
			listener.onStateChanged(stat);
	}

	private void updateReporterState(String state) {
		HeartbeatReporter.state = state;
	}
}
