/*
 * Robolectric tests of the alerts tab: how each ItemCondition is shown as a row, how a tap toggles
 * it, how the edit dialog and the delete action change it, how the checking-mode spinner schedules
 * or cancels a repeating alarm, and how firing that alarm posts notifications. Each test first
 * puts its alerts into activity.mItemsConditions through openAlerts, which serialises them and
 * selects tab 3. Rows are then read back as plain strings with row, and the stored list with
 * saved. The alarm tests set the active network with connect before choosing a mode, then fire the
 * scheduled PendingIntent by hand and poll the shadow NotificationManager.
 */
package com.privovo.gw2.tradingpost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class NotificationsTest extends AppTest {

	/**
	 * Gives the item an icon URL ending in its id and fills its image bytes with the placeholder
	 * icon up front.
	 */
	private Item item(int id, String name) {
		Item item = new Item(id, name, 1, 0, "http://render.guildwars2.com/file/" + id + ".png");
		item.setImgBytes(placeholderIcon());
		return item;
	}

	/**
	 * Alerts are appended in argument order, so row positions follow that order.
	 */
	private ListView openAlerts(ItemCondition... alerts) {
		for (ItemCondition alert : alerts) {
			activity.mItemsConditions.add(alert);
		}
		activity.serialiseConditions();
		selectTab(3);
		return (ListView) activity.findViewById(R.id.listView1);
	}

	/**
	 * Renders a fresh row view and joins name, a space, then description and price with nothing
	 * between them (the expected strings show the description carries its own trailing space),
	 * then "on" if the status image was made from presence_online and "off" for any other
	 * drawable.
	 */
	private String row(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		ImageView status = (ImageView) row.findViewById(R.id.imageViewStatus);
		return ((TextView) row.findViewById(R.id.fli_textViewName)).getText() + " "
				+ ((TextView) row.findViewById(R.id.fli_textView2)).getText()
				+ ((TextView) row.findViewById(R.id.fli_textViewBuy)).getText() + " "
				+ (shadowOf(status.getDrawable()).getCreatedFromResId() == android.R.drawable.presence_online ? "on" : "off");
	}

	/**
	 * Reads back what was last written to CONDITIONS_FILE, so assertions on it see the stored
	 * state, not the in-memory list.
	 */
	@SuppressWarnings("unchecked")
	private List<ItemCondition> saved() {
		return (List<ItemCondition>) MainActivity.readObject(activity, MainActivity.CONDITIONS_FILE);
	}

	@Test
	public void alertListShowsEachAlertAndATapTogglesIt() throws Exception {
		// Conditions are built enabled, so this one toggle leaves the supply alert off; the rows
		// below show SPLT read as "sell price <" and SGT as "supply >", with the three price
		// numbers shown in argument order.
		ItemCondition supply = new ItemCondition("SGT", 0, 0, 0, 5000, item(1019, "Charged Lodestone"));
		supply.toggleEnabled();
		ListView list = openAlerts(new ItemCondition("SPLT", 1, 14, 19, 0, item(1019, "Charged Lodestone")), supply);
		assertEquals("Charged Lodestone sell price < 1\uFFFC 14\uFFFC 19\uFFFC on", row(list, 0));
		assertEquals("Charged Lodestone supply > 5000 off", row(list, 1));
		TextView bandwidth = text(R.id.textView3);
		// This is the figure for one enabled alert; enabling the second below gives 9.25 MB, which
		// is 2 × 4.625, so 4.63 is 4.625 rounded.
		assertEquals("4.63 MB", bandwidth.getText().toString());

		// A tap on row 1 turns the disabled supply alert on; the saved() check shows the toggle is
		// also written to CONDITIONS_FILE.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("Charged Lodestone supply > 5000 on", row(list, 1));
		assertEquals("9.25 MB", bandwidth.getText().toString());
		assertTrue(saved().get(1).mEnabled);
	}

	@Test
	public void editChangesAnAlertAndDeleteRemovesIt() throws Exception {
		ListView list = openAlerts(new ItemCondition("BPGT", 0, 22, 6, 0, item(1015, "Glob of Ectoplasm")),
				new ItemCondition("DGT", 0, 0, 0, 70000, item(1015, "Glob of Ectoplasm")));
		// A long press selects row 0, and the notification action of the action mode opens the
		// edit dialog for it.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		clickAction(fragment("notifications"), R.id.cab_action_notification);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Edit Notification", shadowOf(dialog).getTitle().toString());
		// BPGT is the second entry, position 1, of the alert type spinner.
		assertEquals(1, ((Spinner) dialog.findViewById(R.id.spinnerAlertType)).getSelectedItemPosition());
		EditText silver = (EditText) dialog.findViewById(R.id.editTextSilver);
		assertEquals("22", silver.getText().toString());
		silver.setText("30");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Glob of Ectoplasm buy price > 30\uFFFC 6\uFFFC on", row(list, 0));
		// The target is stored in copper: 0 gold, 30 silver and 6 copper give 30 × 100 + 6 = 3006.
		assertEquals(3006, saved().get(0).getTargetPrice());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		clickAction(fragment("notifications"), R.id.cab_action_notification);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int field : new int[] { R.id.editTextGold, R.id.editTextSilver, R.id.editTextCopper }) {
			((EditText) dialog.findViewById(field)).setText("");
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Blank gold, silver and copper fields leave the target as it was, 3006; this reads the
		// live list, not saved().
		assertEquals(3006, activity.mItemsConditions.get(0).getTargetPrice());

		// Deleting row 1, the demand alert, leaves one enabled alert, so bandwidth falls back to
		// the one-alert figure.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
		clickAction(fragment("notifications"), R.id.cab_action_delete);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(1, saved().size());
		assertEquals("4.63 MB", text(R.id.textView3).getText().toString());
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * idle() runs what setSelection queued on the main looper, so the selection listener has acted
	 * before the caller checks anything.
	 */
	private void chooseMode(int position) {
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(position);
		idle();
	}

	@Test
	public void checkingModeSchedulesAndCancelsTheAlarm() throws Exception {
		// With no alerts this only serialises an empty list and selects tab 3.
		openAlerts();
		activity.mEnableHistorical = true;
		chooseMode(1);
		assertEquals("WIFI", MainActivity.mNotificationsType);
		// Mode 1 is WIFI and schedules a repeating alarm every 10 × 60 × 1000 = 600000 ms, ten
		// minutes.
		assertEquals(10 * 60 * 1000, alarms().getNextScheduledAlarm().interval);
		assertEquals("WIFI", activity.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
				.getString("notificationsType", ""));
		// A freshly built activity also has mEnableHistorical set, though the test set it only on
		// this activity's field.
		assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().mEnableHistorical);
		chooseMode(0);
		assertEquals("OFF", MainActivity.mNotificationsType);
		// Mode 0 is OFF and leaves no alarm scheduled.
		assertNull(alarms().getNextScheduledAlarm());
	}

	private void connect(int type) {
		// Marks a connected network of the given ConnectivityManager type as active, which is what
		// the wifi test shows the alarm's check reads.
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void theAlarmNotifiesOfEachEnabledAlertThatHolds() throws Exception {
		// Only the demand alert may fire: this supply alert is toggled off, and exactly one
		// notification is expected, so the sell-price alert on the vial must not hold.
		ItemCondition disabled = new ItemCondition("SGT", 0, 0, 0, 10, item(1021, "Mystic Coin"));
		disabled.toggleEnabled();
		openAlerts(disabled,
				new ItemCondition("SPLT", 0, 50, 0, 0, item(1017, "Vial of Powerful Blood")),
				new ItemCondition("DGT", 0, 0, 0, 25000, item(1021, "Mystic Coin")));
		connect(ConnectivityManager.TYPE_MOBILE);
		// Mode 2 checks on a mobile connection, unlike WIFI mode in the next test.
		chooseMode(2);
		// getNextScheduledAlarm removes the alarm from the shadow's list as it returns it; send()
		// fires its PendingIntent by hand.
		alarms().getNextScheduledAlarm().operation.send();
		waitFor(() -> notifications().size() == 1);
		// The extra half second gives a late second notification time to appear before the count
		// is checked again.
		Thread.sleep(500);
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals("Mystic Coin", shadowOf(notification).getContentTitle().toString());
		assertEquals("demand > 25000", shadowOf(notification).getContentText().toString());

		// Delivering the notification's saved intent as a new intent puts "name: condition" into
		// the NotificationMessage extra.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		controller.newIntent(open);
		assertEquals("Mystic Coin: demand > 25000", activity.getIntent().getStringExtra("NotificationMessage"));
	}

	@Test
	public void wifiModeChecksNothingOnAMobileConnection() throws Exception {
		openAlerts(new ItemCondition("SGT", 0, 0, 0, 1, item(1021, "Mystic Coin")));
		connect(ConnectivityManager.TYPE_MOBILE);
		chooseMode(1);
		// peek leaves the alarm in the shadow's list, and the same PendingIntent is sent again
		// below after the network changes.
		PendingIntent alarm = alarms().peekNextScheduledAlarm().operation;
		alarm.send();
		// Idling on both sides of a one-second wait gives a check on the mobile connection time to
		// post anything before the list is found empty.
		idle();
		Thread.sleep(1000);
		idle();
		assertTrue(notifications().isEmpty());

		connect(ConnectivityManager.TYPE_WIFI);
		// On WIFI the same alarm now yields a notification for the supply alert.
		alarm.send();
		waitFor(() -> notifications().size() == 1);
		assertFalse(notifications().isEmpty());
	}
}
