/*
 * Shows the user's favorite trading-post items from the parent activity's shared mItems list, and
 * refreshes their prices and icons on background threads. Those threads change the Item objects
 * directly, then post notifyDataSetChanged to the UI thread. ItemAdapter reads each item's
 * isPriceBeeingUpdated and isImgBeeingUpdated flags to show either progress bars or values. A long
 * press on a row records its position and starts a contextual action mode. That mode's actions
 * open a details dialog, open an alert-condition dialog, launch a chart, or delete the row. The
 * action handlers set mSelectedItem first, and the dialog methods depend on it.
 */
package com.privovo.gw2.tradingpost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import hirondelle.date4j.DateTime;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no list of its own. The list, HTTP clients, settings and persistence calls all come from
 * the hosting MainActivity.
 */
public class FavoritesFragment extends Fragment {
	/**
	 * Set in onCreateView by casting getActivity(). Every network thread and action handler
	 * reaches the shared item list and the settings through it.
	 */
	private MainActivity mParentActivity; 
	/**
	 * Non-null while the contextual bar is shown. The long-click handler uses it to refuse a
	 * second mode, and onDestroyActionMode clears it.
	 */
	private ActionMode mActionMode;
	private ListView mListView;
	/**
	 * Wraps the activity's mItems list itself, so a removal from that list followed by
	 * notifyDataSetChanged changes the rows shown.
	 */
	private ArrayAdapter<Item> mArrayAdapter;
	/**
	 * Position of the last long-pressed row, -1 until the first press. Each action handler acts
	 * only when it is zero or more.
	 */
	private int mSelectedPos = -1;
	/**
	 * Limits the price and icon refresh to the first onCreateView call on this instance. Later
	 * view re-creations only rebuild the list.
	 */
	private boolean mFirstRun = true;
	/**
	 * Root view inflated in onCreateView. Both dialogs take their context from it, so they can
	 * only be built after the view exists.
	 */
	private View fragmentView;
	/**
	 * Item that the open dialog or chart works on. The action handlers assign it from mSelectedPos
	 * just before calling the dialog methods, which read it without a null check.
	 */
	protected Item mSelectedItem;
	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	/**
	 * Builds the alert dialog for mSelectedItem. The Add button turns the chosen spinner label
	 * into a check code and reads the price fields and the volume field. It then builds an
	 * ItemCondition, which is appended to the activity's mItemsConditions and saved only when
	 * isPurpuseFull accepts it.
	 */
	protected void createAndShowNotificationDialog() {
		AlertDialog.Builder itemDialogBuilder = new AlertDialog.Builder(fragmentView.getContext());
        LayoutInflater li = LayoutInflater.from(fragmentView.getContext());
        final View itemDetailsView = li.inflate(R.layout.item_notification_dialog, null);
        itemDialogBuilder.setView(itemDetailsView);
        itemDialogBuilder.setTitle("Add Notification");
        itemDialogBuilder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
      	  public void onClick(DialogInterface dialog, int id) {
      		  Spinner spinnerAlertType = (Spinner)itemDetailsView.findViewById(R.id.spinnerAlertType);
      		  String checktype = "";
      		  // The four labels compared here are the same four strings added to the spinner
      		  // below. A label matching none of them leaves checktype empty.
      		  if (spinnerAlertType.getSelectedItem().toString().equalsIgnoreCase("sell price less than")) checktype = "SPLT";
      		  if (spinnerAlertType.getSelectedItem().toString().equalsIgnoreCase("buy price greater than")) checktype = "BPGT";
      		  if (spinnerAlertType.getSelectedItem().toString().equalsIgnoreCase("supply greater than")) checktype = "SGT";
      		  if (spinnerAlertType.getSelectedItem().toString().equalsIgnoreCase("demand greater than")) checktype = "DGT";

      		  EditText editTextGold = (EditText)itemDetailsView.findViewById(R.id.editTextGold);
      		  EditText editTextSilver = (EditText)itemDetailsView.findViewById(R.id.editTextSilver);
      		  EditText editTextCopper = (EditText)itemDetailsView.findViewById(R.id.editTextCopper);
      		  EditText editTextVolume = (EditText)itemDetailsView.findViewById(R.id.editTextVolume);
      		  String goldVal = editTextGold.getText().toString();
      		  String silverVal = editTextSilver.getText().toString();
      		  String copperVal = editTextCopper.getText().toString();
      		  String volumeVal = editTextVolume.getText().toString();
      		  // empty fields count as zero
      		  if (goldVal.equalsIgnoreCase("")) goldVal = "0";
      		  if (silverVal.equalsIgnoreCase("")) silverVal = "0";
      		  if (copperVal.equalsIgnoreCase("")) copperVal = "0";
      		  if (volumeVal.equalsIgnoreCase("")) volumeVal = "0";

      		  // Integer.valueOf parses each field after the blank-to-zero step. Text that is not a
      		  // decimal integer throws NumberFormatException inside this click handler.
      		  ItemCondition iC = new ItemCondition(checktype, Integer.valueOf(goldVal), Integer.valueOf(silverVal),
      				  Integer.valueOf(copperVal), Integer.valueOf(volumeVal), mSelectedItem);
      		  // When the condition is rejected, the dialog closes with nothing stored and no
      		  // toast.
      		  if (iC.isPurpuseFull()){
      			  mParentActivity.mItemsConditions.add(iC);
      			  // Writes the conditions out right after each addition, so the stored copy
      			  // matches the in-memory list.
      			  mParentActivity.serialiseConditions();
      			  Toast.makeText(mParentActivity.getApplicationContext(), "Notification Alert added", Toast.LENGTH_SHORT).show();
      		  }
      	  }});

        itemDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          	  public void onClick(DialogInterface dialog, int id) {
          		  // User cancelled
          	  }});
        
        // The views are looked up on the dialog only after show(), once the dialog has installed
        // its layout.
        final AlertDialog itemDialog = itemDialogBuilder.create();
        itemDialog.show();
        
    	final TextView textVname = (TextView)itemDialog.findViewById(R.id.textVname);
    	final ImageView mImageVitemIcon = (ImageView)itemDialog.findViewById(R.id.imageView1);    
    	// Decodes the stored icon bytes each time the dialog opens. getImgBytes() must return a
    	// non-null array, because its length is read here.
    	Bitmap bitmap = BitmapFactory.decodeByteArray(mSelectedItem.getImgBytes(), 0, mSelectedItem.getImgBytes().length);
		mImageVitemIcon.setImageBitmap(bitmap);
    	mImageVitemIcon.setVisibility(View.VISIBLE);
		textVname.setText(mSelectedItem.getName());

		final EditText editTextVolume = ((EditText)itemDialog.findViewById(R.id.editTextVolume));
    	// The volume field starts hidden; the spinner listener below then sets the visibility of
    	// every input for the chosen type.
    	editTextVolume.setVisibility(View.INVISIBLE);
    	
		final Spinner spinnerAlertType = ((Spinner)itemDialog.findViewById(R.id.spinnerAlertType));
		List<String> list = new ArrayList<String>();
		list.add("sell price less than");
		list.add("buy price greater than");
		list.add("supply greater than");
		list.add("demand greater than");
		
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(fragmentView.getContext(),
		        android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAlertType.setAdapter(dataAdapter);
		
		// Each selection shows either the gold, silver and copper inputs or the volume input,
		// never both. It then pre-fills the inputs from the item's current market numbers.
		spinnerAlertType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				EditText etextGold = ((EditText)itemDialog.findViewById(R.id.editTextGold));
		        EditText etextSilver = ((EditText)itemDialog.findViewById(R.id.editTextSilver));
		        EditText etextCopper = ((EditText)itemDialog.findViewById(R.id.editTextCopper));
		        EditText etextVolume = ((EditText)itemDialog.findViewById(R.id.editTextVolume));
		        ImageView iVG = ((ImageView)itemDialog.findViewById(R.id.imageViewGold));
		        ImageView iVS = ((ImageView)itemDialog.findViewById(R.id.imageViewSilver));
		        ImageView iVC = ((ImageView)itemDialog.findViewById(R.id.imageViewCopper));
				if (position == 0){// "sell price less than"
					
					etextVolume.setVisibility(View.INVISIBLE);
					etextGold.setVisibility(View.VISIBLE);
					etextSilver.setVisibility(View.VISIBLE);
					etextCopper.setVisibility(View.VISIBLE);
					iVG.setVisibility(View.VISIBLE);
					iVS.setVisibility(View.VISIBLE);
					iVC.setVisibility(View.VISIBLE);
					
					// Starts one copper below the lowest sell price: a lowest sell price of 250
					// gives 249. getGoldSilverCopper splits that value into the three fields, in
					// the order gold, silver, copper.
					int[] gsc = ItemCondition.getGoldSilverCopper(mSelectedItem.getMin_sale_unit_price()-1);
			    	etextGold.setText(Integer.toString(gsc[0]));
			    	etextSilver.setText(Integer.toString(gsc[1]));
			    	etextCopper.setText(Integer.toString(gsc[2]));		
					
				}
				if (position == 1){// "buy price greater than"
					etextVolume.setVisibility(View.INVISIBLE);
					etextGold.setVisibility(View.VISIBLE);
					etextSilver.setVisibility(View.VISIBLE);
					etextCopper.setVisibility(View.VISIBLE);
					iVG.setVisibility(View.VISIBLE);
					iVS.setVisibility(View.VISIBLE);
					iVC.setVisibility(View.VISIBLE);
					
					// Starts one copper above the highest buy offer: an offer of 250 gives 251.
					int[] gsc = ItemCondition.getGoldSilverCopper(mSelectedItem.getMax_offer_unit_price()+1);
			    	etextGold.setText(Integer.toString(gsc[0]));
			    	etextSilver.setText(Integer.toString(gsc[1]));
			    	etextCopper.setText(Integer.toString(gsc[2]));		
				}
				if (position == 2){// "supply greater than"
					
					etextVolume.setVisibility(View.VISIBLE);
					etextGold.setVisibility(View.INVISIBLE);
					etextSilver.setVisibility(View.INVISIBLE);
					etextCopper.setVisibility(View.INVISIBLE);
					iVG.setVisibility(View.INVISIBLE);
					iVS.setVisibility(View.INVISIBLE);
					iVC.setVisibility(View.INVISIBLE);
					
					// Supply here is the item's sale availability. With 40 listed for sale, the
					// field is pre-filled with 41.
					int volume = mSelectedItem.getSale_availability();
			    	etextVolume.setText(Integer.toString(volume+1));
				}
				if (position == 3){// "demand greater than"
					
					etextVolume.setVisibility(View.VISIBLE);
					etextGold.setVisibility(View.INVISIBLE);
					etextSilver.setVisibility(View.INVISIBLE);
					etextCopper.setVisibility(View.INVISIBLE);
					iVG.setVisibility(View.INVISIBLE);
					iVS.setVisibility(View.INVISIBLE);
					iVC.setVisibility(View.INVISIBLE);
					
					// Demand here is the offer availability, pre-filled one above its current
					// value in the same way.
					int volume = mSelectedItem.getOffer_availability();
			    	etextVolume.setText(Integer.toString(volume+1));
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Builds a read-only dialog for mSelectedItem with its name, icon, supply and demand counts,
	 * level and rarity. It also shows two prices, rendered as HTML whose images come from the
	 * app's drawables.
	 */
	protected void createAndShowItemDialog() {
    	AlertDialog.Builder itemDialogBuilder = new AlertDialog.Builder(fragmentView.getContext());
        LayoutInflater li = LayoutInflater.from(fragmentView.getContext());
        final View itemDetailsView = li.inflate(R.layout.item_info_dialog, null);
        itemDialogBuilder.setView(itemDetailsView);
        itemDialogBuilder.setTitle("Item Details");
    	itemDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      	  public void onClick(DialogInterface dialog, int id) {}});

        final AlertDialog itemDialog = itemDialogBuilder.create();
        itemDialog.show();
        
    	final TextView textVname = (TextView)itemDialog.findViewById(R.id.textVname);
    	final TextView textVminSale = (TextView)itemDialog.findViewById(R.id.textVminSale);
    	final TextView textVminSaleA = (TextView)itemDialog.findViewById(R.id.textVminSaleA);
    	final TextView textVmaxSale = (TextView)itemDialog.findViewById(R.id.textVmaxSale);
    	final TextView textVmaxSaleA = (TextView)itemDialog.findViewById(R.id.textVmaxSaleA);
    	final TextView textVoffercount = (TextView)itemDialog.findViewById(R.id.textVofferCount);
    	final TextView textVsalecount = (TextView)itemDialog.findViewById(R.id.textVsaleCount);
    	final TextView textVitemLvl = (TextView)itemDialog.findViewById(R.id.textVitemLvl);
    	final TextView textVitemLvlA = (TextView)itemDialog.findViewById(R.id.textVitemLvlA);
    	final TextView textVrarity = (TextView)itemDialog.findViewById(R.id.textVrarity);
    	final TextView textVrarityA = (TextView)itemDialog.findViewById(R.id.textVrarityA);
    	final ImageView mImageVitemIcon = (ImageView)itemDialog.findViewById(R.id.imageView1);    
		Bitmap bitmap = BitmapFactory.decodeByteArray(mSelectedItem.getImgBytes(), 0, mSelectedItem.getImgBytes().length);
			mImageVitemIcon.setImageBitmap(bitmap);
		
		mImageVitemIcon.setVisibility(View.VISIBLE);
		textVname.setText(mSelectedItem.getName());
		// Both counts are wrapped in parentheses; with a sale availability of 12 the view shows
		// "(12)".
		textVsalecount.setText("("+Integer.toString(mSelectedItem.getSale_availability())+")");
		textVoffercount.setText("("+Integer.toString(mSelectedItem.getOffer_availability())+")");
		textVitemLvlA.setText(Integer.toString(mSelectedItem.getLevel()));
		textVrarityA.setText(mSelectedItem.getRarity_word());
		// textVmaxSaleA receives the highest buy offer, and textVminSaleA below receives the
		// lowest sell price.
		textVmaxSaleA.setText(Html.fromHtml( Item.priceToImgVisual( mSelectedItem.getMax_offer_unit_price()), new Html.ImageGetter() {

			// priceToImgVisual's HTML names its images by source strings, which are resolved as
			// drawable resource names in this package. An unknown name yields id 0, and
			// getDrawable then throws Resources.NotFoundException.
			public Drawable getDrawable(String source) {
				int path = getResources().getIdentifier(source, "drawable", "com.privovo.gw2.tradingpost");
				Drawable drawFromPath = getResources().getDrawable(path);
				// Moves the image up 5 pixels relative to the text line while keeping its
				// intrinsic height.
				drawFromPath.setBounds(0, -5, drawFromPath.getIntrinsicWidth(), drawFromPath.getIntrinsicHeight()-5);
				return drawFromPath;
			}
		}, null));

		
		textVminSaleA.setText(Html.fromHtml( Item.priceToImgVisual( mSelectedItem.getMin_sale_unit_price()), new Html.ImageGetter() {

			public Drawable getDrawable(String source) {
				int path = getResources().getIdentifier(source, "drawable", "com.privovo.gw2.tradingpost");
				Drawable drawFromPath = getResources().getDrawable(path);
				drawFromPath.setBounds(0, -5, drawFromPath.getIntrinsicWidth(), drawFromPath.getIntrinsicHeight()-5);
				return drawFromPath;
			}
		}, null));
	}
	
	
	/**
	 * Contextual actions for the long-pressed row. Each action reads mSelectedPos, and the mode is
	 * finished after a handled action.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater menuInflater = mode.getMenuInflater();
            menuInflater.inflate(R.menu.favorites_contextual_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
            // Each case acts only when mSelectedPos is zero or more. Otherwise control runs on
            // into the next case with no break, and finally reaches default, which returns false.
            switch (item.getItemId()) {

                case R.id.cab_action_info:
                    if (mSelectedPos >= 0){
                    	mSelectedItem = mParentActivity.mItems.get(mSelectedPos);
                    	createAndShowItemDialog();
                        mode.finish();
                        return true;
                    }
                case R.id.cab_action_notification:
                    if (mSelectedPos >= 0){
                    	mSelectedItem = mParentActivity.mItems.get(mSelectedPos);
                    	createAndShowNotificationDialog();
                        mode.finish();
                        return true;
                    }
                case R.id.cab_action_chart:
                    if (mSelectedPos >= 0){
                    	// The mode is finished before the chart intent is built. The chart's
                    	// series are the ones updatePrices fills when charts are enabled.
                    	mode.finish();
                    	LineChart lincart = new LineChart();
                    	mSelectedItem = mParentActivity.mItems.get(mSelectedPos);
                    	Intent intent = lincart.execute(mParentActivity,mSelectedItem);
                    	startActivity(intent);
                        return true;
                    }
                case R.id.cab_action_delete:
                    if (mSelectedPos >= 0){
                    	
                    	// Removes the row from the shared list and saves the favorites.
                    	// notifyDataSetChanged then makes the ListView drop the row, since the
                    	// adapter holds this same list.
                    	mParentActivity.mItems.remove(mSelectedPos);
                    	mParentActivity.serialiseFavorites();
                    	mArrayAdapter.notifyDataSetChanged();
                        mode.finish();
                        return true;
                    }
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next long press start a new mode.
            mActionMode = null;
        }

    };


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Inflate the layout for this fragment
		fragmentView = inflater.inflate(R.layout.favorites_fragment, container, false);
		// The cast assumes the fragment is hosted by MainActivity; any other host throws
		// ClassCastException here.
		mParentActivity = (MainActivity)getActivity();
		mListView = (ListView)fragmentView.findViewById(R.id.favoritesList);
		// Passes the activity's list itself, so the adapter and the action handlers see the same
		// items and the same indexes.
		mArrayAdapter = new ItemAdapter( getActivity(), R.layout.favorites_list_item, mParentActivity.mItems );
		
		mListView.setAdapter(mArrayAdapter);
		mListView.setLongClickable(true);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		        // While a mode is already open, the press is left unhandled and the recorded
		        // position stays unchanged.
		        if (mActionMode != null) {
			        return false;
		        }
	        	
		        // The mode is started on the activity, so its contextual bar replaces the
		        // activity's action bar.
		        mActionMode = mParentActivity.startActionMode(mActionModeCallback);
		        view.setSelected(true);
		        
		        // Marks the row as checked and selected so it appears highlighted, and keeps its
		        // index for the action handlers.
		        mListView.setItemChecked(position, true);
		        mListView.requestFocusFromTouch();
		        mListView.setSelection(position);
		        mSelectedPos = position;
		        return true;
		    }
		});
		
		// Starts both network refreshes only on the first view creation. Icons are fetched only
		// when the activity's downloadImages setting is on.
		if (mFirstRun){
			updatePrices();
			if (mParentActivity.downloadImages){
				dlAndDrawMissingIcons();
			}
			mFirstRun = false;
		}
		return fragmentView;
	}
	
	/**
	 * Runs one background thread that handles the items one after another. For each item it marks
	 * the item as updating, fetches the item's JSON and copies four market numbers into it. When
	 * charts are enabled, it also fetches buy and sell listing pages and rebuilds the item's chart
	 * series. The thread redraws the list before and after each item.
	 */
	public void updatePrices(){
		
		// The loop walks a copy taken before the thread starts, so it visits only items present now,
		// and rows deleted while it runs don't move the indexes under it.
		final ArrayList<Item> myItems = new ArrayList<Item>(mParentActivity.mItems);
		final int myItemsSize = myItems.size();

		
		Thread t = new Thread(new Runnable() {
		    public void run() {

				for (int i=0;i<myItemsSize;i++){

					Item item = myItems.get(i);
					
					// Set before the request, so getView shows progress bars in place of this
					// item's prices.
					item.isPriceBeeingUpdated = true;
					
					// Adapter changes must run on the UI thread, so each redraw is posted with
					// runOnUiThread.
					mParentActivity.runOnUiThread(new Runnable() {
						public void run() {
							mArrayAdapter.notifyDataSetChanged();
						}
					});
					// The URL ends with the item's data id. Redirect handling is switched off only
					// through this request's own parameters.
					HttpGet httpget = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/item/"+item.getData_id());
					httpget.setHeader("User-Agent", "curl/7.27.0");
					httpget.setHeader("Accept-Charset", "*/*");
					HttpParams httpParams = httpget.getParams();
					// With redirects not followed, a 3xx reply comes back as its own status.
					// Because that status is not 200, nothing is parsed.
					httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS, Boolean
					        .FALSE);  
		            httpget.setParams(httpParams); 

					// Execute the method.
					HttpResponse response;

					try {
						// Uses the activity's first shared client; the listing requests below use
						// other clients held by the activity.
						response = mParentActivity.mHttpclient1.execute(httpget);
						StatusLine statusLine = response.getStatusLine();
	                    int statusCode = statusLine.getStatusCode() ;
	                    if (statusCode == HttpStatus.SC_OK){
	                        BufferedReader in =  new BufferedReader(new InputStreamReader(response.getEntity().getContent( )));
	    					StringBuffer sb = new StringBuffer("");
	    					String line = "";
	    					// Each line is re-joined with the platform line separator. The JSON
	    					// parser treats that separator as whitespace.
	    					String NL = System.getProperty("line.separator");
	    					while ((line = in.readLine()) != null) {
	    						sb.append(line + NL);
	    					}
	    					String page = sb.toString();
	    					JSONObject jsonObject = new JSONObject(page);
	    					// Expects a "result" object holding four integer fields. A missing key
	    					// or a non-numeric value throws JSONException, which the catch below
	    					// handles.
	    					JSONObject jsonResultObj = jsonObject.getJSONObject("result");
	    					
	    					Integer saleAvail = jsonResultObj.getInt("sale_availability");
	    					Integer offerAvail = jsonResultObj.getInt("offer_availability");
	    					Integer min_sale = jsonResultObj.getInt("min_sale_unit_price");
	    					Integer max_offer = jsonResultObj.getInt("max_offer_unit_price");
	    					
	    					item.setSale_availability(saleAvail);
	    					item.setOffer_availability(offerAvail);
	    					item.setMin_sale_unit_price(min_sale);
	    					item.setMax_offer_unit_price(max_offer);
	    					
	    					// The four market numbers have already been stored by this point,
	    					// whether or not the chart data is fetched.
	    					if (mParentActivity.mEnableCharts){
		    					HttpGet httpgetSell = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/"+ item.getData_id()+"/sell/1");
		    					httpgetSell.setHeader("User-Agent", "curl/7.27.0");
		    					httpgetSell.setHeader("Accept-Charset", "*/*");
		    					HttpGet httpgetBuy = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/"+ item.getData_id()+"/buy/1");
		    					httpgetBuy.setHeader("User-Agent", "curl/7.27.0");
		    					httpgetBuy.setHeader("Accept-Charset", "*/*");

		    					HttpGet httpgetSell2 = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/"+ item.getData_id()+"/sell/2");
		    					httpgetSell2.setHeader("User-Agent", "curl/7.27.0");
		    					httpgetSell2.setHeader("Accept-Charset", "*/*");
		    					HttpGet httpgetBuy2 = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/"+ item.getData_id()+"/buy/2");
		    					httpgetBuy2.setHeader("User-Agent", "curl/7.27.0");
		    					httpgetBuy2.setHeader("Accept-Charset", "*/*");

		    					HttpGet httpgetSell3 = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/"+ item.getData_id()+"/sell/3");
		    					httpgetSell3.setHeader("User-Agent", "curl/7.27.0");
		    					httpgetSell3.setHeader("Accept-Charset", "*/*");
		    					HttpGet httpgetBuy3 = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/"+ item.getData_id()+"/buy/3");
		    					httpgetBuy3.setHeader("User-Agent", "curl/7.27.0");
		    					httpgetBuy3.setHeader("Accept-Charset", "*/*");

		    					
	    						// The page 2 and page 3 responses stay null unless historical data
	    						// is enabled. Every later use of them is guarded by the same flag.
	    						HttpResponse responseSell2 = null;
	    						HttpResponse responseBuy2 = null;
	    						HttpResponse responseSell3 = null;
	    						HttpResponse responseBuy3 = null;
	    						
		    					// Each listing request runs in turn on this thread, through its
		    					// own client taken from the activity.
		    					HttpResponse responseSell = mParentActivity.mHttpclient2.execute(httpgetSell);
		    					HttpResponse responseBuy = mParentActivity.mHttpclient3.execute(httpgetBuy);
		    					if (mParentActivity.mEnableHistorical){
			    					responseSell2 = mParentActivity.mHttpclient4.execute(httpgetSell2);
			    					responseBuy2 = mParentActivity.mHttpclient5.execute(httpgetBuy2);
			    					responseSell3 = mParentActivity.mHttpclient6.execute(httpgetSell3);
			    					responseBuy3 = mParentActivity.mHttpclient7.execute(httpgetBuy3);
		    					}

		    					// The series and the minimum and maximum prices are reset before
		    					// parsing, so each refresh replaces the chart data rather than adding
		    					// to it.
		    					item.mSellDates.clear();
		    					item.mSellPrices.clear();
		    					item.mBuyDates.clear();
		    					item.mBuyPrices.clear();
		    					// Minimums start at Integer.MAX_VALUE and maximums at 0, so the
		    					// first parsed price replaces both.
		    					item.mMinSellPrice = Integer.MAX_VALUE;
		    					item.mMinBuyPrice = Integer.MAX_VALUE;
		    					item.mMaxSellPrice = 0;
		    					item.mMaxBuyPrice = 0;
		    					
		    					// The bodies are read only after every listing request has been
		    					// executed, and each body is read once.
		    					BufferedReader inSell =  new BufferedReader(new InputStreamReader(responseSell.getEntity().getContent( )));
		    					sb = new StringBuffer("");
		    					line = "";
		    					while ((line = inSell.readLine()) != null) {
		    						sb.append(line + NL);
		    					}
		    					String pageSell = sb.toString();
		    					JSONObject jsonResultPageSell = new JSONObject(pageSell);
		    					
		    					BufferedReader inBuy =  new BufferedReader(new InputStreamReader(responseBuy.getEntity().getContent( )));
		    					sb = new StringBuffer("");
		    					line = "";
		    					while ((line = inBuy.readLine()) != null) {
		    						sb.append(line + NL);
		    					}
		    					String pageBuy = sb.toString();
		    					JSONObject jsonResultPageBuy = new JSONObject(pageBuy);
		    					
		    					JSONObject jsonResultPageSell2 = null;
		    					JSONObject jsonResultPageBuy2 = null;
		    					JSONObject jsonResultPageSell3 = null;
		    					JSONObject jsonResultPageBuy3 = null;
		    					
		    					if (mParentActivity.mEnableHistorical){
		    						
			    					BufferedReader inSell2 =  new BufferedReader(new InputStreamReader(responseSell2.getEntity().getContent( )));
			    					sb = new StringBuffer("");
			    					line = "";
			    					while ((line = inSell2.readLine()) != null) {
			    						sb.append(line + NL);
			    					}
			    					String pageSell2 = sb.toString();
			    					jsonResultPageSell2 = new JSONObject(pageSell2);

			    					BufferedReader inBuy2 =  new BufferedReader(new InputStreamReader(responseBuy2.getEntity().getContent( )));
			    					sb = new StringBuffer("");
			    					line = "";
			    					while ((line = inBuy2.readLine()) != null) {
			    						sb.append(line + NL);
			    					}
			    					String pageBuy2 = sb.toString();
			    					jsonResultPageBuy2 = new JSONObject(pageBuy2);

			    					BufferedReader inSell3 =  new BufferedReader(new InputStreamReader(responseSell3.getEntity().getContent( )));
			    					sb = new StringBuffer("");
			    					line = "";
			    					while ((line = inSell3.readLine()) != null) {
			    						sb.append(line + NL);
			    					}
		    						String pageSell3 = sb.toString();
		    						jsonResultPageSell3 = new JSONObject(pageSell3);

			    					BufferedReader inBuy3 =  new BufferedReader(new InputStreamReader(responseBuy3.getEntity().getContent( )));
			    					sb = new StringBuffer("");
			    					line = "";
			    					while ((line = inBuy3.readLine()) != null) {
			    						sb.append(line + NL);
			    					}
		    						String pageBuy3 = sb.toString();
		    						jsonResultPageBuy3 = new JSONObject(pageBuy3);
		    					}
		    					
		    					
		    					// Each page's "results" array is taken here. A page without that
		    					// key throws before any series is filled.
		    					JSONArray jsonResultsSell = jsonResultPageSell.getJSONArray("results");
		    					JSONArray jsonResultsBuy = jsonResultPageBuy.getJSONArray("results");

		    					JSONArray jsonResultsSell2 = null;
		    					JSONArray jsonResultsBuy2 = null;
		    					JSONArray jsonResultsSell3 = null;
		    					JSONArray jsonResultsBuy3 = null;
		    					
		    					if (mParentActivity.mEnableHistorical){
			    					
			    					jsonResultsSell2 = jsonResultPageSell2.getJSONArray("results");
			    					jsonResultsBuy2 = jsonResultPageBuy2.getJSONArray("results");
			    					jsonResultsSell3 = jsonResultPageSell3.getJSONArray("results");
			    					jsonResultsBuy3 = jsonResultPageBuy3.getJSONArray("results");
		    					}
		    					
		    					// These values are copied into each parseHistoricalJson call, so
		    					// every call starts its running extremes from 0 and
		    					// Integer.MAX_VALUE. Only the Item fields carry extremes across
		    					// pages. A divider of 1 keeps prices in copper.
		    					int maxprice = 0;
		    					int minprice = Integer.MAX_VALUE;
		    					int coinTypeDivision = 1;
		    					
		    					// Page 1 is parsed before pages 2 and 3, so each series holds page
		    					// 1 points first, then page 2, then page 3.
		    					parseHistoricalJson(jsonResultsSell,item, maxprice, minprice, coinTypeDivision, "sell");
		    					parseHistoricalJson(jsonResultsBuy,item, maxprice, minprice, coinTypeDivision, "buy");

		    					if (mParentActivity.mEnableHistorical){
		    						
			    					parseHistoricalJson(jsonResultsSell2,item, maxprice, minprice, coinTypeDivision, "sell");
			    					parseHistoricalJson(jsonResultsBuy2,item, maxprice, minprice, coinTypeDivision, "buy");
			    					parseHistoricalJson(jsonResultsSell3,item, maxprice, minprice, coinTypeDivision, "sell");
		    						parseHistoricalJson(jsonResultsBuy3,item, maxprice, minprice, coinTypeDivision, "buy");
		    					}
		    					
		    					// Each series is replaced by a reversed copy, so the last appended
		    					// point comes first. Points appended as a, b, c end up as c, b, a.
		    					// The Item fields then refer to new lists.
		    					ArrayList<Date> copyDate = new ArrayList<Date>(item.mSellDates);
		    					Collections.reverse(copyDate);
		    					item.mSellDates = copyDate;
		    					
		    					ArrayList<Double> copyPrice = new ArrayList<Double>(item.mSellPrices);
		    					Collections.reverse(copyPrice);
		    					item.mSellPrices = copyPrice;
		    					
		    					ArrayList<Date> copyDateBuy = new ArrayList<Date>(item.mBuyDates);
		    					Collections.reverse(copyDateBuy);
		    					item.mBuyDates = copyDateBuy;
		    					
		    					ArrayList<Double> copyPriceBuy = new ArrayList<Double>(item.mBuyPrices);
		    					Collections.reverse(copyPriceBuy);
		    					item.mBuyPrices = copyPriceBuy;

	    					}
	    					// This flag is cleared here when the price request returned 200 and
	    					// all parsing succeeded, and in the catch below when a request or the
	    					// parsing failed; a status other than 200 keeps the progress bars.
	    					item.isPriceBeeingUpdated = false;
	                    }

					} catch (Exception e) {
						// Any failure, whether network, non-JSON text or a missing key, ends only
						// this item's attempt. Values already set on the item stay, and the loop
						// moves on to the next item.
						e.printStackTrace();
						item.isPriceBeeingUpdated = false;
					}
					// Redraws after every item, whatever the outcome, so the item's progress state
					// and values are shown.
					mParentActivity.runOnUiThread(new Runnable() {
						public void run() {
							mArrayAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		});
		t.start();
	}
	
	/**
	 * Samples the listings at indexes 0, 5, 10 and so on, and parses each sampled entry's time and
	 * unit price. It appends each point to the sell or buy series chosen by type and widens that
	 * series' minimum and maximum on the item. A type other than "sell" or "buy" appends nothing.
	 * Example: an array of 12 entries gives points from indexes 0, 5 and 10, three in all.
	 */
	public void parseHistoricalJson( JSONArray jsonResults,
			Item myItem, int maxprice, int minprice, int coinTypeDivision, String type) throws Exception{
		
		for (int i=0;i<jsonResults.length();i++){
			
			if ((i % 5 == 0)&&(jsonResults.getJSONObject(i) instanceof JSONObject)){// keep every fifth listing
				JSONObject jsonObject = jsonResults.getJSONObject(i);
				String dateUTC = jsonObject.getString("listing_datetime");
				dateUTC = dateUTC.substring(0, dateUTC.length()-4);// drop the last four characters before parsing
				// date4j parses the shortened text into a DateTime that has no time zone attached;
				// the zone is applied below.
				DateTime dateAndTime = new DateTime(dateUTC);
				
				int unitprice = jsonObject.getInt("unit_price");
				// Running extremes cover only the sampled entries of this call, because maxprice
				// and minprice are local copies.
				if (unitprice>maxprice) maxprice = unitprice;
				if (unitprice<minprice) minprice = unitprice;
				
				// The listing times are in UTC, so the instant is taken in UTC whatever the
				// device's time zone.
				Date dt = new Date(dateAndTime.getMilliseconds(TimeZone.getTimeZone("UTC")));
				
				// adjust divider and convert to double
				double dUnitPrice = unitprice;
				// Every copper price is divided by the caller's coinTypeDivision, so all points
				// of both series and their min and max below share one unit.
				dUnitPrice = dUnitPrice/coinTypeDivision;

				if (type.equalsIgnoreCase("sell")){
					myItem.mSellPrices.add(dUnitPrice);
					myItem.mSellDates.add(dt);
					// Compares after dividing. With a divider of 1, sampled prices of 120, 95 and
					// 130 raise the maximum to 130 and lower the minimum to 95, unless an earlier
					// page already had a wider range.
					if (myItem.mMaxSellPrice<(double)maxprice/coinTypeDivision) myItem.mMaxSellPrice = (double)maxprice/coinTypeDivision;
					if (myItem.mMinSellPrice> (double)minprice/coinTypeDivision ) myItem.mMinSellPrice = (double)minprice/coinTypeDivision;
				}
				if (type.equalsIgnoreCase("buy")){
					myItem.mBuyPrices.add(dUnitPrice);
					myItem.mBuyDates.add(dt);
					if (myItem.mMaxBuyPrice<(double)maxprice/coinTypeDivision) myItem.mMaxBuyPrice = (double)maxprice/coinTypeDivision;
					if (myItem.mMinBuyPrice>(double)minprice/coinTypeDivision) myItem.mMinBuyPrice = (double)minprice/coinTypeDivision;
				}
				
			}
		}
	}

	/**
	 * Runs one background thread over a snapshot of the items. For each item whose imgOK is false,
	 * it downloads the image URL, decodes it and scales it for the screen density. The result is
	 * re-encoded as PNG into the item's image bytes, and imgOK is set. isImgBeeingUpdated drives
	 * the row's progress bar while a download runs.
	 */
	public void dlAndDrawMissingIcons(){
		
		// Takes a snapshot just as updatePrices does, so rows deleted during the loop don't move
		// the indexes it walks.
		final ArrayList<Item> myItems = new ArrayList<Item>(mParentActivity.mItems);
		final int myItemsSize = myItems.size();
		
		Thread t = new Thread(new Runnable() {
		    public void run() {

				for (int i=0;i<myItemsSize;i++){

					// A new DefaultHttpClient is made for every loop pass, unlike the price
					// refresh, which uses the activity's shared clients.
					HttpClient httpClient = new DefaultHttpClient();
					Item item = myItems.get(i);
					// Items whose icon is already stored are skipped without any request.
					if (!item.imgOK){
						String url = item.getImg();
						
						item.isImgBeeingUpdated = true;
						mParentActivity.runOnUiThread(new Runnable() {
							public void run() {
								mArrayAdapter.notifyDataSetChanged();
							}
						});
						
						HttpUriRequest request = new HttpGet(url); 
						HttpResponse response;
						try {
							// Runs with the client's default settings, so redirects are handled by
							// the client here.
							response = httpClient.execute(request);
						} catch (ClientProtocolException e1) {
							e1.printStackTrace();
							// A failed download ends this item's progress bar, and the loop goes
							// on with the next item.
							item.isImgBeeingUpdated = false;
							continue;
						} catch (IOException e1) {
							e1.printStackTrace();
							item.isImgBeeingUpdated = false;
							continue;
						}
						StatusLine statusLine = response.getStatusLine();
						// A non-200 status, or a body that is no image, skips the item.
						if (statusLine.getStatusCode()==HttpStatus.SC_OK){
							HttpEntity entity = response.getEntity(); 
							byte[] bytes;
							try {
								bytes = EntityUtils.toByteArray(entity);
							} catch (IOException e1) {
								e1.printStackTrace();
								item.isImgBeeingUpdated = false;
								continue;
							}
							// decodeByteArray returns null when the bytes don't form a known image
							// format; the next check relies on that.
							Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); 
							if (bitmap == null){
								item.isImgBeeingUpdated = false;
								continue;
							}
							// First caps the width: an image wider than 64 pixels becomes 64 by
							// 64. Low, medium and extra-high densities then resize to 32, 48 or 85
							// pixels square. Example: a 128-wide icon on a medium-density screen
							// goes to 64 and then to 48. On other densities a 40-wide icon keeps
							// its size.
							if (bitmap.getWidth()>64){
								bitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
							}
							if (mParentActivity.DPI == DisplayMetrics.DENSITY_LOW){
								bitmap = Bitmap.createScaledBitmap(bitmap, 32, 32, true);
							}
							if (mParentActivity.DPI == DisplayMetrics.DENSITY_MEDIUM){
								bitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, true);
							}
							if (mParentActivity.DPI == DisplayMetrics.DENSITY_XHIGH){
								bitmap = Bitmap.createScaledBitmap(bitmap, 85, 85, true);
							}
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							// PNG is lossless, so Android ignores the quality argument of 0 for
							// this format.
							bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
							item.setImgBytes(bos.toByteArray());
							// Set only after the bytes are stored, so later runs skip this item
							// and getView decodes the new bytes.
							item.setImgOK(true);
							
							item.isImgBeeingUpdated = false;
							mParentActivity.runOnUiThread(new Runnable() {
								public void run() {
									mArrayAdapter.notifyDataSetChanged();
								}
							});

						} else {
							item.isImgBeeingUpdated = false;
						}
					}
				}
				// Redraws the rows whose download failed.
				mParentActivity.runOnUiThread(new Runnable() {
					public void run() {
						mArrayAdapter.notifyDataSetChanged();
					}
				});
		    }
		
		});
		
		t.start();
		
	}


    /**
     * Draws each favorites row from the shared item list. It shows either progress bars or prices,
     * according to the item's update flags.
     */
    private class ItemAdapter extends ArrayAdapter<Item> {
    	
            /**
             * Same list reference given to the superclass, so getView indexes the activity's
             * mItems directly.
             */
            private ArrayList<Item> items;

            public ItemAdapter(Context context, int textViewResourceId, ArrayList<Item> objects) {
	            super(context, textViewResourceId, objects);
	            this.items = objects;
            }
            
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
	            // Reuses a recycled row view when the ListView supplies one, and inflates a new
	            // row only when it doesn't.
	            View v = convertView;
	            if (v == null) {
		            LayoutInflater vi = (LayoutInflater)mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.favorites_list_item, parent, false);
	            }
	            Item o = items.get(position);
	            if (o != null) {
		            
		            TextView tvName = (TextView) v.findViewById(R.id.fli_textViewName);
		            TextView tvBuy = (TextView) v.findViewById(R.id.fli_textViewBuy);
		            TextView tvSell = (TextView) v.findViewById(R.id.fli_textViewSell);
		            ImageView iv = (ImageView) v.findViewById(R.id.fli_icon);
		            ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBarItemLine);
		            ProgressBar pbBuy = (ProgressBar) v.findViewById(R.id.progressBarBuyPrice);
		            ProgressBar pbSell = (ProgressBar) v.findViewById(R.id.progressBarSellPrice);
		            
		            if (tvName != null) {
			            tvName.setText(o.getName());
		            }
		            if (tvBuy != null) {
		            	
		            	// While a price refresh is running, the buy text is blanked to spaces and
		            	// the progress bar is shown. Otherwise it shows the highest buy offer as
		            	// coin images.
		            	if (o.isPriceBeeingUpdated){
		            		tvBuy.setText("     ");
			            	pbBuy.setVisibility(View.VISIBLE);
		            	} else {
		            		pbBuy.setVisibility(View.INVISIBLE);
		            		
		            		tvBuy.setText(Html.fromHtml( Item.priceToImgVisual( o.getMax_offer_unit_price()), new Html.ImageGetter() {
		            			
		            			public Drawable getDrawable(String source) {
		            				int path = getResources().getIdentifier(source, "drawable", "com.privovo.gw2.tradingpost");
		            				Drawable drawFromPath = getResources().getDrawable(path);
		            				// Moves the coin image up 2 pixels, less than the 5 pixels
		            				// used in the details dialog.
		            				drawFromPath.setBounds(0, -2, drawFromPath.getIntrinsicWidth(), drawFromPath.getIntrinsicHeight()-2);
		            				return drawFromPath;
		            			}
		            		}, null));
		            	}
		            }
		            if (tvSell != null) {
		            	// Mirrors the buy column using the same flag, but shows the lowest sell
		            	// price.
		            	if (o.isPriceBeeingUpdated){
		            		tvSell.setText("     ");
			            	pbSell.setVisibility(View.VISIBLE);
		            	} else {

		            		pbSell.setVisibility(View.INVISIBLE);
		            		
		            		tvSell.setText(Html.fromHtml( Item.priceToImgVisual( o.getMin_sale_unit_price()), new Html.ImageGetter() {

		            			public Drawable getDrawable(String source) {
		            				int path = getResources().getIdentifier(source, "drawable", "com.privovo.gw2.tradingpost");
		            				Drawable drawFromPath = getResources().getDrawable(path);
		            				drawFromPath.setBounds(0, -2, drawFromPath.getIntrinsicWidth(), drawFromPath.getIntrinsicHeight()-2);
		            				return drawFromPath;
		            			}
		            		}, null));
		            	}
		            }
		            if (iv != null) {
		            	
		    			// Decodes the icon bytes on every getView call; getImgBytes() must return
		    			// a non-null array.
		    			Bitmap bitmap = BitmapFactory.decodeByteArray(o.getImgBytes(), 0, o.getImgBytes().length);
			            iv.setImageBitmap(bitmap);
		            }

		           if (pb != null) {
		            	// This bar tracks the icon download, independently of the two price bars.
		            	if (o.isImgBeeingUpdated){
			            	pb.setVisibility(View.VISIBLE);
		            	} else {
		            		pb.setVisibility(View.INVISIBLE);
		            	}
		            }
		            
	            }
	            return v;
            }
    }

	
}
