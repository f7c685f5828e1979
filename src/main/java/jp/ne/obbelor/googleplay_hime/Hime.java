/*
 * Wraps a game website in a full-screen WebView and adds native handling around it. onCreate
 * builds the view tree, stores a per-install UUID, builds a custom user agent and opens either a
 * recently saved page or a bundled login page from assets. The WebViewClient sends custom URL
 * schemes to other apps, to in-app billing through IabManager, or to an affiliate link in an
 * external browser. Finished page URLs go into a five-entry history that the Back key and return
 * button walk backwards. Both an optional button bar (toggled by the Menu key) and debug sub-menus
 * share one LinearLayout whose children are swapped on each click.
 */
package jp.ne.obbelor.googleplay_hime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

import jp.ne.obbelor.gcm.GcmHelper;
import jp.ne.obbelor.iab.IabManager;

/**
 * One activity owns the WebView, the button bar, the page history and all billing and push hooks,
 * so its fields are shared by the client callbacks, click handlers and key handler.
 */
public class Hime extends Activity implements View.OnClickListener {

	/**
	 * Appended to every user agent string built by UserAgent().
	 */
	private static final String APP_VER = "HIME_ver09";
	
	private static final String MAIN_DOMAIN = "game.example";
	/**
	 * Base for the billing return path, the GCM registration URL and the <##URL_GAME##>
	 * placeholder in the asset page.
	 */
	private static final String URL_GAME = "http://" + MAIN_DOMAIN;
	/**
	 * Shown as-is by the buttonURL and buttonURL2 debug dialogs.
	 */
	private String urlNow = "", urlNow2 = "";
	private static final String URL_HOME1 = "login.html";
	/**
	 * Base URL given to loadDataWithBaseURL for the asset page; Page treats this exact value as a
	 * request to rebuild the home page.
	 */
	private static final String URL_ASSETS = "file:///android_asset/";
	
	private static final int FILL_PARENT = LinearLayout.LayoutParams.FILL_PARENT;
	private static final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
	
	private static final int BROWSER_RETURN = 5;
		private static final int BROWSER_TYPE_NORMAL = 0;
		private static final int BROWSER_TYPE_DEBUG = 1;
		private static final int BROWSER_TYPE_RELEASE = 2;
	private static final int BROWSER_TYPE = BROWSER_TYPE_RELEASE;
	
	/**
	 * Reference page width that Display_Common divides the screen's short side by; for example a
	 * 720 px short side gives 72000 / 320 = 225.
	 */
	static final int HTML_BASICSIZE = 320;
	
					/**
					 * Half-transparent overlay put above the WebView while a page loads and taken
					 * off when it finishes.
					 */
					private View view_filter;

		/**
		 * Menu_Flag is 1 while only the WebView is shown and 0 while the button bar is also shown;
		 * htmlMode flips between 0 and 1 on each HTML debug button press.
		 */
		private int zoom_flg, htmlMode, Menu_Flag, Html_Size;
	private LinearLayout btnLinearLayout;
		private FrameLayout frameLayout;
			Activity ac;
			private WebView webView;
		private WebSettings webSettings;
	
	private ImageButton ibuttonHome;
	private ImageButton ibuttonReturn;
	private ImageButton ibuttonZoomin;
	private ImageButton ibuttonZoomout;
	private Button ButtonZoommenu;
	private Button buttonDebug;
	private Button buttonDebugmenu;
	private Button buttonHtml;
	private Button buttonHtmlTag;
	private Button buttonHtmlTop;
	private Button buttonInfomenu;
	private Button buttonMenutop;
	private Button buttonURL;
	private Button buttonURL2;
	private Button buttonUserAgent;
	private Button buttonZoomReset;
	private Button buttonZoomin;
	private Button buttonZoomout;
	private TextView textviewZoom;
	
	/**
	 * The two HTML debug buttons reload source with resource as base URL; Home empties source.
	 */
	private String source = "", resource = "";
		/**
		 * Oldest-first list of at most five finished URLs, replaced by a new empty array on each
		 * Home call.
		 */
		private String URL_history[];
	private int debug_flg;

	private SharedPreferences preference;
    		private SharedPreferences.Editor editor;

