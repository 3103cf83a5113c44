/*
 * Shows the parent activity's item conditions as a list of notification alerts, sets how
 * notifications run, and lets the user toggle, delete or edit each alert. onCreateView inflates
 * the layout, wires the mode spinner to CustomOnItemSelectedListener, and binds
 * NotificationsAdapter to mParentActivity.mItemsConditions. A tap toggles a condition; a long tap
 * records mSelectedPos and starts a contextual action mode whose callback deletes the entry or
 * opens createAndShowNotificationDialog. Each change is saved through serialiseConditions, and the
 * monthly bandwidth text is recomputed from the number of enabled conditions. The mode lives in
 * the static MainActivity.mNotificationsType as "OFF", "WIFI" or "WIFI3G".
 */
package com.privovo.gw2.tradingpost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment {

	/**
	 * Set in onCreateView; its mItemsConditions list is the shared data that the adapter, the
	 * click handlers and the edit dialog all read and change.
	 */
	private MainActivity mParentActivity;
	protected static final String TAG = "NotificationsFragment";
	private ListView mListView;
	private Spinner mSpinnerNotsInterval;
	private View fragmentView;
	private ArrayAdapter<ItemCondition> mArrayAdapter;
	/**
	 * Index of the condition picked by the last long tap, -1 until one is made; delete and edit
	 * both act on this index, so it must still match the list when an action runs.
	 */
	private int mSelectedPos = -1;
	/**
	 * Non-null while the contextual action bar is shown; long taps are ignored while it is set,
	 * and onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	/**
	 * Shows the bandwidth estimate; refreshed after every toggle and every delete.
	 */
	private TextView mTextViewBW;

	public NotificationsFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment's container adds the returned view itself.
		fragmentView = inflater.inflate(R.layout.notifications_fragment,
				container, false);
		
		// The cast needs the host to be a MainActivity; any other host throws ClassCastException
		// here.
		mParentActivity = (MainActivity) getActivity();

		// Bandwidth TextView

		mTextViewBW = (TextView) fragmentView.findViewById(R.id.textView3);

		// notifications interval spinner

		// Spinner element
		mSpinnerNotsInterval = (Spinner) fragmentView
				.findViewById(R.id.spinner1);

		// Attached before the saved mode is restored below, so the restoring selection goes
		// through the same listener, which restarts alarms only when the stored mode string
		// differs.
		mSpinnerNotsInterval
				.setOnItemSelectedListener(new CustomOnItemSelectedListener());

		// Spinner Drop down elements
		List<String> list = new ArrayList<String>();
		// These labels are matched by text in CustomOnItemSelectedListener, and their positions 0
		// to 2 are the indexes restored at the end of onCreateView, so both places must change
		// together.
		list.add("OFF");
		list.add("WIFI");
		list.add("WIFI+2G/3G");

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				fragmentView.getContext(), android.R.layout.simple_spinner_item,
				list);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		mSpinnerNotsInterval.setAdapter(dataAdapter);

		// list view
		mListView = (ListView) fragmentView.findViewById(R.id.listView1);

		// The adapter is built on the activity's own list, so edits made to that list show after
		// notifyDataSetChanged without rebuilding the adapter.
		mArrayAdapter = new NotificationsAdapter(getActivity(),
				R.layout.notifications_list_item,
				mParentActivity.mItemsConditions);

		mListView.setAdapter(mArrayAdapter);

		// register onClickListener to handle click events on each item

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// argument position gives the index of item which is clicked
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemID) {
				// position indexes mItemsConditions directly, since that list is what the adapter
				// displays row by row.
				ItemCondition itemC = mParentActivity.mItemsConditions
						.get(position);
				itemC.toggleEnabled();
				mArrayAdapter.notifyDataSetChanged();
				// Saved at once so the toggle survives a restart; the bandwidth text follows
				// because it counts enabled conditions.
				mParentActivity.serialiseConditions();
				mTextViewBW.setText(getMonthlyBandwidth());
			}
		});

		mListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Returning false while a mode is active leaves the long tap unhandled, so
						// only one selection is held at a time.
						if (mActionMode != null) {
							return false;
						}
						// Start the CAB using the ActionMode.Callback defined
						// below
						mActionMode = mParentActivity
								.startActionMode(mActionModeCallback);
						// Read later, when a contextual item is clicked, not during this call.
						mSelectedPos = position;
						return true;
					}
				});

		// bandwidth text
		mTextViewBW.setText(getMonthlyBandwidth());

		// spinner status
		if (MainActivity.mNotificationsType.equalsIgnoreCase("OFF")) {
			mSpinnerNotsInterval.setSelection(0);
		}

		if (MainActivity.mNotificationsType.equalsIgnoreCase("WIFI")) {
			mSpinnerNotsInterval.setSelection(1);
		}
		
		if (MainActivity.mNotificationsType.equalsIgnoreCase("WIFI3G")) {
			mSpinnerNotsInterval.setSelection(2);
		}

		return fragmentView;
	}

	//
	// ALARM INTERVALS
	//

	public class CustomOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		/**
		 * Maps the chosen label to a stored mode: "OFF" cancels alarms; "WIFI" or "WIFI+2G/3G"
		 * store "WIFI" or "WIFI3G" and start the alarm only if that differs from the current mode,
		 * so re-selecting the current entry, as happens when the view restores it, does not
		 * restart anything.
		 */
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			String selectedItem = parent.getItemAtPosition(pos).toString();
			
			// SHORT CIRCUIT: TYPE ZERO - OFF
			
			if (selectedItem.equalsIgnoreCase("OFF")){

				// Runs even when the mode was already OFF, so cancelArams is called on every OFF
				// selection.
				MainActivity.mNotificationsType = "OFF";
				mParentActivity.cancelArams();
			}
			else {

			// WIFI or WIFI + 3G
			boolean haveChanged = false;
			
			// Example: mode "OFF" then "WIFI" chosen gives haveChanged true and startAlarm;
			// choosing "WIFI" again leaves it false.
			if (selectedItem.equalsIgnoreCase("WIFI")) {
				if (!MainActivity.mNotificationsType.equalsIgnoreCase("WIFI")) {
					haveChanged = true;
					MainActivity.mNotificationsType = "WIFI";
				}
			}

			if (selectedItem.equalsIgnoreCase("WIFI+2G/3G")) {
				if (!MainActivity.mNotificationsType.equalsIgnoreCase("WIFI3G")) {
					haveChanged = true;
					MainActivity.mNotificationsType = "WIFI3G";
				}
			}
			if (haveChanged){
				mParentActivity.startAlarm();
			}
			}
			// Reached for every selection, OFF and unchanged ones included.
			mParentActivity.savePreferences();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	//
	// CALCULATE MONTHLY BANDWIDTH
	//

	private String getMonthlyBandwidth() {

		// Only enabled conditions add to the estimate; with none enabled the result is "0.00 MB".
		int notsCount = 0;
		for (ItemCondition itm : mParentActivity.mItemsConditions) {
			if (itm.mEnabled) {
				notsCount = notsCount + 1;
			}
		}

		double monthlyBandwidth = 0;

		// Worked in double, so large counts do not overflow int; for 2 enabled conditions, 1071 *
		// 6 * 24 * 30 * 2 = 9253440, divided by 1000000 gives 9.25344, shown as "9.25 MB".
		monthlyBandwidth = 1071.0 * 6 * 24 * 30 * notsCount;
		monthlyBandwidth = monthlyBandwidth / 1000000;

		// DecimalFormat built from a pattern uses the default locale's symbols, so the decimal
		// separator can be a comma.
		DecimalFormat fmt = new DecimalFormat("0.00");

		return fmt.format(monthlyBandwidth) + " MB";
	}

	//
	// LIST VIEW ADAPTER
	//

	private class NotificationsAdapter extends ArrayAdapter<ItemCondition> {

		/**
		 * Keeps the list passed in; getView reads each row from it by position.
		 */
		private ArrayList<ItemCondition> items;

		public NotificationsAdapter(Context context, int textViewResourceId,
				ArrayList<ItemCondition> objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when offered, and a new one is inflated only when
			// convertView is null.
			View v = convertView;

			// first check to see if the view is null. if so, we have to
			// inflate it.
			// to inflate it basically means to render, or show, the view.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mParentActivity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with the parent but not attached, as the ListView adds the row itself.
				v = vi.inflate(R.layout.notifications_list_item, parent, false);
			}

			ItemCondition o = items.get(position);

			if (o != null) {

				TextView tvName = (TextView) v
						.findViewById(R.id.fli_textViewName);

				TextView tvConditionType = (TextView) v
						.findViewById(R.id.fli_textView2);

				TextView tvTarget = (TextView) v
						.findViewById(R.id.fli_textViewBuy);

				ImageView iv = (ImageView) v.findViewById(R.id.fli_icon);
				
				ImageView ivEnabled = (ImageView) v.findViewById(R.id.imageViewStatus);

				// bind

				if (tvName != null) {
					tvName.setText(o.mItem.getName());
				}

				if (tvTarget != null) {
					tvConditionType.setText(o.getCheckTypeDescription());
					
					// Price conditions (SPLT, BPGT) show their target as HTML whose image sources
					// are resolved by the ImageGetter below; every other type shows
					// mOfferOrSaleTarget as a plain number.
					if (o.getCheckType().equalsIgnoreCase("SPLT") || o.getCheckType().equalsIgnoreCase("BPGT")){
	
					String priceTxt = o.getTargetPriceToImgVisual();
					tvTarget.setText(Html.fromHtml(priceTxt,
							new Html.ImageGetter() {
								@Override
								public Drawable getDrawable(String source) {
									// Each image source is taken as a drawable resource name in
									// this package.
									int id = getResources().getIdentifier(source,
											"drawable",
											"com.privovo.gw2.tradingpost");
									Drawable d = getResources().getDrawable(id);
									// Moves the icon up by 2 pixels while keeping its intrinsic
									// size.
									d.setBounds(0, -2, d.getIntrinsicWidth(),
											d.getIntrinsicHeight() - 2);
									return d;
								}
							}, null));
						} else {
							String targetTxt = String.valueOf(o.mOfferOrSaleTarget);
							tvTarget.setText(targetTxt);
						}
					}

				if (iv != null) {
					// The icon is decoded from the stored bytes on every bind, with no caching
					// between rows.
					Bitmap bitmap = BitmapFactory.decodeByteArray(
							o.mItem.getImgBytes(), 0,
							o.mItem.getImgBytes().length);
					iv.setImageBitmap(bitmap);
				}
				
				// Enabled conditions show the platform's online presence icon, disabled ones the
				// invisible icon.
				if (ivEnabled != null) {
					if (o.mEnabled){
						ivEnabled.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_online));
					} else {
						ivEnabled.setImageDrawable(getResources().getDrawable(android.R.drawable.presence_invisible));
					}
				}
			}

			return v;

		}

	}
	
	//
	// Contextual Action Menu
	//
	
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.notifications_contextual_actions, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Both actions need a row chosen by a long tap (mSelectedPos >= 0); otherwise they
            // return false and the bar stays open.
            switch (item.getItemId()) {
                case R.id.cab_action_delete:
                	if (mSelectedPos >= 0){
                		// Removing shifts later entries down by one; the list is saved, then the
                		// rows and the bandwidth text are refreshed from it.
                		mParentActivity.mItemsConditions.remove(mSelectedPos);
                		mParentActivity.serialiseConditions();
                		mArrayAdapter.notifyDataSetChanged();
                		// also update bandwidth
        				mTextViewBW.setText(getMonthlyBandwidth());               		
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                	}
                    return false;
                case R.id.cab_action_notification:
                	if (mSelectedPos >= 0){
                		// The dialog reads mSelectedPos again when its buttons and spinner fire,
                		// after the mode has closed; finishing the mode does not reset
                		// mSelectedPos.
                		createAndShowNotificationDialog();
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                	}
                	return false;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing this lets the next long tap start a new mode.
            mActionMode = null;
        }
    };
    
    //
  	// edit item
  	//
    
    protected void createAndShowNotificationDialog() {
      	
  		// Builds the edit dialog for the condition at mSelectedPos, shows it, then fills its
  		// views; those views are looked up from itemDialog after show(), when its content is in
  		// place.
  		AlertDialog.Builder itemDialogBuilder = new AlertDialog.Builder(
  				fragmentView.getContext());
  		
  		// Read once to fill the views; the Edit handler and the spinner listener look the entry up
  		// again by mSelectedPos.
  		ItemCondition iC = mParentActivity.mItemsConditions.get(mSelectedPos);
  		
  		// The Edit handler reads its fields from this same inflated view.
  		View itemDetailsView = LayoutInflater.from(fragmentView.getContext()).inflate(R.layout.item_notification_dialog,null);
  		itemDialogBuilder.setView(itemDetailsView);
  		
  		itemDialogBuilder.setTitle("Edit Notification"); 

  		itemDialogBuilder.setPositiveButton("Edit",
  				new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int id) {
  						
  						// user wants to edit item
  						
  				  		ItemCondition iC = mParentActivity.mItemsConditions.get(mSelectedPos);
  				  		
  				  		Spinner spinnerAlertType = (Spinner) itemDetailsView
  								.findViewById(R.id.spinnerAlertType);
  						// Spinner labels map to the codes SPLT, BPGT, SGT and DGT; a label
  						// matching none leaves the code empty. The texts must match the list built
  						// below, ignoring case.
  						String checktype="";
  						
  						// sell price less than
  						if (spinnerAlertType.getSelectedItem().toString().equalsIgnoreCase("sell price less than")){
  							checktype="SPLT";
  						}
  						
  						// buy price greater than
  						if (spinnerAlertType.getSelectedItem().toString().equalsIgnoreCase("buy price greater than")){
  							checktype="BPGT";
  						}
  						
  						// supply greater than
  						if (spinnerAlertType.getSelectedItem().toString().equalsIgnoreCase("supply greater than")){
  							checktype="SGT";
  						}
  						
  						// demand greater than
  						if (spinnerAlertType.getSelectedItem().toString().equalsIgnoreCase("demand greater than")){
  							checktype="DGT";
  						}
  				  		
  				  		EditText editTextGold = (EditText) itemDetailsView
  								.findViewById(R.id.editTextGold);
  						
  						EditText editTextSilver = (EditText) itemDetailsView
  								.findViewById(R.id.editTextSilver);
  						
  						EditText editTextCopper = (EditText) itemDetailsView
  								.findViewById(R.id.editTextCopper);
  						
  						EditText editTextVolume = (EditText) itemDetailsView
  								.findViewById(R.id.editTextVolume);
  						
  						String goldVal = editTextGold.getText().toString();
  						String silverVal = editTextSilver.getText().toString();
  						String copperVal = editTextCopper.getText().toString();
  						String volumeVal = editTextVolume.getText().toString();
  						
  						// Empty fields are read as zero so Integer.valueOf gets a number; for
  						// example gold "", silver "5", copper "" gives 0, 5 and 0.
  						if (goldVal.equalsIgnoreCase("")){
  							goldVal="0";
  						}
  						if (silverVal.equalsIgnoreCase("")){
  							silverVal="0";
  						}
  						if (copperVal.equalsIgnoreCase("")){
  							copperVal="0";
  						}
  						if (volumeVal.equalsIgnoreCase("")){
  							volumeVal="0";
  						}
  						

  						
  						// The new values are checked on a condition of their own and written to
  						// the saved one only when isPurpuseFull accepts them; otherwise the alert
  						// stays as it was.
  						if (new ItemCondition(checktype, Integer.valueOf(goldVal), Integer.valueOf(silverVal),
  								Integer.valueOf(copperVal), Integer.valueOf(volumeVal), iC.mItem).isPurpuseFull()){
  							
  							// Written onto the condition held in mItemsConditions, so the row
  							// updates after notifyDataSetChanged without replacing the entry.
  							iC.mGoldTarget = Integer.valueOf(goldVal);
  							iC.mSilverTarget = Integer.valueOf(silverVal);
  							iC.mCopperTarget = Integer.valueOf(copperVal);
  							iC.mCheckType = checktype;
  							iC.mOfferOrSaleTarget = Integer.valueOf(volumeVal);
  							// passed basic error checking
  							
  							mArrayAdapter.notifyDataSetChanged();
  							// save conditions
  	    					mParentActivity.serialiseConditions();
  						
  	    					Toast toast = Toast.makeText(
  	    							mParentActivity.getApplicationContext(),
  	    							"Notification modified", Toast.LENGTH_SHORT);
  	    					toast.show();
  							
  						}
  					}
  				});
  		// Closes the dialog with no change to the condition.
  		itemDialogBuilder.setNegativeButton("Cancel",
  				new DialogInterface.OnClickListener() {
  					public void onClick(DialogInterface dialog, int id) {
  						// user cancelled
  						return;
  					}
  				});
  		AlertDialog itemDialog = itemDialogBuilder.create();
  		
  		// and show the new dialog
  		itemDialog.show();
  		
  		// These views exist only in the shown dialog.
  		TextView textVname = (TextView) itemDialog
				.findViewById(R.id.textVname);

		ImageView mImageVitemIcon = (ImageView) itemDialog
				.findViewById(R.id.imageView1);

		Bitmap bitmap = BitmapFactory.decodeByteArray(iC.mItem.getImgBytes(),
				0, iC.mItem.getImgBytes().length);
		mImageVitemIcon.setImageBitmap(bitmap);
		mImageVitemIcon.setVisibility(View.VISIBLE);

		textVname.setText(iC.mItem.getName());
		EditText etextVolume = (EditText) itemDialog.findViewById(R.id.editTextVolume);
		// Hidden at first; the spinner listener shows it for supply and demand alerts.
		etextVolume.setVisibility(View.INVISIBLE);
  		
  		// spinner
  		Spinner spinnerAlertType = (Spinner) itemDialog
				.findViewById(R.id.spinnerAlertType);
  		
		// This order fixes positions 0 to 3 used by the spinner listener and the restore at the
		// end, and the texts must match those compared in the Edit handler.
		List<String> list = new ArrayList<String>();
		list.add("sell price less than");
		list.add("buy price greater than");
		list.add("supply greater than");
		list.add("demand greater than");

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				fragmentView.getContext(),
				android.R.layout.simple_spinner_item, list);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinnerAlertType.setAdapter(dataAdapter);
		
		// spinner items
		
		spinnerAlertType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Besides switching visibility, each branch refills the fields from the stored
			// condition, so changing the type discards anything typed before.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				
				// price alerts show gold/silver/copper fields,
				// supply/demand alerts show the volume field
				
				ItemCondition iC = mParentActivity.mItemsConditions.get(mSelectedPos);
				
				EditText etextGold = (EditText) itemDialog.findViewById(R.id.editTextGold);
				EditText etextSilver = (EditText) itemDialog.findViewById(R.id.editTextSilver);
				EditText etextCopper = (EditText) itemDialog.findViewById(R.id.editTextCopper);
				EditText etextVolume = (EditText) itemDialog.findViewById(R.id.editTextVolume);
				
				ImageView iVG = (ImageView) itemDialog.findViewById(R.id.imageViewGold);
				ImageView iVS = (ImageView) itemDialog.findViewById(R.id.imageViewSilver);
				ImageView iVC = (ImageView) itemDialog.findViewById(R.id.imageViewCopper);
				
				
				
				// zero is price less than
				if (position == 0){
					
					etextVolume.setVisibility(View.INVISIBLE);
					etextGold.setVisibility(View.VISIBLE);
					etextSilver.setVisibility(View.VISIBLE);
					etextCopper.setVisibility(View.VISIBLE);
					iVG.setVisibility(View.VISIBLE);
					iVS.setVisibility(View.VISIBLE);
					iVC.setVisibility(View.VISIBLE);
					
					// Example: a stored target of 1 gold, 20 silver, 5 copper fills "1", "20" and
					// "5".
					etextGold.setText(Integer.toString(iC.mGoldTarget));
									etextSilver.setText(Integer.toString(iC.mSilverTarget));
									etextCopper.setText(Integer.toString(iC.mCopperTarget));
				}

				// one is price greater than
				if (position == 1){
					
					etextVolume.setVisibility(View.INVISIBLE);
					etextGold.setVisibility(View.VISIBLE);
					etextSilver.setVisibility(View.VISIBLE);
					etextCopper.setVisibility(View.VISIBLE);
					iVG.setVisibility(View.VISIBLE);
					iVS.setVisibility(View.VISIBLE);
					iVC.setVisibility(View.VISIBLE);
					
					etextGold.setText(Integer.toString(iC.mGoldTarget));
					etextSilver.setText(Integer.toString(iC.mSilverTarget));
					etextCopper.setText(Integer.toString(iC.mCopperTarget));

				}
				
				// two is supply greater than
				if (position == 2){
					
					etextVolume.setVisibility(View.VISIBLE);
					etextGold.setVisibility(View.INVISIBLE);
					etextSilver.setVisibility(View.INVISIBLE);
					etextCopper.setVisibility(View.INVISIBLE);
					iVG.setVisibility(View.INVISIBLE);
					iVS.setVisibility(View.INVISIBLE);
					iVC.setVisibility(View.INVISIBLE);
					
					// Supply and demand both refill the volume field from mOfferOrSaleTarget.
					etextVolume.setText(Integer.toString(iC.mOfferOrSaleTarget));
									
				}
								
				// three is demand greater than
				if (position == 3){
					
					etextVolume.setVisibility(View.VISIBLE);
					etextGold.setVisibility(View.INVISIBLE);
					etextSilver.setVisibility(View.INVISIBLE);
					etextCopper.setVisibility(View.INVISIBLE);
					iVG.setVisibility(View.INVISIBLE);
					iVS.setVisibility(View.INVISIBLE);
					iVC.setVisibility(View.INVISIBLE);
					
					etextVolume.setText(Integer.toString(iC.mOfferOrSaleTarget));
					
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
		
		// update spinner and fields with already set value
		
		if (iC.getCheckType().equalsIgnoreCase("SPLT")){
			// The listener is already attached, so selecting the stored type also fills its
			// fields; an unknown check type leaves the spinner on its first entry.
			spinnerAlertType.setSelection(0);
		}
		if (iC.getCheckType().equalsIgnoreCase("BPGT")){
			spinnerAlertType.setSelection(1);
		}
		if (iC.getCheckType().equalsIgnoreCase("SGT")){
			spinnerAlertType.setSelection(2);
		}
		if (iC.getCheckType().equalsIgnoreCase("DGT")){
			spinnerAlertType.setSelection(3);
		}
  	}

}
