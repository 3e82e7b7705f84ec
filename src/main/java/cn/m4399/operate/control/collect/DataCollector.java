/*
 * Starts and stops background data collection. start schedules HeartbeatReporter and
 * AppStateMonitor on two single-thread schedulers and registers a screen receiver on the
 * application context; the receiver passes its events to the monitor through setState. stop
 * unregisters the receiver, stops anti-fraud collection and shuts both schedulers down.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OperateSession;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DataCollector {

	private Context context;
	private HeartbeatReporter heartbeatReporter;
	private AppStateMonitor stateMonitor;
	private ScheduledExecutorService gameWatcherExecutor;
	private ScheduledExecutorService heartbeatExecutor;

	private boolean started;

	public DataCollector(Context context) {
		this.context = context;
		stateMonitor = new AppStateMonitor(this.context);
		heartbeatReporter = new HeartbeatReporter(this.context);
	}

	private GameStateBroadcastReceiver screenReceiver;

	public class GameStateBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The monitor sees this value only on its next poll, up to the configured interval
			// later.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				stateMonitor.setState("SCREEN_OFF");
				Logger.debug("Screen off...");
			}
			else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				stateMonitor.setState("SCREEN_UNLOCK");
				Logger.debug("Unlock keyguard...");
			}
		}
	}

	private void registerScreenReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);

		screenReceiver = new GameStateBroadcastReceiver();

		this.context.getApplicationContext().registerReceiver(screenReceiver, filter);
	}

	public void start(JSONObject params) {
		// started is never reset, so a second start does nothing, even after stop.
		if (started)
			return;

		started = true;

		// Missing keys fall back to 20 s between heartbeats and 5 s between state polls; both
		// tasks first run immediately.
		int hbInterval = params.optInt("heartbeat_time_interval", 20);
		int scInterval = params.optInt("gamewatcher_time_interval", 5);
		Logger.debug("hbInterval : " + hbInterval + ", scInterval: " + scInterval);

		Logger.info(OperateSession.getInstance().getGameInfo().toString());

		gameWatcherExecutor = Executors.newScheduledThreadPool(1);
		heartbeatExecutor = Executors.newScheduledThreadPool(1);

		heartbeatExecutor.scheduleAtFixedRate(heartbeatReporter, 0, hbInterval, TimeUnit.SECONDS);
		gameWatcherExecutor.scheduleAtFixedRate(stateMonitor, 0, scInterval, TimeUnit.SECONDS);

		registerScreenReceiver();
	}

	public void applyConfig(JSONObject config) {
		// A null config starts with the defaults.
		start(config == null ? new JSONObject() : config);
	}

	public void stop() {
		try {
			if (screenReceiver != null)
				context.getApplicationContext().unregisterReceiver(screenReceiver);

			OperateSession.getInstance().getAntiFraud().stop();
		}
		catch (IllegalArgumentException argumentError) {
			Logger.debug("This broadcaster already unregisted.");
		}
		finally {
			screenReceiver = null;
			if (heartbeatExecutor != null)
				heartbeatExecutor.shutdown();
			if (gameWatcherExecutor != null)
				gameWatcherExecutor.shutdown();
		}
	}

}
