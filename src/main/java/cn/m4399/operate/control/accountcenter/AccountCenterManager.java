/*
 * Entry point for account actions: login, the auto-login setting, phone binding, real-name
 * authentication, the quit prompt, and opening forum, post or game detail pages in the external
 * game box app. Most instance methods hand off to the LoginController, PhoneBindManager or
 * AccountStore set up in the constructor, or read game and user data from the OperateSession
 * singleton. A static quitting flag, shared by all instances, posts messages to a main-looper
 * Handler so the float ball is shown or hidden on the UI thread. When the game box cannot handle
 * the needed intent, showDownloadGameBoxDialog offers a web page to download it.
 */
package cn.m4399.operate.control.accountcenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.List;

import cn.m4399.operate.NameAuthInfo;
import cn.m4399.operate.NameAuthManager;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSession;
import cn.m4399.operate.ResourceUtils;
import cn.m4399.operate.StringUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.AccountStore;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.widget.AlertDialogs;
import cn.m4399.operate.ui.widget.CommonAlertDialog;
import cn.m4399.operate.ui.widget.NameAuthenticationDialog;
import cn.m4399.operate.ui.widget.QuitAlertDialog;

public class AccountCenterManager {

	/**
	 * Shared by the whole process because it is static, so every instance and the static logout
	 * path see the same value. Only setQuitting writes it.
	 */
	private static boolean quitting;
	/**
	 * Bound to the main looper, so float ball changes run on the UI thread whatever thread calls
	 * setQuitting. Message 0 shows the ball and message 1 hides it.
	 */
	private static Handler callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
				case 0:
					OperateSession.getInstance().getFloatBall().show();
					break;
				case 1:
					OperateSession.getInstance().getFloatBall().hide();
					break;
			}
			// Returning false lets the Handler's own handleMessage run as well. That method is
			// empty here because the Handler is not subclassed.
			return false;
		}

	});

	public static void logout() {
		// Clears the session's user data. The setQuitting(false) that follows posts a hide message
		// only if a quit was in progress.
		OperateSession.getInstance().resetUserInfo();
		// 还原退出登录标志位
		setQuitting(false);
	}

	public static boolean isQuitting() {
		return quitting;
	}

	/**
	 * Setting true posts message 0 every time, even when the flag is already true. Setting false
	 * posts message 1 only when the flag changes from true to false. For example, true, true,
	 * false posts 0, 0, 1, while false, false posts nothing.
	 */
	public static void setQuitting(boolean quitting) {
		if (quitting) {
			// 标记退出游戏
			AccountCenterManager.quitting = quitting;
			callbackHandler.sendEmptyMessage(0);
		} else {
			// 仅在由退出状态恢复时通知
			if (quitting != AccountCenterManager.quitting) {
				callbackHandler.sendEmptyMessage(1);
			}

			// 标记当前未退出
			AccountCenterManager.quitting = quitting;
		}
	}

	private LoginController loginManager;
	private PhoneBindManager phoneBinder;
	private AccountStore accountStore;
	private OperateCenter.OnQuitGameListener quitListener = null;

	private OperateSession appCore;

	/**
	 * The account store field is the shared singleton after init with this context. isNameValid
	 * goes through this field, while getAccounts reads the singleton directly.
	 */
	public AccountCenterManager(Context context) {
		this.appCore = OperateSession.getInstance();

		this.phoneBinder = new PhoneBindManager();
		this.accountStore = AccountStore.getInstance().init(context);
		this.loginManager = new LoginController(context);
	}

	/**
	 * 登录
	 *
	 * @param context  上下文
	 * @param listener 回调监听
	 */
	public void login(Activity context, OperateCenter.OnLoginFinishedListener listener) {
		loginManager.login(context, listener);
	}

	/**
	 * 是否自动登录
	 *
	 * @param autoLogin 是否自动登录标志位
	 */
	public void setAutoLogin(boolean autoLogin) {
		// The caller's flag is passed to Logout.logout as the second argument, with false as the
		// first. This class keeps no copy of the setting.
		Logout.logout(false, autoLogin);
	}

	public void bindPhone(Context context, OperateCenter.OnPhoneBindResultListener listener) {
		phoneBinder.startPhoneBind(context, listener);
	}

	public void checkPhoneBindState(OperateCenter.OnCheckPhoneBindStateListener listener) {
		phoneBinder.checkPhoneBindState(listener);
	}

	public void showQuitDialog(Activity activity, OperateCenter.OnQuitGameListener listener) {
		// The listener is stored before the null checks, so a call with a null activity still
		// replaces the previous listener. Both button handlers read this field when clicked, so a
		// later call also redirects the buttons of an earlier dialog.
		quitListener = listener;
		if (quitListener == null || activity == null)
			return;

		CommonAlertDialog.Builder builder = new QuitAlertDialog.Builder(activity);
		builder.setPositiveButton(ResourceUtils.getString("m4399_ope_update_quit_game"),
		  new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialogInterface, int i) {
				  // Confirming the quit stops the session's anti-fraud component before true is
				  // reported to the game.
				  OperateSession.getInstance().getAntiFraud().stop();
				  quitListener.onQuitGame(true);
			  }
		  }).setNegativeButton(ResourceUtils.getString("m4399_ope_stay_at_game"),
		  new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialogInterface, int i) {
				  dialogInterface.dismiss();
				  quitListener.onQuitGame(false);
			  }
		  });

		AlertDialog dialog = builder.create();
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public void openForum(final Activity activity) {
		// A game without a forum gets a short toast and nothing is launched.
		if (!OperateSession.getInstance().getGameInfo().hasForum()) {
			Toast.makeText(activity,
			  ResourceUtils.getString("m4399_ope_gmae_have_no_forumn"),
			  Toast.LENGTH_SHORT).show();
			return;
		}
		Intent externalLaunchIntent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
		// 只交给游戏盒子（意图带有 access_token）
		externalLaunchIntent.setPackage("com.m4399.gamecenter");
		// The game box counts as installed only if some activity in its package resolves this
		// action, not merely if the package is present.
		List<ResolveInfo> handles = activity.getPackageManager()
		  .queryIntentActivities(externalLaunchIntent, PackageManager.GET_INTENT_FILTERS);
		boolean gamecenterInstalled = handles.size() != 0;
		if (!gamecenterInstalled) {
			showDownloadGameBoxDialog(activity);
		} else {
			OperateSession operateSession = OperateSession.getInstance();

			// 打开 4399GameCenter 论坛版块
			externalLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			externalLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Forum and game ids are parsed with a default of 0, so a missing or non-numeric id is
			// sent as 0. Client and circle ids are passed as given. The user's uid and access
			// token travel with the intent, which is why the package is pinned above.
			externalLaunchIntent.putExtra("forums_id", StringUtils.toInt(operateSession.getGameInfo().getForumsId(), 0));
			externalLaunchIntent.putExtra("game_id", StringUtils.toInt(operateSession.getGameInfo().getGameId(), 0));
			externalLaunchIntent.putExtra("client_id", operateSession.getGameInfo().getClientId());
			externalLaunchIntent.putExtra("circle_id", operateSession.getGameInfo().getCircleId());
			externalLaunchIntent.putExtra("uid", operateSession.getUserInfo().getUid());
			externalLaunchIntent.putExtra("access_token", operateSession.getUserInfo().getAccessToken());
			externalLaunchIntent.putExtra("device_id", OperateSession.getInstance().getDeviceInfo().getDeviceId());

			activity.startActivity(externalLaunchIntent);
		}
	}

	/**
	 * 实名认证
	 *
	 * @param activity 上下文 Activity
	 * @param listener 监听器
	 */
	public void authenticateName(final Activity activity, final OperateCenter.NameAuthSuccessListener listener) {
		// NameAuthManager delivers the auth info to onInfo. A new dialog is built only when none
		// exists or the last one is no longer showing, so calls made while a dialog is open are
		// ignored.
		NameAuthManager.requestAuth(listener, new NameAuthManager.NameAuthCallback() {
			@Override
			public void onInfo(NameAuthInfo info) {
				if (nameAuthDialog == null || !nameAuthDialog.isShowing()) {
					nameAuthDialog = new NameAuthenticationDialog(activity, true,
					  new OperateCenter.NameAuthSuccessListener() {

						  @Override
						  public void onAuthSuccess(int age) {
							  // On success the dialog is dismissed before the age is forwarded. On
							  // cancel the event is only forwarded, with no dismiss here.
							  if (nameAuthDialog != null) {
								  nameAuthDialog.dismiss();
							  }
							  listener.onAuthSuccess(age);
						  }

						  @Override
						  public void onCancel() {
							  listener.onCancel();
						  }
					  }, info);
					nameAuthDialog.show();
				}
			}
		});
	}

	/**
	 * Holds the last dialog created by authenticateName on this instance and is shared by all such
	 * calls.
	 */
	private NameAuthenticationDialog nameAuthDialog;

	/**
	 * @param activity 上下文 Activity
	 * @param postId   帖子 id
	 */
	public void openPostDetail(final Activity activity, int postId) {
		if (!OperateSession.getInstance().getGameInfo().hasForum()) {
			Toast.makeText(activity,
			  ResourceUtils.getString("m4399_ope_gmae_have_no_forumn"),
			  Toast.LENGTH_SHORT).show();
			return;
		}
		Intent externalLaunchIntent;
		// There are three paths. The ROUTER action opens the post directly. Otherwise the
		// forum-details intent opens the forum with session data but no post id. Otherwise the
		// download dialog is shown.
		if (AccountCenterHelper.isAppInstalled("com.m4399.gamecenter.action.ROUTER")) {
			externalLaunchIntent = new Intent("com.m4399.gamecenter.action.ROUTER");
			externalLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			externalLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The post id is sent as given, and the forum id is parsed with a default of 0. This
			// intent is not pinned to a package and carries no user token.
			externalLaunchIntent.putExtra("routerUrl", "gamehub/post_detail");
			externalLaunchIntent.putExtra("intent.extra.gamehub.post.id", postId);
			externalLaunchIntent.putExtra("intent.extra.gamehub.forums.id", StringUtils.toInt(OperateSession.getInstance().getGameInfo().getForumsId(), 0));
			activity.startActivity(externalLaunchIntent);
		} else if (!activity.getPackageManager().queryIntentActivities(new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS")
				.setPackage("com.m4399.gamecenter"), PackageManager.GET_INTENT_FILTERS).isEmpty()) {
			// Same extras as openForum. The query in the condition above has already confirmed
			// that the pinned package resolves this action.
			externalLaunchIntent = new Intent("com.m4399.gamecenter.action.FORUMS_DETAILS");
			// 只交给游戏盒子（意图带有 access_token）
			externalLaunchIntent.setPackage("com.m4399.gamecenter");
			OperateSession operateSession = OperateSession.getInstance();

			externalLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			externalLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			externalLaunchIntent.putExtra("forums_id", StringUtils.toInt(operateSession.getGameInfo().getForumsId(), 0));
			externalLaunchIntent.putExtra("game_id", StringUtils.toInt(operateSession.getGameInfo().getGameId(), 0));
			externalLaunchIntent.putExtra("client_id", operateSession.getGameInfo().getClientId());
			externalLaunchIntent.putExtra("circle_id", operateSession.getGameInfo().getCircleId());
			externalLaunchIntent.putExtra("uid", operateSession.getUserInfo().getUid());
			externalLaunchIntent.putExtra("access_token", operateSession.getUserInfo().getAccessToken());
			externalLaunchIntent.putExtra("device_id", OperateSession.getInstance().getDeviceInfo().getDeviceId());
			activity.startActivity(externalLaunchIntent);

		} else {
			showDownloadGameBoxDialog(activity);
		}
	}

	/**
	 * Fallback used whenever the game box cannot be launched. Confirming opens CustomWebActivity
	 * on the session's game box URL; cancelling or dismissing does nothing.
	 */
	private void showDownloadGameBoxDialog(final Activity activity){
		AlertDialogs.show(activity,
				ResourceUtils.getString("m4399_ope_pop_title_download_gbox"),
				true,
				ResourceUtils.getResId("m4399_ope_dialog_without_gamebox"),
				ResourceUtils.getString("m4399_ope_pop_quit_without_gamebox_msg"),
				ResourceUtils.getString("m4399_ope_to_download"),
				ResourceUtils.getString("m4399_ope_cancel"),
				new AlertDialogs.DialogActionListener() {
					@Override
					public void onAction(boolean yes) {
						if (yes) {
							// Starts from the application context in the config rather than the
							// activity, so FLAG_ACTIVITY_NEW_TASK is required to launch outside an
							// activity.
							Context context = OperateCenter.getInstance().getConfig().getAppContext();
							Intent intent = new Intent(context, CustomWebActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("custom.web.url", OperateSession.getInstance()
									.getGameBoxUrl());
							context.startActivity(intent);
						}
					}
				}, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				});
	};

	/**
	 * 保存用户信息
	 */
	public void saveUserInfo(String sid) {
		// Writes the sid as the server serial on the session's current user object.
		appCore.getUserInfo().setServerSerial(sid);
	}

	/**
	 * 获取用户信息
	 *
	 * @return 用户信息数据类 User
	 */
	public User getUser() {
		// Returns the result of clone() rather than the session's user object itself.
		return appCore.getUserInfo().clone();
	}

	/**
	 * 打开游戏盒子中的游戏详情
	 *
	 * @param activity 上下文 Activity
	 */
	public void openGameDetail(final Activity activity) {
		// A game id that is missing, non-numeric, zero or negative ends up at or below 0 and is
		// treated as not initialised. For example, "" parses to 0 and shows the toast, while "123"
		// continues.
		int gid = StringUtils.toInt(OperateSession.getInstance().getGameInfo().getGameId(), 0);
		if (gid <= 0) {
			Toast.makeText(activity, ResourceUtils.getString("m4399_ope_empty_no_inited"), Toast.LENGTH_SHORT).show();
			return;
		}

		// Unlike openForum, availability is checked through AccountCenterHelper for the ROUTER
		// action, and the intent is not pinned to a package.
		boolean gamecenterInstalled = AccountCenterHelper.isAppInstalled("com.m4399.gamecenter.action.ROUTER");
		if (!gamecenterInstalled) {
			showDownloadGameBoxDialog(activity);
		} else {
			Intent externalLaunchIntent = new Intent("com.m4399.gamecenter.action.ROUTER");
			externalLaunchIntent.putExtra("routerUrl", "gamedetail/activity");
			externalLaunchIntent.putExtra("intent.extra.game.name", OperateSession.getInstance().getGameInfo().getGameName());
			externalLaunchIntent.putExtra("intent.extra.game.id", gid);
			externalLaunchIntent.putExtra("com.m4399.gamecenter.tab.current.item", 3);
			externalLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			externalLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(externalLaunchIntent);
		}
	}

	/**
	 * @param name 输入的名称
	 * @return 账号存储的校验结果
	 */
	public boolean isNameValid(String name) {
		return accountStore.isNameValid(name);
	}

	public String[] getAccounts() {
		// Reads the AccountStore singleton directly rather than the field set in the constructor.
		return AccountStore.getInstance().getAccounts();
	}

}
