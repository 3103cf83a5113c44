/*
 * Lets the user find an item by name in the local database through an autocomplete box, then shows
 * its current prices, rarity, level, icon and favorite state, with an optional chart of listing
 * prices. Picking a suggestion builds an Item, stores it in mSelectedItem and starts background
 * tasks: one fetches prices over HTTP and fills the views, the other fetches listing pages and
 * hands them to mLineChart. The refresh button, the favorite star, the long-press action menu and
 * the icon download all act on mSelectedItem. The activity's database must be open while the
 * fragment is resumed, because suggestions are queried from it.
 */
package com.privovo.gw2.tradingpost;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.achartengine.GraphicalView;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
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
 * Fragment expected to be found by the tag "search"; several methods look it up by that tag to
 * check whether it is still visible.
 */
public class SearchFragment extends Fragment {

	protected static final String TAG = "SearchFragment";
	/**
	 * Always null when the adapter is built; the adapter gets its real cursors from
	 * runQueryOnBackgroundThread as the user types.
	 */
	private Cursor mItemCursor;
	private AutoCompleteTextView itemACtextView;
	private ItemsNewAdapter mItemsAdaptor;
	private MainActivity mParentActivity;
	private TextView textVname;
	private TextView textVminSale;
	private TextView textVmaxSale;
	private TextView textVitemLvl;
	private TextView textVminSaleA;
	private TextView textVmaxSaleA;
	private TextView textVoffercount;
	private TextView textVsalecount;
	private TextView textVitemLvlA;
	private ImageView mImageVitemIcon;
	private TextView textVrarityA;
	private TextView textVrarity;
	private ImageButton imageButtonRefresh;
	public LinearLayout mChartLayout;
	private ImageView mFavotiresButton;
	private XYMultipleSeriesRenderer mRenderer;
	private ProgressBar mProgressBarItem;
	private ProgressBar mProgressBarChart;
	/**
	 * Keeps its dataset across view rebuilds, so onCreateView can redraw the chart from data
	 * fetched earlier without a new request.
	 */
	private LineChart mLineChart=new LineChart();
	private GraphicalView mGraphicalView;
	/**
	 * Non-null only while the contextual action bar is open; the long-click handler uses it to
	 * avoid starting a second one.
	 */
	private ActionMode mActionMode;
	/**
	 * Item the screen currently shows or is loading; null until the user first picks a suggestion.
	 */
	private Item mSelectedItem=null;
	