	/**
	 * Network operator name in upper case, read in onCreate before the first UserAgent() call.
	 */
	private String carrier;
	/**
	 * The WebView's default user agent, captured before it is overridden so UserAgent() can use it
	 * as its prefix.
	 */
	private String user_agent_tid;
	/**
	 * Per-install UUID from the "user" preferences, read in onCreate.
	 */
	private String user_agent_uid;
	/**
	 * mTargetUrl and mSku are filled from the last iab: URL.
	 */
	private String mTargetUrl = "";
	private String mSku = "";
	private int mOkType = 0;
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for IabManager.REQUEST_CODE are handled here; a canceled result or null
		// data does nothing, and missing extras or any exception from loadUrl fall back to
		// reloading the current page.
		if (requestCode == IabManager.REQUEST_CODE) {
			if (resultCode==RESULT_OK && data!=null) {
				try {
					webView.loadUrl(data.getExtras().getString("loadUrl"));
				}
				catch (Exception e) {
					webView.reload();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	
	@Override
	protected void onDestroy() {
		// Billing cleanup runs before super.onDestroy while the activity is still usable.
		IabManager.commonInstance().onDestroy();
		
		super.onDestroy();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, so GCM registration is repeated each time with the current user
		// agent, after onCreate has created _gcmHelper.
		IabManager.commonInstance().onResume();
		
		_gcmHelper.register("YOUR_GCM_SENDER_ID", GCM_REGISTER, UserAgent());
		
		AppEventsLogger.activateApp(this, FACEBOOK_APP_ID);
		
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// Only intents whose extras name GcmService as sender raise the alert, with title and text
		// taken from the same extras.
		if (intent != null) {
			final Bundle bundle = intent.getExtras();
			if ( bundle!=null && GcmService.class.getName().equals(bundle.getString("jp.ne.obbelor.sender")) ) {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				builder.setIcon(getApplicationInfo().icon);
				builder.setTitle(bundle.getString("jp.ne.obbelor.title"));
				builder.setMessage(bundle.getString("jp.ne.obbelor.text"));
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				final Dialog dialog = builder.create();
				// Touching outside the dialog does not close it; OK closes it.
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}
	
	private static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	/**
	 * Order matters: preferences, WebView and client first, then layout, then carrier and UUID
	 * (both needed by UserAgent), then push and billing setup, and the first page load last.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Holds the "Launched" flag that makes the first-launch event fire only once.
        preference = getSharedPreferences("Preference Name", MODE_PRIVATE);
        editor = preference.edit();
        
        ac = this;
        webView = new WebView(this);   
        // Draws 50% black over the whole frame; a new Paint is made on each draw.
        view_filter = new View(ac) {
			@Override
			protected void onDraw(Canvas canvas) {
				Paint paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.argb(127, 0, 0, 0));
				canvas.drawRect(new Rect(0, 0, frameLayout.getWidth() ,frameLayout.getHeight()), paint);
			}
		};
        webView.setWebViewClient(new WebViewClient() {
        	 
        	// Settings are applied again on every page start, so each load sends the custom user
        	// agent with JavaScript and plugins on.
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		setProgressBarIndeterminateVisibility(true);

				
				view.getSettings().setUserAgentString(UserAgent());
				view.getSettings().setJavaScriptEnabled(true);
				view.getSettings().setPluginsEnabled(true);
				view.getSettings().setPluginState(WebSettings.PluginState.ON);
				view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				// Removing first means the overlay is never added while it still has a parent,
				// which would throw; index 1 puts it above the WebView at index 0.
				frameLayout.removeView(view_filter);
				frameLayout.addView(view_filter, 1);
				super.onPageStarted(view, url, favicon);
				
				IabManager.commonInstance().setSessionId(url);
			}
        	 
            // Fires the first-launch event on the first intercepted navigation ever, then sends
            // special schemes elsewhere; returning true stops the WebView from loading them.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	boolean isFetched = false;
            	
            	if(!(preference.getBoolean("Launched" , false))) {
						System.out.println("Facebook first-launch2");
							AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext(), FACEBOOK_APP_ID);
							logger.logEvent("first_app_launch");
                            editor.putBoolean("Launched", true);
							editor.commit();
            	}
            	

            	
            	// mailto: and tel: go to other apps; when none is installed the stack trace is
            	// printed and the URL is still consumed.
            	if(url.startsWith("mailto:")){
            		Uri uri = Uri.parse(url);
            		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            		try {
            			startActivity(intent);
            		} catch (ActivityNotFoundException e) {
            			e.printStackTrace();
            		}
            		return true;
            	}
            	else if(url.startsWith("tel:")){
            		Uri uri = Uri.parse(url);
            		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            		try {
            			startActivity(intent);
            		} catch (ActivityNotFoundException e) {
            			e.printStackTrace();
            		}
            		return true;
            	}
            	else if(url.startsWith("iab:")) {
            		// iab:<sku>//<host or "this">//<target>[//<path on the game server>]
                	String[] org_data =  url.split("//");
                	String[] iab_data =  org_data[0].split(":");
                	
                	mSku = iab_data[1];
                	mTargetUrl = org_data[2];
    				String url2;
    				try
    				{
    					if (org_data.length >= 4) {
    						url2 = URL_GAME + org_data[3];
    					}
    					else if ("this".equals(org_data[1])) {
    						url2 = webView.getUrl();
    					}
    					else {
    						url2 = "http://" + org_data[1];
    					}
    				}
    				catch (IllegalStateException e) {
    					url2 = webView.getUrl();
    				}
                	// The WebView then loads url2 in place of the iab: URL.
                	view.loadUrl(url2);
                	return true;
            	}
            	else if(url.startsWith("browser:")) {
                	// Cuts "browser:" plus the value Basic.Url_Parameter returns for "browser" out
                	// of the URL and opens the rest in an external viewer.
                	String browser_url = Basic.Url_Parameter(url, "browser");
                	String url_temp = url.replace("browser:" +browser_url, "");
            		Uri uri = Uri.parse(url_temp);
            		Intent intent = new Intent("android.intent.action.VIEW", uri);
            		startActivity(intent);
            		return true;
            	}
            	else if(url.startsWith("iab-inapp:")) {
            		// For "iab-inapp:gem_100" the SKU is "gem_100", passed straight to the
            		// purchase flow.
            		String sku = url.substring("iab-inapp:".length());
                    IabManager.commonInstance().launchPurchaseFlow(Hime.this, sku);
            		
            		return true;
            	}
            	
            	
            	
            	// A non-empty sp_aurl parameter means an external link should open; the navigation
            	// itself is not cancelled because the method still falls through to super.
            	String sp_aurl = Basic.Url_Parameter(url, "sp_aurl");
            	if(sp_aurl.length() > 0){
            		{
            			// remember the page so it can be reopened when the app is relaunched
            			url = url.replace("sp_aurl=" + sp_aurl , "");
                		// Saves the URL without the sp_aurl part and the save time in "affili",
                		// which onCreate reads on a later VIEW launch.
                		SharedPreferences pref = getSharedPreferences("affili",MODE_PRIVATE);
                		SharedPreferences.Editor editor = pref.edit();
                		editor.putString("reaccess_url", url);
                		editor.putLong("reaccess_save_utime", System.currentTimeMillis());
                		editor.commit();
            		}
            		sp_aurl = URLDecoder.decode(sp_aurl);
            		if(sp_aurl.indexOf("?") == -1)
        			{
        				sp_aurl += "?";
        			}
	               	  System.out.println("Facebook tutorial");
	                  AppEventsLogger logger = AppEventsLogger.newLogger(getApplicationContext(), FACEBOOK_APP_ID);
	                  logger.logEvent("fb_mobile_tutorial_completion");
            		
            		// Spaces become "+", so "MY CARRIER" is sent as "MY+CARRIER/GooglePlay".
            		String tmp_carrier = carrier.trim().replaceAll(" ", "+") + "/GooglePlay";
            		
            		String udid = "";
            		
            		// The id value is the UUID passed through Basic.Cipher_Encode,
            		// Basic.Base64_Encode and then URL encoding, as in UserAgent().
            		Uri uri = Uri.parse(sp_aurl + "&c=" + tmp_carrier + "&u=" + udid + "&id=" + URLEncoder.encode(Basic.Base64_Encode(Basic.Cipher_Encode(user_agent_uid.getBytes()))));
          		  	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          		  	startActivity(intent);
            		
                	isFetched = true;
            	}
            	// Settings are only applied again when no external link was opened.
            	if( isFetched == false ) 
            	{
                    view.getSettings().setUserAgentString(UserAgent());
                    view.getSettings().setJavaScriptEnabled(true);
                    view.getSettings().setPluginsEnabled(true);
                    view.getSettings().setPluginState(WebSettings.PluginState.ON);
                    view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                }
        		return super.shouldOverrideUrlLoading(view, url);
            }
            
            @Override
            public void onPageFinished(WebView view, String url) { 
				super.onPageFinished(view, url);
				setProgressBarIndeterminateVisibility(false);
				// Dropping the oldest entry before appending keeps at most five; with [A,B,C,D,E]
				// finishing F gives [B,C,D,E,F].
				if (URL_history.length >= 5) {
					URL_history = Basic.ArrayDelete(URL_history, 0);
				}
				URL_history = Basic.ArrayInsert(URL_history, url);
				frameLayout.removeView(view_filter);
			}        	
        });
        // The client callbacks use frameLayout, which is assigned here before any page load starts
        // later in onCreate.
        frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        btnLinearLayout = new LinearLayout(this);
        Resources resources = getResources();

        Bitmap btn_zoomin = BitmapFactory.decodeResource(resources,
				android.R.drawable.ic_menu_zoom);
        Bitmap btn_zoomout = BitmapFactory.decodeResource(resources,
				R.drawable.ic_menu_zoomout);

        
        Bitmap btn_icon = BitmapFactory.decodeResource(resources,
        		R.drawable.icon_nw);
        
   
        Bitmap btn_return = BitmapFactory.decodeResource(resources,
				android.R.drawable.ic_menu_revert);

        
		ibuttonHome = new ImageButton(this);
		ibuttonHome.setImageBitmap(btn_icon);
		ibuttonHome.setOnClickListener(this);
		
		ibuttonZoomin = new ImageButton(this);
		
		ibuttonZoomin.setImageBitmap(btn_zoomin);
		ibuttonZoomin.setOnClickListener(this);
		
		ibuttonZoomout = new ImageButton(this);
		
		ibuttonZoomout.setImageBitmap(btn_zoomout);
		ibuttonZoomout.setOnClickListener(this);
		
		
			ibuttonReturn = new ImageButton(this);
			ibuttonReturn.setImageBitmap(btn_return);
			ibuttonReturn.setOnClickListener(this);

		// Layout_Main fills the button bar, but Layout2 shows only the WebView and sets Menu_Flag
		// to 1, so the bar stays hidden until the Menu key.
		Layout_Main();
		Layout2();


		webSettings = webView.getSettings();
		// Must be set before the UserAgent() call below, which adds carrier to the string.
		carrier = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getNetworkOperatorName().toUpperCase();

		
		SharedPreferences pref = getSharedPreferences("user",MODE_PRIVATE);
		String uuid = pref.getString("uuid", "");
		// The UUID is made once and kept, so every later launch sends the same id.
		if(uuid.length() == 0) {
			SharedPreferences.Editor e = pref.edit();	
			uuid = UUID.randomUUID().toString();
			e.putString("uuid", uuid);
			e.commit();
		}
		user_agent_uid = uuid;
		// Read before setUserAgentString, so the prefix is the WebView default and not an earlier
		// custom string.
		user_agent_tid = webSettings.getUserAgentString();
		
		webSettings.setUserAgentString(UserAgent());
	    
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		
		// Must be created here because onResume, which runs after onCreate, calls register on it.
		_gcmHelper = new GcmHelper(this);
		
			String baseUrl = "http://game.example/settlement/each/google_play";
			
			IabManager.commonInstance().initialize(getApplicationContext(), UserAgent());
			IabManager.commonInstance().setUrls(baseUrl + IAB_CHECK_URL,
					baseUrl + "/create_dev_payload.php" ,
					baseUrl + "/delete_dev_payload.php");
			
		String action = getIntent().getAction();

		// A VIEW launch may reopen the page saved by the sp_aurl branch.
		if(Intent.ACTION_VIEW.equals(action))
		{
			SharedPreferences pref2 = getSharedPreferences("affili",MODE_PRIVATE);
			String reaccess_url = pref2.getString("reaccess_url", "");
			Long reaccess_save_utime = pref2.getLong("reaccess_save_utime", 0);
			if(reaccess_url.length() > 0)
			{
				// The saved entry is cleared whatever its age, so it can be used at most once; one
				// saved 120000 ms ago passes the check below, one saved 400000 ms ago does not.
				pref2.edit().clear().commit();
				// reopen the saved page only if it was stored within the last five minutes
				if(300000L > (System.currentTimeMillis() - reaccess_save_utime))
				{
					// Does the same reset as Home but loads the saved URL in place of the asset
					// page.
					URL_history = new String[0];
					Html_Size = HTML_BASICSIZE;
					webView.setInitialScale(100);
					webView.loadUrl(reaccess_url);
					return;
				}
			}
		}

		// Every other launch, and any stale or empty saved page, shows the asset login page.
		Home(URL_HOME1);
    }

	public void Page(String URL) {
		setProgressBarIndeterminateVisibility(true);
		// A null URL or the asset base URL is rebuilt through Home rather than loaded directly.
		if (URL != null && !URL.equals(URL_ASSETS)) {
			webView.loadUrl(URL);
			webView.requestFocus();
		} else {
			Home(URL_HOME1);
		}
	}

	/**
	 * Yes or no dialog that sets debug_flg to 1 or 0.
	 */
	public void showDialog_Debug(Activity activity) {

		final Activity activity2 = activity;
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
      ad.setTitle("デバッグ表示の有無");
      ad.setMessage("有 or 無");
      ad.setPositiveButton("有", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              activity2.setResult(RESULT_OK);
              debug_flg = 1;
          }
      });
      ad.setNegativeButton("無", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          	activity2.setResult(RESULT_OK);
          	  debug_flg = 0;
          }
      });
      ad.create();
      ad.show();
	}
	
	
	
	
	/**
	 * Static, so it works on the activity passed in; "yes" finishes that activity.
	 */
	private static void showDialog_Term(Activity activity) {

		final Activity activity2 = activity;
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
      ad.setTitle("アプリの終了");
      ad.setMessage("アプリを終了しますか？");
      ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              activity2.setResult(RESULT_OK);
              activity2.finish();
          }
      });
      ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          	activity2.setResult(RESULT_OK);
          }
      });
      ad.create();
      ad.show();
	}

	/**
	 * Confirming calls Home, which also clears the page history.
	 */
	private void showDialog_Top(Activity activity) {
		final Activity activity2 = activity;
		AlertDialog.Builder ad = new AlertDialog.Builder(activity);
		ad.setTitle("トップへ");
		ad.setMessage("トップへ戻りますか？");
		ad.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity2.setResult(RESULT_OK);
				Home(URL_HOME1);
			}
		});
		ad.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				activity2.setResult(RESULT_OK);
			}
		});
		ad.create();
		ad.show();
	}

    /**
     * Buttons are matched by identity, so image buttons and text buttons with the same role share
     * one branch.
     */
    public void onClick(View v) {

    if(v == ibuttonZoomin||v== buttonZoomin) {
    	webView.zoomIn();
	} else	if(v == ibuttonZoomout||v== buttonZoomout) {
    	// Zooming out is refused once the scale is below 1.25 times the fitted scale from
    	// Display_Common2.
    	float percentage = Display_Common2();
		if(webView.getScale()>=1.25f*percentage)
		{
        webView.zoomOut();
		}
	} else if (v == buttonZoomReset) {
			float percentage = Display_Common2();
			// Steps in and out until the scale equals the fitted value exactly, then shows the new
			// scale.
			while (!(webView.getScale() == percentage)) {
				if (webView.getScale() > percentage) {
					webView.zoomOut();
				} else {
						webView.zoomIn();
				}
			}
			textviewZoom.setText("倍率：" + Basic.Float_Cut(webView.getScale(), 4));
    }else if(v == buttonHtml){
    	String cleanHtml = source;
		// htmlMode is shared with buttonHtmlTag, so each press of either button flips between the
		// raw source and its changed form.
		htmlMode = (htmlMode + 1) % 2;
		if (htmlMode != 0) {
			cleanHtml = Basic.Html_ImageList( source);
		}
		webView.loadDataWithBaseURL(resource, cleanHtml, "text/html", "UTF-8",
				null);
    } else if (v == buttonHtmlTag) {
    	String cleanHtml = source;
		htmlMode = (htmlMode + 1) % 2;
		if (htmlMode != 0) {
			  // Escaping every "<" makes the WebView show the markup as text.
			  cleanHtml = source.replaceAll("<", "&lt;");
		}
		webView.loadDataWithBaseURL(resource, cleanHtml, "text/html", "UTF-8",
				null);
	}
		else if(v == ibuttonReturn){
				// The last entry is the current page: for [A,B,C] it drops C, loads B, then drops
				// B too because onPageFinished appends it again, ending at [A,B].
				if (URL_history.length > 1) {
					URL_history = Basic.ArrayDelete(URL_history,
							URL_history.length - 1);
					Page(URL_history[URL_history.length - 1]);
					if (URL_history.length > 0) {
						URL_history = Basic.ArrayDelete(URL_history,
								URL_history.length - 1);
					}
				}
			}else if(v == buttonHtmlTop||v==ibuttonHome){
    	showDialog_Top(this);
    }else if (v == buttonMenutop){
				// Sub-menus swap the bar's children; buttonMenutop returns to the main debug set.
				btnLinearLayout.removeAllViews();
				Layout_Main_Debug();
    }else if(v == ButtonZoommenu){
			btnLinearLayout.removeAllViews();
			Layout_Zoom();
			textviewZoom.setText("倍率：" + Basic.Float_Cut(webView.getScale(), 4));
		} else if(v == buttonDebugmenu){
    	btnLinearLayout.removeAllViews();
    	Layout_Debug();
    }else if(v == buttonDebug){
    	showDialog_Debug(this);
    }else if(v == buttonUserAgent){
    	String user_agent = UserAgent();
		Basic.showDialog(this, "ユーザーエージェント確認", user_agent);
		} else if (v == buttonInfomenu) {
			btnLinearLayout.removeAllViews();
			Layout_Info();
		} else if (v == buttonURL) {
			Basic.showDialog(this, "URL表示", urlNow);
		} else if (v == buttonURL2) {
			Basic.showDialog(this, "URL表示", urlNow2);

		}

    }
 
    
    /**
     * Adds the four debug menu entry buttons to the bar, which must be empty first.
     */
    public void Layout_Main_Debug(){
		btnLinearLayout.addView(buttonHtmlTop,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
		btnLinearLayout.addView(ButtonZoommenu,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
		btnLinearLayout.addView(buttonInfomenu,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
		btnLinearLayout.addView(buttonDebugmenu,new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT));
	}

    
	/**
	 * Adds the four image buttons made in onCreate: zoom in, zoom out, return and home.
	 */
	public void Layout_Main() {
		
		btnLinearLayout
				.addView(ibuttonZoomin, new LinearLayout.LayoutParams( WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout
				.addView(ibuttonZoomout, new LinearLayout.LayoutParams( WRAP_CONTENT, WRAP_CONTENT));
		
		btnLinearLayout
				.addView(ibuttonReturn, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		
		btnLinearLayout.addView(ibuttonHome,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
	}

	public void Layout_Zoom() {
		btnLinearLayout.addView(buttonZoomin,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonZoomout,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonZoomReset,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(textviewZoom,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));


		btnLinearLayout.addView(buttonMenutop, new LinearLayout.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT));
	}

	public void Layout_Info() {

		btnLinearLayout.addView(buttonUserAgent,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

		btnLinearLayout.addView(buttonURL,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonURL2,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonMenutop,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
	}

	/**
	 * Besides filling the bar, zooms the page in through Display_Size.
	 */
	public void Layout_Debug() {


		btnLinearLayout.addView(buttonHtml,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		btnLinearLayout.addView(buttonDebug,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

		btnLinearLayout.addView(buttonHtmlTag,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

		btnLinearLayout.addView(buttonMenutop,
				new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		Display_Size();

	}

	/**
	 * Portrait puts a horizontal bar across the top, landscape a vertical bar down the side; the
	 * WebView goes in at index 0 so the bar draws above it.
	 */
	public void Layout() {
		frameLayout.removeAllViews();
		WindowManager window = getWindowManager();
		Display disp = window.getDefaultDisplay();
		int landpor = 0;
		if (disp.getWidth() < disp.getHeight()) {
			landpor = 0;
		} else {
			landpor = 1;
		}
		if (landpor == 0) {
			btnLinearLayout.setOrientation(LinearLayout.HORIZONTAL);

			frameLayout.addView(btnLinearLayout,
					new LinearLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT));
			frameLayout.addView(webView, 0,
					new LinearLayout.LayoutParams(WRAP_CONTENT, FILL_PARENT));
		} else {
			btnLinearLayout.setOrientation(LinearLayout.VERTICAL);
			frameLayout.addView(btnLinearLayout,
					new LinearLayout.LayoutParams(WRAP_CONTENT, FILL_PARENT));
			frameLayout.addView(webView, 0,
					new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		}
	}

	/**
	 * Shows only the WebView; the bar keeps its children so Layout can add it back later.
	 */
	public void Layout2() {
		Menu_Flag = 1;
		frameLayout.removeAllViews();
		frameLayout.addView(webView, new LinearLayout.LayoutParams(
				FILL_PARENT, FILL_PARENT));
	}

	public void Layout_Set() {
		if (Menu_Flag == 0) {
			Layout();
		} else {
			Layout2();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same history walk as the return button; with one entry or none it asks to exit.
			if (URL_history.length > 1) {
				URL_history = Basic.ArrayDelete(URL_history,
						URL_history.length - 1);
				Page(URL_history[URL_history.length - 1]);
				if (URL_history.length > 0) {
					URL_history = Basic.ArrayDelete(URL_history,
							URL_history.length - 1);
				}
			} else {


				showDialog_Term(this);
			}

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
				// XOR with 1 flips Menu_Flag between 0 and 1 before the layout is rebuilt.
				Menu_Flag = Menu_Flag ^ 1;
				Layout_Set();

		} else {
			super.onKeyDown(keyCode, event);
		}

		// Returns true for every key, including those passed to super.
		return true;
	}
	public void Display_SizeInit() {
		// Initial scale is given in percent, so a fitted scale of 1.5625 becomes 156.
		webView.setInitialScale((int) (Display_Common2() * 100));
	}

	public void Display_Size() {
		int x = Display_Common();
		// Zooms in until 125 times the scale reaches the target percent from Display_Common.
		while (!((webView.getScale() * 1.25f * 100) >= x)) {
			webView.zoomIn();
		}

	}

	public float Display_Common2() {
		int x = Display_Common();
		float set = 1.0f;
		while (true) {
			// Multiplies by 1.25 while the next step stays below the target; for a target of 225
			// it goes 1, 1.25, 1.5625, 1.953125 and stops there because 1.953125 * 125 is about
			// 244; a target of 125 or less returns 1.0.
			if ((set * 1.25f * 100) < x) {
				set = set * 1.25f;
			} else {
				break;
			}
		}
		// The result is the value after Basic.Float_Cut(set, 4) parsed back to float.
		return Float.parseFloat(Basic.Float_Cut(set, 4));
	}

	public int Display_Common() {
		WindowManager window = getWindowManager();
		Display disp = window.getDefaultDisplay();
		int width = disp.getWidth();
		int height = disp.getHeight();
		int num;
		// Uses the shorter screen side, so the result does not change with orientation.
		if (width < height) {
			num = width;
		} else {
			num = height;
		}
		// Integer division; Html_Size must be non-zero, which Home and the saved-page path make
		// sure of by setting it to 320.
		return num * 100 / Html_Size;
	}
	
	/**
	 * Resets history, base size and scale, then loads the asset page with its placeholders filled.
	 */
	public void Home(String URL) {
		URL_history = new String[0];
		Html_Size = HTML_BASICSIZE;
		webView.setInitialScale(100);
		
		String source = "", str = "";
		AssetManager as = this.getResources().getAssets();
		try {
			InputStream is = as.open(URL);
			
			if (is != null) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				while ((str = reader.readLine()) != null) {
					// Lines are joined with no newline between them; if opening fails, the page is
					// just what is left after the replacements.
					source += str;
				}
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		source = source.replace("<##URL_GAME##>", URL_GAME);
		source = source.replace("<##VER_INFO##>", "");
		webView.loadDataWithBaseURL(URL_ASSETS, source, "text/html", "UTF-8", null);

		htmlMode = 0;
		zoom_flg = 0;
		
		// The local variable hides the field, so this. is needed to clear the debug source.
		this.source = "";
	}
	
	private static final String GCM_REGISTER = URL_GAME + "/gcm/register.php";
	
	private static final String IAB_CHECK_URL = "/conf_iab.php";
	
	private static final int RC_REQUEST = 10001;
	
	private GcmHelper _gcmHelper;
	
	
	
	/**
	 * Gives "<default UA>/AMBITION_UA/GooglePlay/Android-<CARRIER>/HIME_ver09:<encoded id>";
	 * carrier and user_agent_uid must already be set, as onCreate does before its first call.
	 */
	public String UserAgent() {
		StringBuilder sb = new StringBuilder();

		sb.append(user_agent_tid + "/AMBITION_UA/GooglePlay/Android-");
		
		sb.append(carrier + "/");
		sb.append(APP_VER + ":");
		sb.append(Basic.Base64_Encode(Basic.Cipher_Encode(user_agent_uid.getBytes())));
		
		return sb.toString();
	}
}
