/*
 * Shows two short trend lists, the items whose price moves up most and down most, for either buy
 * offers or sell listings, picked with two radio buttons and kept in lists owned by the parent
 * activity. onCreateView wires the list, adapters and listeners, and starts GetTrendsFromSpiddy
 * when the chosen list is empty or the mode changes. That task fetches the first and last pages of
 * a trending-sorted listing in the background and swaps the result into the shown list on the main
 * thread. dlAndDrawMissingIcons then downloads missing icons on a plain thread and posts adapter
 * refreshes back. A long press opens a contextual bar whose add-to-favorites action copies the
 * pressed item into the activity's favorites.
 */
package com.privovo.gw2.tradingpost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shown data (mTrendsBy and both trending lists) are fields of MainActivity, so the loaded
 * items outlast this fragment's views; the fragment itself keeps only views, adapters and
 * selection state.
 */
public class TrendsFragment extends Fragment {

	/**
	 * One adapter per mode, each wrapping the activity's list object itself; loads change that
	 * list in place, and the adapter picks the change up after notifyDataSetChanged.
	 */
	private ArrayAdapter<ItemWithTrend> mArrayAdapterOffer;
	private ArrayAdapter<ItemWithTrend> mArrayAdapterSale;

	/**
	 * Set in onCreateView, which runs before onResume and onPause, so those can use it.
	 */
	private MainActivity mParentActivity;
	
	private RadioGroup mRadioGroup;
	private RadioButton mButtonOffer;
	private RadioButton mButtonSale;
	
	private ProgressBar mProgressBarList;
	
	private ListView mListView;
	private ListView mListViewDown;
	private View fragmentView;
	
	protected static final String TAG = "TrendsFragment";
	/**
	 * Row index of the last long press, -1 until one happens; the favorites action does nothing
	 * while it is below zero.
	 */
	private int mSelectedPos = -1;

	/**
	 * Non-null while the contextual bar is open; onDestroyActionMode clears it, and the long-press
	 * listener checks it so a second bar is never opened on top of the first.
	 */
	private ActionMode mActionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause()
    {
    	super.onPause();
    	// Closes the helper while paused; onResume reopens it, so the two calls must stay paired.
    	mParentActivity.dbHelper.close();
    	
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	mParentActivity.dbHelper.openDataBase();
    	
    }

    
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragmentView = inflater.inflate(R.layout.trends_fragment, container, false);


        mParentActivity = ((MainActivity) getActivity());

        mListView = (ListView) fragmentView.findViewById(R.id.listViewTrendingUp);

        
        mProgressBarList = (ProgressBar) fragmentView.findViewById(R.id.progressBarTrendList);

        // Both adapters are rebuilt each time the view is created, but they wrap the same activity
        // lists, so items already loaded show at once.
        mArrayAdapterOffer = new ItemAdapter(this.getActivity(), R.layout.trends_list_item, mParentActivity.mTrendingOfferItems );	
        mArrayAdapterSale = new ItemAdapter(this.getActivity(), R.layout.trends_list_item, mParentActivity.mTrendingSaleItems );	
      
        mRadioGroup = (RadioGroup) fragmentView.findViewById(R.id.radioGroup1);
        mButtonOffer = (RadioButton) mRadioGroup.findViewById(R.id.radioOffer);
        mButtonSale = (RadioButton) mRadioGroup.findViewById(R.id.radioSale);
        
        // The radio state is set here before the change listener is attached further down, so
        // restoring the saved mode starts no load.
        if (mParentActivity.mTrendsBy.equalsIgnoreCase("offer"))
        {
	        mButtonOffer.setChecked(true);
	        mListView.setAdapter(mArrayAdapterOffer);
        }
        
        if (mParentActivity.mTrendsBy.equalsIgnoreCase("sale"))
        {
	        mButtonSale.setChecked(true);
	        mListView.setAdapter(mArrayAdapterSale);
        }
        
        
        mListView.setLongClickable(true);
        