	/**
	 * Contextual action bar opened by a long press on the item area; its one action adds
	 * mSelectedItem to the favorites.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {


		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared so the next long press can open the bar again.
			mActionMode = null;			
		}

		@Override
		//first call of the contextual menu when it is activated
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {	
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.search_contextual_actions, menu);
			return true;

		}

		// Returning false tells the action mode that the menu was not changed.
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		//contextual action bar action clicked
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled=false;
			switch(item.getItemId()){
			// Adding an item that is already a favorite does nothing, so the list holds no
			// duplicates; the bar closes in both cases.
			case R.id.cm_addtofavorites:
				if(!mParentActivity.isItemInFavorites(mSelectedItem)){
					mParentActivity.mItems.add(mSelectedItem);
					// Writes the activity's favorites list out after the change so it is kept.
					mParentActivity.serialiseFavorites();
					Toast.makeText(mParentActivity.getApplicationContext(), "Added to favorites", Toast.LENGTH_SHORT).show();
				}
				mode.finish();
				handled=true;
			}
			return handled;
		}

	};   
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the shared database helper while paused; onResume reopens it before the
		// autocomplete can query again.
		mParentActivity.dbHelper.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reopened on every resume, pairing with the close in onPause.
		mParentActivity.dbHelper.openDataBase();
	}

	public void onNewIntent(Intent intent) {
		Log.i(TAG, "GOT HERE!!!");
		Bundle extras = intent.getExtras();
		if (extras!=null) {
			if (extras.containsKey("NotificationMessage")) {
				String message = extras.getString("NotificationMessage");
			}
		}
	}	

	/**
	 * Builds the view, binds every widget to a field, and either restores the item already held by
	 * this instance or hides all item views until a first search.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View fragmentView = inflater.inflate(R.layout.search_fragment, container,false);

		// The fragment assumes its host is MainActivity; most handlers below read settings, HTTP
		// clients and the database from it.
		mParentActivity=(MainActivity)getActivity();

		imageButtonRefresh=(ImageButton)fragmentView.findViewById(R.id.imageButtonRefresh);
		textVname=(TextView)fragmentView.findViewById(R.id.textVname);
		textVminSale=(TextView)fragmentView.findViewById(R.id.textVminSale);
		textVminSaleA=(TextView)fragmentView.findViewById(R.id.textVminSaleA);
		textVmaxSale=(TextView)fragmentView.findViewById(R.id.textVmaxSale);
		textVmaxSaleA=(TextView)fragmentView.findViewById(R.id.textVmaxSaleA);
		textVoffercount=(TextView)fragmentView.findViewById(R.id.textVofferCount);
		textVsalecount=(TextView)fragmentView.findViewById(R.id.textVsaleCount);
		textVitemLvl=(TextView)fragmentView.findViewById(R.id.textVitemLvl);
		textVitemLvlA=(TextView)fragmentView.findViewById(R.id.textVitemLvlA);
		textVrarity=(TextView)fragmentView.findViewById(R.id.textVrarity);
		textVrarityA=(TextView)fragmentView.findViewById(R.id.textVrarityA);
		mImageVitemIcon=(ImageView)fragmentView.findViewById(R.id.imageView1);
		mChartLayout=(LinearLayout)fragmentView.findViewById(R.id.chart);
		mFavotiresButton=(ImageView)fragmentView.findViewById(R.id.imageViewFavBtn);
		mProgressBarItem=(ProgressBar)fragmentView.findViewById(R.id.progressBarItem);
		// Both progress bars start hidden; hideAllItemGUI and GetItemInfoTask show them while
		// loading.
		mProgressBarItem.setVisibility(View.INVISIBLE);
		mProgressBarChart=(ProgressBar)fragmentView.findViewById(R.id.progressBarChart);
		mProgressBarChart.setVisibility(View.INVISIBLE);

		//The item info might have been populated before rotation
		//So, we check we are not at startup and try to populate TextViews directly
		if ( mSelectedItem!=null && mSelectedItem.isOk()  ){
			// Refills the views from the item held in the field, with no network call.
			updateItemGUI(mSelectedItem);


			showFavoritesButton(mSelectedItem);
			//do we need charts?
			//it's activated and there is data, draw the chart
			if( mParentActivity.mEnableCharts && mLineChart.mDataset!=null && mLineChart.mDataset.getSeriesCount()==2 ){
				mChartLayout.setVisibility(View.VISIBLE);
				mGraphicalView=mLineChart.createView(fragmentView.getContext(), mSelectedItem);
				mGraphicalView.repaint();
				mChartLayout.addView(mGraphicalView);
				mChartLayout.setVisibility(View.VISIBLE);				
			}			
		}
		//else we are at startup or we couldn't display the item (no results), hide elements
		else {
			// With refresh disabled, the long press on the item area cannot open the action bar
			// either.
			imageButtonRefresh.setEnabled(false);
			textVname.setVisibility(View.INVISIBLE);
			textVminSale.setVisibility(View.INVISIBLE);
			textVminSaleA.setVisibility(View.INVISIBLE);
			textVmaxSale.setVisibility(View.INVISIBLE);
			textVmaxSaleA.setVisibility(View.INVISIBLE);
			textVoffercount.setVisibility(View.INVISIBLE);
			textVsalecount.setVisibility(View.INVISIBLE);
			textVitemLvl.setVisibility(View.INVISIBLE);
			textVitemLvlA.setVisibility(View.INVISIBLE);
			textVrarity.setVisibility(View.INVISIBLE);
			textVrarityA.setVisibility(View.INVISIBLE);
			mProgressBarItem.setVisibility(View.INVISIBLE);
			mProgressBarChart.setVisibility(View.INVISIBLE);
			mImageVitemIcon.setVisibility(View.INVISIBLE);
			mChartLayout.setVisibility(View.INVISIBLE);
			mFavotiresButton.setVisibility(View.INVISIBLE);
		}


		//Common code for search box autocomplete
		mItemCursor=null;
		// The adapter is both the suggestion source and the click listener, so a selected
		// suggestion goes to its onItemClick.
		mItemsAdaptor = new ItemsNewAdapter(getActivity(), mItemCursor); 
		itemACtextView=(AutoCompleteTextView)fragmentView.findViewById(R.id.autoCompleteItems);
		// Suggestions start once three characters are typed.
		itemACtextView.setThreshold(3);
		itemACtextView.setAdapter(mItemsAdaptor);
		itemACtextView.setOnItemClickListener(mItemsAdaptor);
		// Returning false leaves the editor action to the default behavior.
		itemACtextView.setOnEditorActionListener(
				new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						return false;
					}});




		// Refresh reloads the same item: views are hidden, the button is disabled until
		// GetItemInfoTask succeeds, and the chart data is fetched again when charts are on.
		imageButtonRefresh.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				hideAllItemGUI();

				imageButtonRefresh.setEnabled(false);
				new GetItemInfoTask().execute(mSelectedItem);

				if( mParentActivity.mEnableCharts){
					new GetItemHistoricalDataTask().execute(mSelectedItem);
				}	


			}

		});
		// Toggles the favorite state of mSelectedItem, saves the list, and redraws the star to
		// match.
		mFavotiresButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(!mParentActivity.isItemInFavorites(mSelectedItem)){
					mParentActivity.mItems.add(mSelectedItem);
					mParentActivity.serialiseFavorites();
					Toast.makeText(mParentActivity.getApplicationContext(), "Added to favorites", Toast.LENGTH_SHORT).show();
					showFavoritesButton(mSelectedItem);
				}
				else{
					// Removal depends on how the favorites list matches items, which is decided by
					// Item.
					mParentActivity.mItems.remove(mSelectedItem);
					mParentActivity.serialiseFavorites();
					Toast.makeText(mParentActivity.getApplicationContext(), "Removed from favorites", Toast.LENGTH_SHORT).show();
					showFavoritesButton(mSelectedItem);
				}

			}
		});
		RelativeLayout itemContainer= (RelativeLayout)fragmentView.findViewById(R.id.itemInfoContainer);
		// Long press opens the action bar only when refresh is enabled, which after a first search
		// happens only once item info has loaded successfully.
		itemContainer.setOnLongClickListener(new View.OnLongClickListener () {

			@Override
			public boolean onLongClick(View view) {
				//Make sure contextual action bar is not already created
				if ( mActionMode!=null){
					return false;
				}
				if(imageButtonRefresh.isEnabled()){
					mActionMode = mParentActivity.startActionMode(mActionModeCallback);
					view.setSelected(true);
				}
				// The press is reported as handled even when no bar is started.
				return true;
			}



		});



		return fragmentView;
	}

	/**
	 * Puts the screen into its loading state: hides item text, favorite star and chart, clears the
	 * icon and shows the item progress bar. It calls getView(), so it works only once the view
	 * exists.
	 */
	private void hideAllItemGUI() {
		textVname.setVisibility(View.INVISIBLE);
		textVminSale.setVisibility(View.INVISIBLE);
		textVminSaleA.setVisibility(View.INVISIBLE);
		textVmaxSale.setVisibility(View.INVISIBLE);
		textVmaxSaleA.setVisibility(View.INVISIBLE);
		textVsalecount.setVisibility(View.INVISIBLE);
		textVoffercount.setVisibility(View.INVISIBLE);
		textVitemLvl.setVisibility(View.INVISIBLE);
		textVitemLvlA.setVisibility(View.INVISIBLE);
		textVrarity.setVisibility(View.INVISIBLE);
		textVrarityA.setVisibility(View.INVISIBLE);
		mFavotiresButton.setVisibility(View.INVISIBLE);
		// Looks the chart layout up again from the view rather than using mChartLayout; both refer
		// to the same view id.
		LinearLayout chartLayout=(LinearLayout)getView().findViewById(R.id.chart);
		chartLayout.setVisibility(View.INVISIBLE);
		ImageView imgV=(ImageView)getView().findViewById(R.id.imageView1);
		imgV.setImageBitmap(null);
		mProgressBarItem.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the item progress bar and shows the text views; the icon, star and chart are shown by
	 * their own methods.
	 */
	private void showAllItemGUI() {
		mProgressBarItem.setVisibility(View.INVISIBLE);
		textVname.setVisibility(View.VISIBLE);
		textVminSale.setVisibility(View.VISIBLE);
		textVminSaleA.setVisibility(View.VISIBLE);
		textVmaxSale.setVisibility(View.VISIBLE);
		textVmaxSaleA.setVisibility(View.VISIBLE);
		textVsalecount.setVisibility(View.VISIBLE);
		textVoffercount.setVisibility(View.VISIBLE);
		textVitemLvl.setVisibility(View.VISIBLE);
		textVitemLvlA.setVisibility(View.VISIBLE);
		textVrarity.setVisibility(View.VISIBLE);
		textVrarityA.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	 * @param myItem
	 * Utility  method updating favorite button to show whether item is a favorite or not.
	 */

	public void showFavoritesButton(Item myItem){
		// Filled star for a favorite, an empty one otherwise; the star is made visible either way.
		if(mParentActivity.isItemInFavorites(myItem)){
			Drawable myDraw=getResources().getDrawable(R.drawable.btn_star_on_normal_holo_dark);
			mFavotiresButton.setImageDrawable(myDraw);
		}else{
			Drawable myDraw=getResources().getDrawable(R.drawable.btn_star_off_disabled_holo_light);
			mFavotiresButton.setImageDrawable(myDraw);
		}
		mFavotiresButton.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	 * Utility method that downloads the img for an item after we have search results.
	 * It has to be called after updateGUI.
	 * 
	 */
	public void dlAndDrawIcon(){
		// Downloads only when an item is selected and its icon was not fetched before; an empty
		// URL skips the download and keeps the placeholder.
		if ( mSelectedItem!=null){
			if ( !mSelectedItem.imgOK){
				final String imgUrl=mSelectedItem.getImg();
				// The icon is stored on the item it was fetched for, even if another is picked
				// meanwhile.
				final Item iconItem=mSelectedItem;
				// Looked up by tag so the worker thread can check, before and after the download,
				// whether the fragment is still showing.
				final SearchFragment myFragment=(SearchFragment)getFragmentManager().findFragmentByTag("search");
				if(!imgUrl.equalsIgnoreCase("")){
					// The download runs on a plain thread; every view change is posted back with
					// runOnUiThread.
					new Thread(new Runnable() { 
						public void run() {
							try {
								//need to check if frag still displayed
								if(myFragment.isVisible()){
									// The spinner is shown only if the fragment is still visible
									// when the thread starts.
									final ProgressBar pbImgDl=(ProgressBar)getView().findViewById(R.id.progressBarImgSearch);
									mParentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pbImgDl.setVisibility(View.VISIBLE);              

										}
									});

								}
								// Blocks this worker thread for the HTTP request and decoding;
								// failures arrive as IOException.
								final Bitmap downloadBitmap=downloadBitmap(imgUrl);
								// If the fragment left the screen during the download, the bitmap
								// is dropped and the item is not marked as having its icon.
								if(myFragment.isVisible()){
									//retrieve ImageView and ProgressBar object
									final ImageView imageView = (ImageView) getView().findViewById(R.id.imageView1);
									final ProgressBar pbImgDl=(ProgressBar)getView().findViewById(R.id.progressBarImgSearch);
									mParentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											imageView.setImageBitmap(downloadBitmap);
											pbImgDl.setVisibility(View.INVISIBLE);
											imageView.setVisibility(View.VISIBLE);

											//save the Item img as bitmap
											iconItem.setImgOK(true);
											ByteArrayOutputStream bos = new ByteArrayOutputStream();
											// PNG is lossless, so the quality argument of 0 has no
											// effect on the stored bytes.
											downloadBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
											iconItem.setImgBytes(bos.toByteArray());

										}
									});

								}

							} catch (IOException e) {
								// On failure the item keeps imgOK false, so a later display can
								// try the download again.
								e.printStackTrace();
							}
						}

					}).start();
				}
			}
		}
	}

	/**
	 * Fills the item views from myItem, then draws the icon from mSelectedItem: the stored bytes
	 * if present, otherwise a density-matched placeholder, then starts a download if allowed.
	 */
	private void updateItemGUI(Item myItem ){
		textVname.setText(myItem.getName());

		// Counts are shown in parentheses, e.g. a sale availability of 42 shows as "(42)".
		textVsalecount.setText("("+Integer.toString(myItem.getSale_availability())+")");
		textVoffercount.setText("("+Integer.toString(myItem.getOffer_availability())+")");
		textVitemLvlA.setText(Integer.toString(myItem.getLevel()));
		textVrarityA.setText(myItem.getRarity_word());
		// Called before the prices are set, so the text views are already visible while the price
		// text is built.
		showAllItemGUI();
		// priceToImgVisual returns HTML whose image sources are drawable names; the ImageGetter
		// resolves each name to a resource in this package.
		textVmaxSaleA.setText(Html.fromHtml(Item.priceToImgVisual(myItem.getMax_offer_unit_price()),
		new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            Drawable d = getResources().getDrawable(getResources().
            getIdentifier(source, "drawable", "com.privovo.gw2.tradingpost"));
            // Bounds keep the icon's size but shift it up 5 pixels, e.g. a 16x16 icon gets bounds
            // (0,-5,16,11), lifting it toward the text line.
            d.setBounds(0, -5, d.getIntrinsicWidth(),
            d.getIntrinsicHeight()-5);
            return d;
        }
    }, null));
		textVminSaleA.setText(Html.fromHtml(Item.priceToImgVisual(myItem.getMin_sale_unit_price()),
				new Html.ImageGetter() {
			public Drawable getDrawable(String source) {
				Drawable d = getResources().getDrawable(getResources().
						getIdentifier(source, "drawable", "com.privovo.gw2.tradingpost"));
				d.setBounds(0, -5, d.getIntrinsicWidth(),
						d.getIntrinsicHeight()-5);
				return d;
			}
		}, null));

		//If we have a bitmap for this item, draw it
		//Else will download it if activated
		//Else it draws an empty image 
		if(mSelectedItem.imgOK ){
			// Stored bytes are decoded back to a bitmap, so a fetched icon is shown again without
			// a new download.
			Bitmap bitmap = BitmapFactory.decodeByteArray(mSelectedItem.getImgBytes(), 0, mSelectedItem.getImgBytes().length);
			mImageVitemIcon.setImageBitmap(bitmap);
			mImageVitemIcon.setVisibility(View.VISIBLE);


		}else{
			Bitmap theBitmap;
			//load default image if item has no icon
			theBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon_image);
			// TV and extra-high density get their own placeholder images; every other density uses
			// the default one.
			if ( mParentActivity.DPI==DisplayMetrics.DENSITY_TV)
				theBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon_imagen7);
			if ( mParentActivity.DPI==DisplayMetrics.DENSITY_XHIGH )
				theBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon_image320);

			mImageVitemIcon.setImageBitmap(theBitmap);
			mImageVitemIcon.setVisibility(View.VISIBLE);

			//need to set the bitmap to mItem for future use in charts.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The placeholder is stored as PNG bytes on the item, but imgOK stays false so the
			// real icon can still be downloaded.
			theBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
			mSelectedItem.setImgBytes(bos.toByteArray());
		}
		//if we are allowed to dl icons and the icon wasn't dl'ed before, dl it
		if(mParentActivity.downloadImages && !mSelectedItem.imgOK){
			// Only reached when downloads are enabled in the activity and no icon was fetched yet.
			dlAndDrawIcon();
		}

	}

	/**
	 * Fetches the current trading numbers for one item on a background thread and returns the same
	 * Item, filled in and marked OK or not OK.
	 */
	private class GetItemInfoTask extends AsyncTask<Item, Integer, Item> {
		@Override
		protected Item doInBackground(Item... items) {

			// front end for debugging
			Logger
			.getLogger("org.apache.http.wire")
			.setLevel(Level.FINEST);
			Logger
			.getLogger("org.apache.http.headers")
			.setLevel(Level.FINEST);
			// These logging settings are applied again on every run; they only affect what the
			// HTTP library logs.
			System.setProperty("org.apache.commons.logging.Log",
					"org.apache.commons.logging.impl.SimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
					"true");
			System.setProperty(
					"org.apache.commons.logging.simplelog.log.httpclient.wire",
					"debug");
			System.setProperty(
					"org.apache.commons.logging.simplelog.log.org.apache.http.headers",
			"debug");

			// The item's data id is the last path segment of the request.
			final HttpGet httpget = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/item/"+ items[0].getData_id());
			httpget.setHeader("User-Agent","curl/7.27.0");
			httpget.setHeader("Accept-Charset","*/*");

			HttpParams httpParams = httpget.getParams();
			// Redirects are not followed, so a redirect reply counts as a status other than 200
			// below.
			httpParams.setParameter(ClientPNames.HANDLE_REDIRECTS,false);
			httpget.setParams(httpParams);
			// The task changes the Item passed in rather than a copy, so the caller's object holds
			// the new numbers.
			Item myItem=items[0];
			try {
				// Shares the activity's first HTTP client with the chart task.
				HttpResponse response = mParentActivity.mHttpclient1.execute(httpget);
				int statusCode =  response.getStatusLine().getStatusCode();
				String pageTrading;

				// Any status other than 200, or an exception, marks the item not OK.
				if (statusCode == HttpStatus.SC_OK) {
					// Pull content stream from response
					BufferedReader in = new BufferedReader(
							new InputStreamReader(response.getEntity().getContent()));

					// The body is rebuilt line by line with the platform line separator before
					// JSON parsing.
					StringBuffer sb = new StringBuffer("");
					String line = "";
					String NL = System.getProperty("line.separator");
					while ((line = in.readLine()) != null  ){
						sb.append(line + NL);
					}
					pageTrading = sb.toString();
					JSONObject jsonObject=new JSONObject(pageTrading);
					// The four numbers are read from the "result" object; a missing key throws and
					// is handled by the catch below.
					JSONObject jsonResultObj=jsonObject.getJSONObject("result");
					Integer saleAvail=jsonResultObj.getInt("sale_availability");
					Integer offerAvail=jsonResultObj.getInt("offer_availability");
					Integer min_sale=jsonResultObj.getInt("min_sale_unit_price");
					Integer max_offer=jsonResultObj.getInt("max_offer_unit_price");
					myItem.setSale_availability(saleAvail);
					myItem.setOffer_availability(offerAvail);
					myItem.setMin_sale_unit_price(min_sale);
					myItem.setMax_offer_unit_price(max_offer);
					// isOk() on this flag is what onPostExecute and onCreateView check before
					// showing the item.
					myItem.setOK(true);
					return myItem;
				}else{
					myItem.setOK(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				myItem.setOK(false);
			}
			return myItem;
		}

		@Override
		protected void onPostExecute(Item result) {
			// Runs on the UI thread once the background work ends.
			super.onPostExecute(result);
			// A result that comes after the fragment has left its activity is dropped.
			if (getActivity()==null) return;
			// The item spinner is hidden whatever the outcome.
			mProgressBarItem.setVisibility(View.INVISIBLE);
			if(result.isOk() && (result!=null)){
				updateItemGUI(result);
				showFavoritesButton(result);
				// Refresh is enabled only here, after a successful load.
				imageButtonRefresh.setEnabled(true);
				if( mParentActivity.mEnableCharts){
					// The chart spinner is shown here and hidden by GetItemHistoricalDataTask when
					// it finishes.
					mProgressBarChart.setVisibility(View.VISIBLE);
				}
			}
			else{
				// Errors use the activity's shared dialog, so a second error replaces the title
				// and message of the first.
				mParentActivity.alertDialogError.setTitle("Communication error");
				mParentActivity.alertDialogError.setMessage("Error while getting item information");
				mParentActivity.alertDialogError.show();				
			}
		}
	}


	/**
	 * Autocomplete source backed by database cursors; each row is shown as "(level) name", while
	 * convertToString puts only the name in the text box.
	 */
	public class ItemsNewAdapter extends CursorAdapter implements AdapterView.OnItemClickListener  {

		public ItemsNewAdapter(Context context, Cursor c) {

			super(context, c);

		}

		/**
		 * Recycled rows are refilled with the same formatted text as new ones.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			((TextView) view).setText(createItem(cursor));

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// The row layout must have a TextView as its root, since bindView casts the row to
			// TextView.
			final TextView view = (TextView) LayoutInflater.from(context)
					.inflate(R.layout.mylist, parent, false);
			view.setText(createItem(cursor));
			return view;

		}

		/**
		 * Called by the underlying {@link AutoCompleteTextView} as text is entered.
		 * 
		 * Uses the FilterQueryProvider if one has been provided, otherwise queries
		 * the items database for matching names.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Runs on the filter's background thread for each new text; the cursor it returns
			// replaces the adapter's current one.
			Cursor currentCursor;
			if (getFilterQueryProvider() != null) {
				currentCursor=getFilterQueryProvider().runQuery(constraint);
			}else{
				// A null constraint becomes an empty search string.
				String args = "";
				if (constraint != null) {
					args = constraint.toString();
				}
				// The activity's wildcard setting decides how names are matched.
				currentCursor=mParentActivity.dbHelper.getMatchingNames(args, mParentActivity.mWildcardSearch);
			}
			return currentCursor;
		}

		/**
		 * Text written into the box when a suggestion is picked; the "name" column must exist or
		 * this throws.
		 */
		public String convertToString(Cursor cursor) {

			final int columnIndex = cursor.getColumnIndexOrThrow("name");
			return cursor.getString(columnIndex);

		}


		/**
		 * Builds the row text in small print for the level, e.g. level 80 gives
		 * "<small>(80)</small>" followed by the name.
		 */
		private Spanned createItem(Cursor cursor) {

			final int nameIndex = cursor.getColumnIndexOrThrow("name");
			int levelIndex = cursor.getColumnIndexOrThrow("level");
			return Html.fromHtml("<small>(" + cursor.getString(levelIndex) + ")</small>" + cursor.getString(nameIndex));

		}

		/**
		 * Closes the activity's shared database helper, the same one onPause closes.
		 */
		public void close() {

			mParentActivity.dbHelper.close();

		}

		/**
		 * Turns the picked suggestion into a new Item, makes it the selected item and starts
		 * loading it.
		 */
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			//This method is called when the user selects an Item in the Drop down list of possible Items
			//from a word typed.

			//this part of the code deals with retrieving info from the listView selected

			//FIRST HIDE A POSSIBLE VIRTUAL KEYBOARD
			InputMethodManager inputManager = (InputMethodManager)mParentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			// Hides the soft keyboard so the result area is not covered.
			inputManager.hideSoftInputFromWindow(mParentActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			boolean isAGo=false;
			Cursor cursor=null;
			if(listView!=null) {
				// For a cursor-backed list, getItemAtPosition returns the cursor moved to the
				// picked row.
				cursor = (Cursor)listView.getItemAtPosition(position);
				isAGo=true;
			}
			if(!isAGo && view!=null){
				final TextView text = (TextView)view;
				cursor = (Cursor)text.getText();
				isAGo=true;
			}
			
			if(!isAGo && itemACtextView.getText()!=null){
				cursor = (Cursor) itemACtextView.getText();
			}

			// The row must carry the columns _id, name, level, rarity and img;
			// getColumnIndexOrThrow throws if any is missing.
			final int columnIndex = cursor.getColumnIndexOrThrow("_id");
			final Integer itemID = cursor.getInt(columnIndex);
			final int columnIndexName = cursor.getColumnIndexOrThrow("name");
			final String itemName = cursor.getString(columnIndexName);
			int columnIndexLevel = cursor.getColumnIndexOrThrow("level");
			final int itemLvl=cursor.getInt(columnIndexLevel);
			int columnIndexRarity = cursor.getColumnIndexOrThrow("rarity");
			final int itemRarity=cursor.getInt(columnIndexRarity);
			int columnIndexImg = cursor.getColumnIndexOrThrow("img");
			final String itemImg = cursor.getString(columnIndexImg);	
			// The cursor's _id is used as the item's data id, which the HTTP tasks put in their
			// request paths.
			Item selectedItem=new Item(itemID, itemName, itemRarity, itemLvl, itemImg);
			
			// Set before the tasks start, so refresh, favorites and the icon download all refer to
			// this item.
			mSelectedItem=selectedItem;
			// Clears the previous item's views and shows the spinner before the new data arrives.
			hideAllItemGUI();
			new GetItemInfoTask().execute(selectedItem);
			if ( mParentActivity.mEnableCharts){
				// Both tasks get the same Item object and write different fields of it.
				new GetItemHistoricalDataTask().execute(selectedItem);
			}



		}



	}

	/**
	 * Fetches sell and buy listings for the item, three pages each when historical mode is on and
	 * one page each otherwise, and turns them into the price and date lists the chart draws.
	 */
	private class GetItemHistoricalDataTask extends AsyncTask<Item, Integer, Item> {

		@Override
		protected Item doInBackground(Item... items) {

			// front end for debugging
			Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
			Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);
			System.setProperty("org.apache.commons.logging.Log",
					"org.apache.commons.logging.impl.SimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
					"true");
			System.setProperty(
					"org.apache.commons.logging.simplelog.log.httpclient.wire",
					"debug");
			System.setProperty(
					"org.apache.commons.logging.simplelog.log.org.apache.http.headers",
			"debug");
			// Pages are selected by the last path segment; pages 2 and 3 are built here but only
			// sent when historical mode is on.
			final HttpGet httpgetSell = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/" + items[0].getData_id()+ "/sell/1");
			httpgetSell.setHeader("User-Agent","curl/7.27.0");
			httpgetSell.setHeader("Accept-Charset","*/*");
			final HttpGet httpgetBuy = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/" + items[0].getData_id()+ "/buy/1");
			httpgetBuy.setHeader("User-Agent","curl/7.27.0");
			httpgetBuy.setHeader("Accept-Charset","*/*");

			final HttpGet httpgetSell2 = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/" + items[0].getData_id()+ "/sell/2");
			httpgetSell2.setHeader("User-Agent","curl/7.27.0");
			httpgetSell2.setHeader("Accept-Charset","*/*");
			final HttpGet httpgetBuy2 = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/" + items[0].getData_id()+ "/buy/2");
			httpgetBuy2.setHeader("User-Agent","curl/7.27.0");
			httpgetBuy2.setHeader("Accept-Charset","*/*");

			final HttpGet httpgetSell3 = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/" + items[0].getData_id()+ "/sell/3");
			httpgetSell3.setHeader("User-Agent","curl/7.27.0");
			httpgetSell3.setHeader("Accept-Charset","*/*");
			final HttpGet httpgetBuy3 = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/listings/" + items[0].getData_id()+ "/buy/3");
			httpgetBuy3.setHeader("User-Agent","curl/7.27.0");
			httpgetBuy3.setHeader("Accept-Charset","*/*");

			// Responses and bodies for pages 2 and 3 stay null when historical mode is off, and
			// every use of them below is guarded by the same flag.
			HttpResponse response;
			HttpResponse responseSell2 = null;
			HttpResponse responseBuy2 = null;
			HttpResponse responseSell3 = null;
			HttpResponse responseBuy3 = null;

			String pageTradingSell;
			String pageTradingBuy;
			String pageTradingSell2 = null;
			String pageTradingBuy2 = null;
			String pageTradingSell3 = null;
			String pageTradingBuy3 = null;

			// The chart dataset is shared with the drawing code, so old series are removed before
			// new data arrives.
			Item myItem=items[0];
			if (mLineChart.mDataset!=null && mLineChart.mDataset.getSeriesCount()==2 ){
				//remove old series
				mLineChart.mDataset.removeSeries(0);
				// Removing index 0 twice clears both series, since the second one moves down to
				// index 0 after the first removal.
				mLineChart.mDataset.removeSeries(0);
				mLineChart.mRenderer.removeSeriesRenderer(mLineChart.mRenderer.getSeriesRendererAt(0));
				mLineChart.mRenderer.removeSeriesRenderer(mLineChart.mRenderer.getSeriesRendererAt(0));
			}

			try {
				// Each page goes through its own client from the activity, clients 1 to 6.
				response = mParentActivity.mHttpclient1.execute(httpgetSell);
				final HttpResponse responseBuy = mParentActivity.mHttpclient2.execute(httpgetBuy);
				//get pages 2 and 3 only if we are activated
				if(mParentActivity.mEnableHistorical){
					responseSell2=mParentActivity.mHttpclient3.execute(httpgetSell2);
					responseBuy2=mParentActivity.mHttpclient4.execute(httpgetBuy2);
					responseSell3=mParentActivity.mHttpclient5.execute(httpgetSell3);
					responseBuy3=mParentActivity.mHttpclient6.execute(httpgetBuy3);
				}

				// Only the status of the first sell page is checked; the other responses are read
				// whatever their status.
				int statusCode =  response.getStatusLine().getStatusCode();

				String line = "";
				String NL = System.getProperty("line.separator");

				// Any status other than 200 skips parsing, and the item goes back unchanged to
				// onPostExecute.
				if ( statusCode == HttpStatus.SC_OK) {
					// Lists are cleared, minimums reset to Integer.MAX_VALUE and maximums to 0
					// only after the first sell page returns 200, so a failed request leaves the
					// previous item's data in place.
					myItem.mSellDates.clear();
					myItem.mSellPrices.clear();
					myItem.mBuyDates.clear();
					myItem.mBuyPrices.clear();
					myItem.mMinSellPrice=Integer.MAX_VALUE;
					myItem.mMinBuyPrice=Integer.MAX_VALUE;
					myItem.mMaxSellPrice=0;
					myItem.mMaxBuyPrice=0;
					// Each body is read fully into a string before it is parsed as JSON.
					BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
					StringBuffer sb = new StringBuffer("");
					while ((line = in.readLine()) != null) {
						sb.append(line + NL);
					}
					pageTradingSell = sb.toString();
					JSONObject jsonResultPageSell=new JSONObject(pageTradingSell);

					BufferedReader in1 = new BufferedReader(new InputStreamReader(responseBuy.getEntity().getContent()));
					StringBuffer sb1 = new StringBuffer("");
					while ((line = in1.readLine()) != null) {
						sb1.append(line + NL);
					}
					pageTradingBuy = sb1.toString();
					JSONObject jsonResultPageBuy=new JSONObject(pageTradingBuy);
					JSONArray jsonResultsSell2 = null;
					JSONArray jsonResultsBuy2 = null;
					JSONArray jsonResultsSell3 = null;
					JSONArray jsonResultsBuy3 = null;
					JSONObject jsonResultPageSell2 = null;
					JSONObject jsonResultPageBuy2 = null;
					JSONObject jsonResultPageSell3 = null;
					JSONObject jsonResultPageBuy3 = null;
					// Pages 2 and 3 are read and parsed only in historical mode, matching the
					// requests sent above.
					if(mParentActivity.mEnableHistorical){
						//sell2
						in1 = new BufferedReader(new InputStreamReader(responseSell2.getEntity().getContent()));
						sb1 = new StringBuffer("");
						while ((line = in1.readLine()) != null) {
							sb1.append(line + NL);
						}
						pageTradingSell2 = sb1.toString();
						jsonResultPageSell2=new JSONObject(pageTradingSell2);
						//-sell2

						//buy2
						in1 = new BufferedReader(new InputStreamReader(responseBuy2.getEntity().getContent()));
						sb1 = new StringBuffer("");
						while ((line = in1.readLine()) != null) {
							sb1.append(line + NL);
						}
						pageTradingBuy2 = sb1.toString();
						jsonResultPageBuy2=new JSONObject(pageTradingBuy2);
						//-buy2
						//sell3
						in1 = new BufferedReader(new InputStreamReader(responseSell3.getEntity().getContent()));
						sb1 = new StringBuffer("");
						while ((line = in1.readLine()) != null) {
							sb1.append(line + NL);
						}
						pageTradingSell3 = sb1.toString();
						jsonResultPageSell3=new JSONObject(pageTradingSell3);
						//-sell3
						//buy3
						in1 = new BufferedReader(new InputStreamReader(responseBuy3.getEntity().getContent()));
						sb1 = new StringBuffer("");
						while ((line = in1.readLine()) != null) {
							sb1.append(line + NL);
						}
						pageTradingBuy3 = sb1.toString();
						jsonResultPageBuy3=new JSONObject(pageTradingBuy3);
						//-buy3


					}




					// Each page holds its listings in a "results" array.
					JSONArray jsonResultsSell=jsonResultPageSell.getJSONArray("results");
					JSONArray jsonResultsBuy=jsonResultPageBuy.getJSONArray("results");

					if(mParentActivity.mEnableHistorical){
						jsonResultsSell2=jsonResultPageSell2.getJSONArray("results");
						jsonResultsBuy2=jsonResultPageBuy2.getJSONArray("results");
						jsonResultsSell3=jsonResultPageSell3.getJSONArray("results");
						jsonResultsBuy3=jsonResultPageBuy3.getJSONArray("results");
					}



					// Start values for the running extremes; parseHistoricalJson gets copies, so
					// each call starts again from 0 and Integer.MAX_VALUE.
					int maxprice=0;
					int minprice=Integer.MAX_VALUE;

					// A divisor of 1 keeps the prices as received, e.g. a unit price of 125 stays
					// 125.0.
					int coinTypeDivision=1;


					// Points are appended page by page, sell page 1 then buy page 1, then pages 2
					// and 3 when enabled.
					parseHistoricalJson(jsonResultsSell, myItem, maxprice, minprice, coinTypeDivision, "sell");
					parseHistoricalJson(jsonResultsBuy, myItem, maxprice, minprice, coinTypeDivision, "buy");
					if ( mParentActivity.mEnableHistorical){
						// Extra pages add their points after those of page 1 in the same lists.
						parseHistoricalJson(jsonResultsSell2, myItem, maxprice, minprice, coinTypeDivision, "sell");
						parseHistoricalJson(jsonResultsBuy2, myItem, maxprice, minprice, coinTypeDivision, "buy");
						parseHistoricalJson(jsonResultsSell3, myItem, maxprice, minprice, coinTypeDivision, "sell");
						parseHistoricalJson(jsonResultsBuy3, myItem, maxprice, minprice, coinTypeDivision, "buy");
					}


					//reverse array

					ArrayList<Date> copyDate=new ArrayList<Date>(myItem.mSellDates);
					// Each list is copied and reversed, so the points are kept in the opposite
					// order from how the pages listed them, with the last point of page 3 first.
					Collections.reverse(copyDate);
					myItem.mSellDates=copyDate;

					ArrayList<Double> copyPrice=new ArrayList<Double>(myItem.mSellPrices);
					Collections.reverse(copyPrice);
					myItem.mSellPrices=copyPrice;

					ArrayList<Date> copyDateBuy=new ArrayList<Date>(myItem.mBuyDates);
					Collections.reverse(copyDateBuy);
					myItem.mBuyDates=copyDateBuy;

					ArrayList<Double> copyPriceBuy=new ArrayList<Double>(myItem.mBuyPrices);
					Collections.reverse(copyPriceBuy);
					myItem.mBuyPrices=copyPriceBuy;
					// The sizes and first buy date go to standard output; get(0) throws if no buy
					// point was parsed, and the catch below then returns the item as it stands.
					System.out.println(myItem.mSellPrices.size());

					System.out.println((myItem.mBuyDates.get(0)));

					//return from background
					return myItem;
				}

			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Reached after a failed status or an exception; onPostExecute decides from the list
			// sizes whether anything can be drawn.
			return myItem;
		}



		@Override
		protected void onPostExecute(Item result) {
			super.onPostExecute(result);
			// A result that comes after the fragment has left its activity is dropped: it has no
			// fragment manager then, and no window for the error dialog.
			if (getActivity()==null) return;
			// The chart is drawn only when there is at least one sell point and as many sell dates
			// as sell prices; otherwise an error is shown.
			if(result.mSellDates.size()>0 && result.mSellDates.size()==result.mSellPrices.size()){
				mProgressBarChart.setVisibility(View.INVISIBLE);
				// The fragment is looked up by tag so the chart is only built while it is on
				// screen.
				final SearchFragment myFragment=(SearchFragment)getFragmentManager().findFragmentByTag("search");
				if(myFragment.isVisible()){
					mGraphicalView=mLineChart.createView(myFragment.getView().getContext(), result);
					mGraphicalView.repaint();
					// Old chart views are removed first so only one chart is shown.
					mChartLayout.removeAllViews();
					mChartLayout.addView(mGraphicalView);
					mChartLayout.setVisibility(View.VISIBLE);

				}
			}else{
				// The chart spinner is hidden in both branches.
				mProgressBarChart.setVisibility(View.INVISIBLE);
				mParentActivity.alertDialogError.setTitle("Communication error");
				mParentActivity.alertDialogError.setMessage("Error while gathering Chart data");
				mParentActivity.alertDialogError.show();				
			}
		}
	}

	/************************************************************
	 * 
	 * UTILITY FUNCTIONS BELOW
	 * 
	 * 
	 */

	private Bitmap downloadBitmap(String url) throws IOException {

		// A null URL gives a null bitmap with no request.
		if (url == null) {
			return null;
		}else{
			HttpUriRequest request = new HttpGet(url);
			// A new client is made for each icon download instead of the activity's shared ones.
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse response = httpClient.execute(request);


			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			if (statusCode == HttpStatus.SC_OK) {
				// Create Bitmap from InputStream
				HttpEntity entity = response.getEntity();
				// The whole body is read into memory before decoding.
				byte[] bytes = EntityUtils.toByteArray(entity);
				// decodeByteArray returns null for data it cannot decode, which fails like a
				// status other than 200.
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap == null) {
					throw new IOException("Download failed, not an image");
				}

				//if the image is wider than 64, scale it down to 64x64
				if(bitmap.getWidth()>64){
					bitmap=Bitmap.createScaledBitmap(bitmap,64,64,true);
				}
				//scale the icon to the screen density
				if ( mParentActivity.DPI==DisplayMetrics.DENSITY_LOW){
					bitmap=Bitmap.createScaledBitmap(bitmap, 32, 32,true);
				}
				if ( mParentActivity.DPI==DisplayMetrics.DENSITY_MEDIUM){
					// Medium density gives 48x48, since 32 times 1.5 is 48.
					bitmap=Bitmap.createScaledBitmap(bitmap, (int)(32*1.5), (int)(32*1.5),true);
				}
				// Extra-high density gives 85x85, so an icon of 64 or less is scaled up.
				if ( mParentActivity.DPI==DisplayMetrics.DENSITY_XHIGH ){
					bitmap=Bitmap.createScaledBitmap(bitmap, 85, 85,true);
				}

				// Callers only use the result while the fragment is still visible.
				return bitmap;
			} else {
				// The exception message carries the status code and reason phrase; callers only
				// print it.
				throw new IOException("Download failed, HTTP response code "
						+ statusCode + " - " + statusLine.getReasonPhrase());
			}
		}
	}

	/**
	 * Adds points from one listings page to the item's sell or buy lists and widens that side's
	 * min and max. maxprice and minprice are local copies, so extremes are reset on each call and
	 * only the item fields carry them across pages.
	 */
	public void parseHistoricalJson(JSONArray jsonResults,Item myItem,int maxprice,int minprice, int coinTypeDivision, String type) throws Exception{

		for (int i=0;i < jsonResults.length();i++){		
			//only keep every 5th listing
			if (i % 5 !=0) continue;
			// Only entries at index 0, 5, 10 and so on get here, e.g. a page of 12 listings gives
			// points 0, 5 and 10.
			if (jsonResults.getJSONObject(i) instanceof JSONObject){
				JSONObject jsonObject=jsonResults.getJSONObject(i);

				//retrieve date
				String dateUTC=jsonObject.getString("listing_datetime");
				// The last four characters of the date text are removed before date4j parses the
				// rest; a shorter string throws, which the task's catch handles.
				dateUTC=dateUTC.substring(0, dateUTC.length()-4);
				DateTime dateAndTime = new DateTime(dateUTC);

				//retrieve value buy
				int unitprice = jsonObject.getInt("unit_price");
				// Running extremes cover the points of this page seen so far, e.g. prices 120 then
				// 90 leave maxprice 120 and minprice 90.
				if (unitprice> maxprice) 
					maxprice=unitprice;
				if (unitprice< minprice) 
					minprice=unitprice;
				// The listing times are in UTC, so the instant is taken in UTC whatever the device's
				// time zone.
				Date dt = new Date(dateAndTime.getMilliseconds(TimeZone.getTimeZone("UTC")));
				double dUnitPrice=unitprice;
				// Every price is divided by the caller's coinTypeDivision, so all points of both
				// series and their min and max below share one unit.
				dUnitPrice=dUnitPrice/coinTypeDivision;
				// The type is compared ignoring case; any value other than "sell" or "buy" adds no
				// point.
				if ( type.equalsIgnoreCase("sell")){
					myItem.mSellPrices.add(dUnitPrice);
					myItem.mSellDates.add(dt);
					// Item extremes only widen, starting from the 0 and Integer.MAX_VALUE set
					// before parsing, so after all pages they cover every kept point of that side.
					if (myItem.mMaxSellPrice < (double)maxprice/coinTypeDivision)
						myItem.mMaxSellPrice=(double)maxprice/coinTypeDivision;
					if (myItem.mMinSellPrice > (double)minprice/coinTypeDivision)
						myItem.mMinSellPrice=(double)minprice/coinTypeDivision;

				}
				if ( type.equalsIgnoreCase("buy")){
					myItem.mBuyPrices.add(dUnitPrice);
					myItem.mBuyDates.add(dt);
					if (myItem.mMaxBuyPrice < (double)maxprice/coinTypeDivision)
						myItem.mMaxBuyPrice=(double)maxprice/coinTypeDivision;
					if (myItem.mMinBuyPrice > (double)minprice/coinTypeDivision)
						myItem.mMinBuyPrice=(double)minprice/coinTypeDivision;
				}
			}

		}

	}

	/**********************************************************************
	 * 
	 * END OF UTILITIES
	 * 
	 * 
	 */

}
