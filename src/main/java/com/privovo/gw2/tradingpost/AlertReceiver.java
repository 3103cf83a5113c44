/*
 * Checks the saved price alerts each time the alarm broadcast arrives. onReceive filters on the
 * stored mode and the network, then uses goAsync and a new thread to run checkAlerts. checkAlerts
 * loads the alert list from the file MainActivity writes, fetches each enabled alert's item, tests
 * it with holds and posts through notify. The check reads only stored state, so edits to alerts or
 * the mode count only after MainActivity saves them.
 */
package com.privovo.gw2.tradingpost;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The alarm's price alert check: on an allowed network (WIFI mode: Wi-Fi only, WIFI3G: any), each
 * enabled alert's item is fetched from the price service, and a notification is posted for each
 * alert whose condition holds.
 */
public class AlertReceiver extends BroadcastReceiver {

	/**
	 * Id of the notification channel. On API 26 and up the builder must name a channel, and notify
	 * creates it under this id.
	 */
	private static final String CHANNEL = "alerts";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Read from the shared preferences rather than MainActivity.mNotificationsType, because
		// the broadcast can arrive while no activity is running.
		String mode = context.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
				.getString("notificationsType", "OFF");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		if (network == null || !network.isConnected() || mode.equalsIgnoreCase("OFF")
				|| (mode.equalsIgnoreCase("WIFI") && network.getType() != ConnectivityManager.TYPE_WIFI)) {
			return;
		}
		final Context appContext = context.getApplicationContext();
		// goAsync keeps the broadcast alive after onReceive returns, so the requests can run off
		// the main thread. finish sits in the finally block so the broadcast ends even when
		// checkAlerts throws.
		final PendingResult result = goAsync();
		new Thread(new Runnable() {
			public void run() {
				try {
					checkAlerts(appContext);
				} finally {
					result.finish();
				}
			}
		}).start();
	}

	@SuppressWarnings("unchecked")
	private void checkAlerts(Context context) {
		// readObject gives null when the file is missing or unreadable, and then nothing is
		// checked.
		ArrayList<ItemCondition> conditions = (ArrayList<ItemCondition>) MainActivity.readObject(context,
				MainActivity.CONDITIONS_FILE);
		if (conditions == null) return;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		// The list index is also the notification id, so each alert keeps one notification that a
		// later match replaces.
		for (int i = 0; i < conditions.size(); i++) {
			ItemCondition condition = conditions.get(i);
			if (!condition.mEnabled) continue;
			// Each alert has its own try block, so a failed request, an error status or a body
			// without a result object skips only that alert.
			try {
				HttpGet httpget = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/item/" + condition.mItem.getData_id());
				HttpResponse response = httpclient.execute(httpget);
				String page = EntityUtils.toString(response.getEntity());
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) continue;
				JSONObject result = new JSONObject(page).getJSONObject("result");
				if (holds(condition, result)) notify(context, i, condition);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Comparisons are strict, and an unknown check type gives false. With min_sale_unit_price 500,
	 * an SPLT alert at 501 copper holds and one at exactly 500 does not. SGT and DGT compare
	 * listing counts with mOfferOrSaleTarget.
	 */
	static boolean holds(ItemCondition condition, JSONObject result) throws Exception {
		String type = condition.getCheckType();
		if (type.equalsIgnoreCase("SPLT"))
			return result.getInt("min_sale_unit_price") < condition.getTargetPrice();
		if (type.equalsIgnoreCase("BPGT"))
			return result.getInt("max_offer_unit_price") > condition.getTargetPrice();
		if (type.equalsIgnoreCase("SGT"))
			return result.getInt("sale_availability") > condition.mOfferOrSaleTarget;
		if (type.equalsIgnoreCase("DGT"))
			return result.getInt("offer_availability") > condition.mOfferOrSaleTarget;
		return false;
	}

	private void notify(Context context, int id, ItemCondition condition) {
		// The price checks show their target as price text, and the count checks show a plain
		// number.
		String target = condition.getCheckType().equalsIgnoreCase("SPLT") || condition.getCheckType().equalsIgnoreCase("BPGT")
				? condition.getTargetPriceTxt() : Integer.toString(condition.mOfferOrSaleTarget);
		String text = condition.getCheckTypeDescription() + target;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Price alerts",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL);
		} else {
			builder = new Notification.Builder(context);
		}
		// The PendingIntent request code is the alert's id, so each alert gets its own intent.
		// FLAG_UPDATE_CURRENT refreshes only the extras of that same alert's earlier intent.
		Intent open = new Intent(context, MainActivity.class).putExtra("NotificationMessage",
				condition.mItem.getName() + ": " + text).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		builder.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(condition.mItem.getName())
				.setContentText(text)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, open,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.build());
	}
}