        AdapterView.OnItemLongClickListener ln = new AdapterView.OnItemLongClickListener()
        {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {


		        // Returning false leaves the press unhandled while a bar is already open.
		        if (mActionMode != null) {
		            return false;
		        }
		       
				
				mActionMode = mParentActivity.startActionMode(mActionModeCallback);
				
		        
	            view.setSelected(true);
	
	            // Checking the row and moving selection to it keeps the pressed row highlighted
	            // while the bar is up.
	            mListView.setItemChecked(position, true);
	        	mListView.requestFocusFromTouch();
	            mListView.setSelection(position);
	            
	            mSelectedPos = position;
			
				
				return true;
			}
        };
        
        mListView.setOnItemLongClickListener(ln);
        
        RadioGroup.OnCheckedChangeListener rgc = new RadioGroup.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
		          // checkedId is the newly checked button; a switch points the list at that mode's
		          // adapter and always starts a fresh load, even when the list already holds
		          // items.
		          RadioButton checkedRadioButton = (RadioButton)rGroup.findViewById(checkedId);
		           boolean isChecked = checkedRadioButton.isChecked();

		           if (isChecked)
		           {
		        	   if(checkedRadioButton.getId() == R.id.radioOffer)
		        	   {
		        		   mParentActivity.mTrendsBy = "offer";
		        		      mListView.setAdapter(mArrayAdapterOffer);

		        	       // Both buttons stay disabled until onPostExecute re-enables them, so
		        	       // mTrendsBy can't be switched from here while this load runs.
		        	       mProgressBarList.setVisibility(View.VISIBLE);

		        	       mButtonOffer.setEnabled(false);
		        	       mButtonSale.setEnabled(false);
		        	       
		        		   new GetTrendsFromSpiddy().execute();
		        		   
		        	   }
		        	   if(checkedRadioButton.getId() == R.id.radioSale)
		        	   {
		        		   mParentActivity.mTrendsBy = "sale";
		        		      mListView.setAdapter(mArrayAdapterSale);

		        		   mProgressBarList.setVisibility(View.VISIBLE);


		        	       mButtonOffer.setEnabled(false);
		        	       mButtonSale.setEnabled(false);
		        	       
		        	       new GetTrendsFromSpiddy().execute();
		        	   }

		           }
			}
        };
        
        mRadioGroup.setOnCheckedChangeListener(rgc);
        
        
        // Load the trends when the list for the current mode is still empty
        if (mParentActivity.mTrendsBy.equalsIgnoreCase("offer") && mParentActivity.mTrendingOfferItems.size() == 0 
        		||
        	mParentActivity.mTrendsBy.equalsIgnoreCase("sale") && mParentActivity.mTrendingSaleItems.size() == 0
        		)
        {
	       // Same busy state as a mode switch: spinner shown and both buttons locked until the
	       // task's onPostExecute.
	       mProgressBarList.setVisibility(View.VISIBLE);

	       mButtonOffer.setEnabled(false);
	       mButtonSale.setEnabled(false);
	       
	       new GetTrendsFromSpiddy().execute();
        }

        return fragmentView;
    }

    /**
     * Row adapter used for both modes; it keeps the same list it handed to the base class and
     * reads rows straight from it.
     */
    private class ItemAdapter extends ArrayAdapter<ItemWithTrend> {

        private ArrayList<ItemWithTrend> items;

        public ItemAdapter(Context context, int textViewResourceId,
        		ArrayList<ItemWithTrend> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when the list offers one and inflates a new one otherwise.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mParentActivity.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.trends_list_item, parent, false);
            }
            ItemWithTrend o = items.get(position);
            if (o != null) {
                TextView tvName = (TextView) v.findViewById(R.id.fli_textViewName);
                TextView tvLabelPrices = (TextView) v.findViewById(R.id.fli_textView2);
                TextView tvBuy = (TextView) v.findViewById(R.id.fli_textViewBuy);
                ImageView iv = (ImageView) v.findViewById(R.id.fli_icon);
                
                ProgressBar pb = (ProgressBar) v.findViewById(R.id.progressBarItemLine);
                ProgressBar pbBuy = (ProgressBar) v.findViewById(R.id.progressBarBuyPrice);
                
                TextView tvPercent = (TextView) v.findViewById(R.id.textViewPct);


                if (tvName != null) {
                    tvName.setText(o.getName());
                }
                if (tvBuy != null) {

                   // While the price is flagged as updating, blank spaces and the row's spinner
                   // stand in for it.
                   if (o.isPriceBeeingUpdated)
                   {
                	   tvBuy.setText("     ");
                	   pbBuy.setVisibility(View.VISIBLE);
                   }
                   else
                   {
                       pbBuy.setVisibility(View.INVISIBLE);
                    	String priceTxt = "";
                    	
                    	// The price shown follows the current mode: the highest buy offer for
                    	// offer, the lowest sell price for sale.
                    	if (mParentActivity.mTrendsBy.equalsIgnoreCase("offer")  )
                    	{
                    		priceTxt = ItemWithTrend.priceToImgVisual(o.getMax_offer_unit_price());
                    		tvLabelPrices.setText("buy: ");
                    	}
                    	
                    	if (mParentActivity.mTrendsBy.equalsIgnoreCase("sale")   )
                    	{
                    		priceTxt = ItemWithTrend.priceToImgVisual(o.getMin_sale_unit_price());
                    		tvLabelPrices.setText("sell: ");
                    	}
                    	
                        // The image getter treats each img source in the price HTML as a drawable
                        // name in this package and shifts its bounds up 2 pixels; for example a
                        // 16x16 drawable gets bounds (0,-2,16,14).
                        tvBuy.setText(Html.fromHtml(priceTxt, new Html.ImageGetter() {
                        
                            @Override
                            public Drawable getDrawable(String source) {
                                
                                int id = getResources().getIdentifier(source, "drawable", "com.privovo.gw2.tradingpost");
                                
                                Drawable d = getResources().getDrawable(id);
                                d.setBounds(0,-2,d.getIntrinsicWidth(),d.getIntrinsicHeight()-2);
                                return d;
                            }
                        }, null));
                    }
                }
                if (iv != null) {
                	// Decodes the stored bytes on every bind; they hold the placeholder PNG from
                	// the load until dlAndDrawMissingIcons stores a downloaded icon.
                	Bitmap bitmap = BitmapFactory.decodeByteArray(o.getImgBytes(), 0, o.getImgBytes().length);
                	iv.setImageBitmap(bitmap);
                	
                }
                if (pb != null) {

                	// The row spinner follows isImgBeeingUpdated, which the download thread sets
                	// before fetching and clears afterwards.
                	if (o.isImgBeeingUpdated)
                		{
                			pb.setVisibility(View.VISIBLE);
                		}
                		else
                		{
                			pb.setVisibility(View.INVISIBLE);
                		}
                }
                
                if(tvPercent != null)
                {
                	// BufferType.SPANNABLE keeps the styled spans built from the item's HTML for
                	// its hourly change.
                	tvPercent.setText(Html.fromHtml(o.getStyledPriceChangeLastHour()), TextView.BufferType.SPANNABLE);
                }
            }
            return v;
        }

        
    }


	
	/**
	 * Walks the current mode's list on one background thread, one item at a time, and downloads
	 * icons for items whose imgOK is false. Each fetched icon is scaled to the screen density,
	 * stored as PNG bytes and marked imgOK, with adapter redraws posted to the main thread before
	 * and after each download.
	 */
	public void dlAndDrawMissingIcons(String upOrDown)
	{
		// Copies taken on the main thread, so a later load that refills the shown lists doesn't move
		// the indexes under the thread.
		final ArrayList<ItemWithTrend> offerItems = new ArrayList<ItemWithTrend>(mParentActivity.mTrendingOfferItems);
		final ArrayList<ItemWithTrend> saleItems = new ArrayList<ItemWithTrend>(mParentActivity.mTrendingSaleItems);
	    // The copies share their item objects with the shown lists, so flags and bytes set on the
	    // thread appear in the adapter's rows.
	    Thread dlThread = new Thread (new Runnable() {
	        
	 		 
			@Override
			public void run() {
				int myItemsSizeTrend;
				ArrayList<ItemWithTrend> theList;
				final ArrayAdapter<ItemWithTrend> theAdapter;
				
				// The mode is read once when the thread starts; a later switch doesn't redirect a
				// download already running.
				if(mParentActivity.mTrendsBy.equalsIgnoreCase("offer"))
				{
					myItemsSizeTrend = offerItems.size();
					theList = offerItems;
					theAdapter = mArrayAdapterOffer;
				}
				else
					{
						myItemsSizeTrend = saleItems.size();
						theList = saleItems;
						theAdapter = mArrayAdapterSale;
					}
					
				for (int i=0; i < myItemsSizeTrend; i++ )
				{
					// A new client is made on every pass, including passes that skip an item whose
					// icon is already there.
					HttpClient httpClient = new DefaultHttpClient();
					
					Item thisItem = theList.get(i);
					if (! thisItem.imgOK)
					{
						
						String url = thisItem.getImg();
						// The flag is set and a redraw posted before the request, so the row shows
						// its spinner during the download.
						theList.get(i).isImgBeeingUpdated = true;
						mParentActivity.runOnUiThread(new Runnable() {
						     @Override
							    public void run() {
							        //Update UI
							    	theAdapter.notifyDataSetChanged();
							    }});
				        HttpGet httpGet = new HttpGet(url);
				        
				        HttpResponse response;
						try {
							response = httpClient.execute(httpGet);

						} catch (ClientProtocolException e) {
							e.printStackTrace();
							// A failed download ends this row's spinner, and the loop goes on with
							// the next icon.
							thisItem.isImgBeeingUpdated = false;
							continue;
						} catch (IOException e) {
							e.printStackTrace();
							thisItem.isImgBeeingUpdated = false;
							continue;
						}
				        // Any status other than 200 just clears the flag; the item keeps its
				        // placeholder and imgOK stays false, so a later call tries it again.
				        int statusCode = response.getStatusLine().getStatusCode();
				        if (statusCode==HttpStatus.SC_OK)
				        {
				            HttpEntity entity = response.getEntity();

				            byte[] bytes;
							try {
								bytes = EntityUtils.toByteArray(entity);
							} catch (IOException e) {
								e.printStackTrace();
								thisItem.isImgBeeingUpdated = false;
								continue;
							}

							Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							// decodeByteArray returns null for bytes it can't decode; such an item
							// is handled like a failed download.
							if (bitmap == null)
							{
								thisItem.isImgBeeingUpdated = false;
								continue;
							}
							
			                // Only the width is checked, and a wider icon becomes a 64x64 square.
			                // The density step then sets the final size: low 32, medium 48,
			                // extra-high 85, while other densities keep the first step's size.
			                // Example: a 128-pixel icon on a medium screen goes 128 to 64 to 48.
			                if (bitmap.getWidth()>64)
			                {
			            		bitmap = Bitmap.createScaledBitmap(bitmap, 64, 64, true);
			                }

			                // Scale the icon to the screen density
			                if (mParentActivity.DPI == DisplayMetrics.DENSITY_LOW )
			            	{
			                	bitmap = Bitmap.createScaledBitmap(bitmap, 32, 32, true);      	
			            	}
			                
			                if (mParentActivity.DPI == DisplayMetrics.DENSITY_MEDIUM )
			            	{
			                	bitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, true);      	
				            }
			                 
			                if (mParentActivity.DPI == DisplayMetrics.DENSITY_XHIGH )
			            	{
			                	bitmap = Bitmap.createScaledBitmap(bitmap, 85, 85, true);      	
				            }
			                
			                
			                ByteArrayOutputStream bos = new ByteArrayOutputStream();

			                
			                // PNG is lossless, so the quality argument 0 doesn't lower the image
			                // quality.
			                bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);

			                // Bytes and imgOK are stored before the flag clears and the redraw is
			                // posted, so the redrawn row shows the new icon and not the spinner.
			                theList.get(i).setImgBytes(bos.toByteArray());
			                theList.get(i).setImgOK(true);
							theList.get(i).isImgBeeingUpdated = false;
							
							
							
							mParentActivity.runOnUiThread(new Runnable() {
							     @Override
								    public void run() {
								        //Update UI
								    	theAdapter.notifyDataSetChanged();
								    }});

				        }
				        else
				        {
				        	thisItem.isImgBeeingUpdated = false;
				        }
				 
					}
				}
				// Redraws the rows whose download failed.
				mParentActivity.runOnUiThread(new Runnable() {
				     @Override
					    public void run() {
					    	theAdapter.notifyDataSetChanged();
					    }});
				
			}
	    });
		
		dlThread.start();
	}

	
	/**
	 * Loads trends for the current mode: the first page's first three results and the last page's
	 * last three, each parsed into an ItemWithTrend with a density-matched placeholder icon.
	 * doInBackground returns the text of the last page it read, or null if none was read, and
	 * onPostExecute treats null as failure.
	 */
	private class GetTrendsFromSpiddy extends AsyncTask<String, Integer, String> {

		// Filled off the main thread and handed to the shown list in onPostExecute, since the list
		// behind an adapter may only change on the main thread.
		private ArrayList<ItemWithTrend> mLoaded;

		@Override
		protected String doInBackground(String... urls) {
			
			// Raises the HttpClient wire and header loggers and sets process-wide commons-logging
			// properties, on every load.
			Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
			Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);

			System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.showdatetime","true");
			System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire","debug");//or ERROR
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers","debug");
			
			
	    	// sort_trending takes the mode string, so offer and sale fetch different orderings.
	    	// Redirects are turned off, so a redirect reply comes back as a non-200 status and is
	    	// not parsed.
	    	HttpGet httpget = new HttpGet("http://www.gw2spidy.com/api/v0.9/json/items/all/1?sort_trending="+mParentActivity.mTrendsBy);
	    	httpget.setHeader("User-Agent", "curl/7.27.0");
	    	httpget.setHeader( "Accept-Charset" , "*/*");

	    	HttpParams httpParameters = httpget.getParams();
	    	httpParameters.setParameter( ClientPNames.HANDLE_REDIRECTS , false);
	    	httpget.setParams(httpParameters);
	    	
	    	String page = null;

			try {

		    	// Stays 1 if the first page isn't parsed, in which case the second request fetches
		    	// page 1 again.
		    	int lastpage = 1;

		    	// First page: the three items trending up most
			    HttpResponse response = mParentActivity.mHttpclient1.execute(httpget);

					int statusCode = response.getStatusLine().getStatusCode();
					// A non-200 first page skips parsing, but the second request still runs.
					if (statusCode==HttpStatus.SC_OK)
					{ 
						BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
						
						StringBuffer sb = new StringBuffer(""); 
						String line = ""; 
						String NL = System.getProperty("line.separator"); 
						while ((line = in.readLine()) != null) { 
						            sb.append(line + NL); 
						        } 
						
						page = sb.toString();
						
						JSONObject jsonResults = new JSONObject(page);
						JSONArray jsonTrendingUp = jsonResults.getJSONArray("results");
						// last_page gives the number of the final page, which the second request
						// fetches.
						lastpage = jsonResults.getInt("last_page");

                		// The placeholder is chosen by density: TV and extra-high screens get
                		// their own images, all others the default. It is compressed to PNG once,
                		// and toByteArray gives each item its own copy of the bytes.
                		Bitmap theBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon_image);     	

                		 if (mParentActivity.DPI == DisplayMetrics.DENSITY_TV )
                     	{
                         	theBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon_imagen7);     	

                     	} 
                    	 if (mParentActivity.DPI == DisplayMetrics.DENSITY_XHIGH )
                     	{
                         	theBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon_image320);     	

                     	} 
                    	 
                		ByteArrayOutputStream bos = new ByteArrayOutputStream();
                		theBitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);


                    	
                    	if(mParentActivity.mTrendsBy.equalsIgnoreCase("offer")  )
                    	{
                    		// The new list for the current mode starts only after the first page
                    		// has parsed, and replaces the shown one in onPostExecute. A failed
                    		// request or parse before here leaves the previous items in place. Up
                    		// items are added first and down items after them, in the same list.
                    		mLoaded = new ArrayList<ItemWithTrend>();
                    	}
                    	if(mParentActivity.mTrendsBy.equalsIgnoreCase("sale")   )
                    	{
                    		mLoaded = new ArrayList<ItemWithTrend>();
                    	}
						
						// Reads results 0 to 2, so the first page needs at least three results;
						// with fewer, getJSONObject throws and the catch below ends the load.
						for (int i=0; i<3;i++)
						{

							JSONObject jsonObject = jsonTrendingUp.getJSONObject(i);
							
							// The hourly change comes from the offer or sale field according to
							// the mode, and stays 0 if mTrendsBy is neither.
							int priceChangeLastHour = 0;
							
	                    	if(mParentActivity.mTrendsBy.equalsIgnoreCase("offer")  )
	                    	{
	                    		priceChangeLastHour = jsonObject.getInt("offer_price_change_last_hour");
	                    	}
	                    	if(mParentActivity.mTrendsBy.equalsIgnoreCase("sale")   )
	                    	{
	                    		priceChangeLastHour = jsonObject.getInt("sale_price_change_last_hour");
	                    	}

							// The image URL comes from the local helper by data_id, not from the
							// JSON.
							ItemWithTrend myItem = new ItemWithTrend(jsonObject.getInt("data_id"),
									   jsonObject.getString("name"),
									   jsonObject.getInt("rarity"),
									   jsonObject.getInt("restriction_level"),
									   mParentActivity.dbHelper.getImageURL(jsonObject.getInt("data_id")),
									   priceChangeLastHour);
							
							
							Integer sale_avail = jsonObject.getInt("sale_availability");
							Integer offer_avail = jsonObject.getInt("offer_availability");

							Integer min_sale_unit_price = jsonObject.getInt("min_sale_unit_price");
							Integer max_offer_unit_price = jsonObject.getInt("max_offer_unit_price");

							
							myItem.setSale_availability(sale_avail);
							myItem.setOffer_availability(offer_avail);
							myItem.setMin_sale_unit_price(min_sale_unit_price);
							myItem.setMax_offer_unit_price(max_offer_unit_price);
							
							
							
							myItem.setOK(true);
							myItem.setImgBytes(bos.toByteArray());
							
						
	                    	if(mParentActivity.mTrendsBy.equalsIgnoreCase("offer")  )
	                    	{
								mLoaded.add(myItem);
	                    	}
	                    	if(mParentActivity.mTrendsBy.equalsIgnoreCase("sale")   )
	                    	{
								mLoaded.add(myItem);
	                    	}
	                    	
						}
					}

					// Last page: the three items trending down most
	            	httpget.setURI(new URI("http://www.gw2spidy.com/api/v0.9/json/items/all/" + Integer.toString(lastpage) + "?sort_trending="+mParentActivity.mTrendsBy) );
			    	 
	            	// Reuses the same request object, with its headers and parameters, and only
	            	// its URI changed to the last page.
	            	response = mParentActivity.mHttpclient1.execute(httpget); 
					             
					             statusCode = response.getStatusLine().getStatusCode();
							
								if (statusCode==HttpStatus.SC_OK)
									{
									
										BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent())); 
										StringBuffer sb = new StringBuffer(""); 
										String line = ""; 
										String NL = System.getProperty("line.separator"); 
										while ((line = in.readLine()) != null) { 
										            sb.append(line + NL); 
										        } 

										page = sb.toString();
										
										JSONObject jsonResultsLastPage = new JSONObject(page);
										JSONArray jsonTrendingDown = jsonResultsLastPage.getJSONArray("results");
										
										Bitmap emptyBM = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon_image);

    					            		 if (mParentActivity.DPI == DisplayMetrics.DENSITY_TV )
                					         	{
                					        		 emptyBM = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon_imagen7);     	

                					         	}

                					        if (mParentActivity.DPI == DisplayMetrics.DENSITY_XHIGH )
                         			         	{
                         					        	 emptyBM = BitmapFactory.decodeResource(getResources(), R.drawable.empty_icon_image320);     	

                         			         	}

    					            		 
                         					ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
                         					emptyBM.compress(Bitmap.CompressFormat.PNG, 0, bos2);
					            		
                         				 // Walks the last three results backwards; with 50 results
                         				 // it reads indexes 49, 48 and 47, so the page's final
                         				 // entry is added first.
                         				 for (int i=( jsonTrendingDown.length()-1 ); i> (jsonTrendingDown.length()-4);i--)
										 {
		    					            		 
											JSONObject jsonObject = jsonTrendingDown.getJSONObject(i);

											int priceChangeLastHour = 0;
											
					                    	if(mParentActivity.mTrendsBy.equalsIgnoreCase("offer")  )
					                    	{
					                    		priceChangeLastHour = jsonObject.getInt("offer_price_change_last_hour");
					                    	}
					                    	if(mParentActivity.mTrendsBy.equalsIgnoreCase("sale")   )
					                    	{
					                    		priceChangeLastHour = jsonObject.getInt("sale_price_change_last_hour");
					                    	}

											ItemWithTrend myItem = new ItemWithTrend(jsonObject.getInt("data_id"),
										   jsonObject.getString("name"),
										   jsonObject.getInt("rarity"),
										   jsonObject.getInt("restriction_level"),
										   mParentActivity.dbHelper.getImageURL(jsonObject.getInt("data_id")), priceChangeLastHour);

										
										   Integer sale_avail = jsonObject.getInt("sale_availability");
											Integer offer_avail = jsonObject.getInt("offer_availability");

											Integer min_sale_unit_price = jsonObject.getInt("min_sale_unit_price");
											Integer max_offer_unit_price = jsonObject.getInt("max_offer_unit_price");

											
											myItem.setSale_availability(sale_avail);
											myItem.setOffer_availability(offer_avail);
											myItem.setMin_sale_unit_price(min_sale_unit_price);
											myItem.setMax_offer_unit_price(max_offer_unit_price);
																		   
										   
											myItem.setOK(true);
								   			myItem.setImgBytes(bos2.toByteArray());

						        	    	if(mParentActivity.mTrendsBy.equalsIgnoreCase("offer")  )
						                	{
												mLoaded.add(myItem);
						                	}
						                	if(mParentActivity.mTrendsBy.equalsIgnoreCase("sale")   )
						                	{
												mLoaded.add(myItem);
						                	}
		
										 }
									}
			    }
			    catch(Exception e)
			    {
			        // Any exception in either request or parse lands here and ends the load. page
			        // keeps the text of the last page read, so if the first page parsed and the
			        // second failed, onPostExecute still shows the up items collected so far.
			        e.printStackTrace();
			    }				

			    return page;
		}


		@Override
		protected void onPostExecute(String html) {
			  super.onPostExecute(html);
			  
			  // Runs on the main thread; a null html means no page was read, and only the busy
			  // state below is reset.
			  if (html != null)
			  {
			       // mLoaded is null when the first page didn't parse, and then the shown list is
			       // kept and only redrawn. Otherwise its contents are replaced in place, so the
			       // adapter, which holds this same list object, sees the new items.
			       if (mLoaded != null)
			       {
			           ArrayList<ItemWithTrend> shown = mParentActivity.mTrendsBy.equalsIgnoreCase("offer")
			        		   ? mParentActivity.mTrendingOfferItems : mParentActivity.mTrendingSaleItems;
			           shown.clear();
			           shown.addAll(mLoaded);
			       }
		       if (mParentActivity.mTrendsBy.equalsIgnoreCase("offer"))
		           mArrayAdapterOffer.notifyDataSetChanged();
		       if (mParentActivity.mTrendsBy.equalsIgnoreCase("sale"))
		           mArrayAdapterSale.notifyDataSetChanged();
			  
				//Check for spiddy icons images to download
				
				if (mParentActivity.downloadImages )
				dlAndDrawMissingIcons("UP");
			  	
		
			  }
		       
			 // Reset on every outcome, ending the busy state set wherever the load was started.
			 mProgressBarList.setVisibility(View.INVISIBLE);

			 mButtonOffer.setEnabled(true);
			 mButtonSale.setEnabled(true);
		}

	}

	/**
	 * Callbacks for the contextual bar opened by a long press; its action reads mSelectedPos
	 * against the current mode's list.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.trends_contextual_actions, menu);
			return true;
		}

		// Returning false tells the bar that nothing was changed.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Here you can perform updates to the CAB due to an invalidate() request
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Respond to clicks on the actions in the CAB
			
			boolean ok = false;
            switch (item.getItemId()) {
	            case R.id.cm_addtofavorites:
	            	// Unless a row was long-pressed, nothing is added and false is returned.
	            	if (mSelectedPos >=0)
	            	{
	            	ItemWithTrend theTrendItem; 
	            	
	            	if(mParentActivity.mTrendsBy.equalsIgnoreCase("offer")  )
	            	{
	            		theTrendItem = mParentActivity.mTrendingOfferItems.get(mSelectedPos);
	            	}
	            	else
	            	{
	            		theTrendItem = mParentActivity.mTrendingSaleItems.get(mSelectedPos);
	            	}

	            	// Builds a plain Item from the trend item's fields; the image bytes and imgOK
	            	// are copied too, so a downloaded icon carries over to the favorite.
	            	Item theItem = new Item(theTrendItem.getData_id(), theTrendItem.getName(), theTrendItem.getRarity(), theTrendItem.getLevel(), theTrendItem.getImg());
	            	
	            	theItem.setOffer_availability(theTrendItem.getOffer_availability());
	            	theItem.setSale_availability(theTrendItem.getSale_availability());
	            	theItem.setMin_sale_unit_price(theTrendItem.getMin_sale_unit_price());
	            	theItem.setMax_offer_unit_price(theTrendItem.getMax_offer_unit_price());
	            	
	            	theItem.setOK(true);
	            	theItem.setImgBytes(theTrendItem.getImgBytes());
	            	
	            	
	            	if (theTrendItem.imgOK)
	            	{ 
	            		theItem.setImgOK(true);
	            	}
	            	
	            	// serialiseFavorites is called only after the activity's list holds the new
	            	// item.
	            	mParentActivity.mItems.add(theItem);
	            	
	            	mParentActivity.serialiseFavorites();

					// Toast feedback

					Toast.makeText(mParentActivity.getApplicationContext(), "Added to favorites", Toast.LENGTH_SHORT).show();

					
	            	mode.finish(); // Action picked, so close the CAB
		                ok = true; 
	            	}
	                break;
	            default:
	                break;
            }
		
			
			return ok;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
            // Cleared so the next long press can open a new bar.
            mActionMode = null;

		}
	};

}
