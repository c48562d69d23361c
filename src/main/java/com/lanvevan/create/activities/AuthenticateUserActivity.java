package com.lanvevan.create.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.lanvevan.create.R;
import com.lanvevan.create.global.GlobalConstants;
import com.lanvevan.create.utils.CommonUtils;
import com.lanvevan.create.utils.authentication.AsyncLogoutTask;
import com.lanvevan.create.utils.authentication.AsyncValidateTGTTask;
import com.lanvevan.create.utils.authentication.NewAsyncLoginRequestTask;
import com.lanvevan.create.widgets.CustomAlertDialogBuilder;
import com.lanvevan.create.widgets.CustomProgressDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Handler holding only a weak reference to this activity; results of the login and validation
 * tasks arrive through it.
 */
public class AuthenticateUserActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

	private AuthenticatUserActivityHandler handler = new AuthenticatUserActivityHandler(this);
	/**
	 * Must differ from RC_SIGN_IN, because onActivityResult tells the consent flow and the sign-in
	 * resolution flow apart only by these codes.
	 */
	public static final int AUTH_CODE_REQUEST_CODE = 999; 
	/**
	 * Google tokens are stored under "CASTGC" with this prefix, so a stored value such as
	 * "GOOG-abc" can be told apart from a CAS cookie value by startsWith.
	 */
	public static final String GOOGLE_PLUS_TOKEN_PREFIX="GOOG-"; 
	
    private boolean mIntentInProgress;
    
    private static final int RC_SIGN_IN = 0;
    private boolean mSignInClicked;
    private ConnectionResult mConnectionResult;
	
	
	private WebView ssoWebView;
	private TextView  userEmailTextView,userPasswordTextView;
	private ImageView signUpImageView;

	private TextView closeLoginDialogBtn,backLoginDialogBtn;
	private SignInButton gPlusSignInButton;
	
	private ProgressBar loginViewLoadingProgress;
	private AlertDialog loginDialog;
	private View loginDialogView;
	private AlertDialog progressDialog;

	private GoogleApiClient mGoogleApiClient;
	
	/**
	 * holds value of the id of task of the activity that is calling the login/signup activity. used to derive latest task of the user
	 */
	private int latestTaskOfCallingActivity;

	/**
	 * holds value of the intent's auth option. if it is the refresh token option (1), login screen must not be presented but token must be refreshed silently
	 */
	private int authenticationOption;
	
	/**
	 * holds value of what caller activity wanted to do
	 */
	private int callerPurpose;
	
	/**
	 * whether the user got authenticated; sent back to the caller
	 */
	private boolean isUserAuthenticated=false;
	private boolean didUserForceClosedTheAuthentication=false;
	private Person personTryingToLoginWithGooglePlus=null;
	private boolean requestNewGPlusAccessToken=false;
	
	private final String LOG_TAG = AuthenticateUserActivity.class.getSimpleName();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_authenticate_user);
		
		// Set before any page loads, because onReceivedError compares failing URLs against this
		// exact string.
		GlobalConstants.SSO_LOGIN_URL="https://sso.example/login?google=false";

		Intent i =getIntent();
		latestTaskOfCallingActivity = i.getIntExtra( "latestTaskOfCallingActivity", -1);
		authenticationOption = i.getIntExtra( "userAuthenticationOption",-1);

		callerPurpose = i.getIntExtra("userAuthenticationCallerPurpose", -1); //retrieve the caller purpose, so we can explain better to the user why he needs to login.
		
		intializeEverything();
		createHandlers();
		
		if(!isConnectedToInternet()){
			String message;
			switch(callerPurpose){
			case 1:
				message=CommonUtils.getErrorReasonMsg(this, 4,getResources().getString(R.string.error_edit));
				break;
			case 2:
				message=CommonUtils.getErrorReasonMsg(this, 4,getResources().getString(R.string.error_publish));
				break;
			case 3:
				message=CommonUtils.getErrorReasonMsg(this, 4,getResources().getString(R.string.error_delete));
				break;
			case 4:
				message=CommonUtils.getErrorReasonMsg(this, 4,getResources().getString(R.string.error_login));
				break;
			case 5:
				message=CommonUtils.getErrorReasonMsg(this, 4,getResources().getString(R.string.error_create_playlist));
				break;
			default:
				message=getResources().getString(R.string.error_general_no_internet_connectivity);
				break;
			}

			// Option 1 is a silent refresh, so it finishes with no dialog and no setResult call,
			// and the caller receives RESULT_CANCELED.
			if(authenticationOption!=1){
				createNoNetworkDialog(message);
			}
			else{
				finish();
			}
			
		}
		else{ //there is internet connectivity. we can continue with login
			
			// Option 2 only logs out and returns at once; logoutUser has just set
			// isUserAuthenticated to false, and -1 means no error.
			if(authenticationOption==2){ //if user is trying to specifically log out
				logoutUser();
				sendBackUserAuthenticationResult(-1);
			}
			else{
				checkIfTGTForUserExistsAndIsNotExpired();
			}
		}
		
	}
	
	private void createNoNetworkDialog(String msg){
		// Once the user has closed the login dialog, no network dialog is shown, because the
		// activity is already finishing.
		if(!didUserForceClosedTheAuthentication){
			AlertDialog.Builder noInternetDialog = new CustomAlertDialogBuilder(AuthenticateUserActivity.this)
			.setTitle(getResources().getString(R.string.title_network_error))
			.setMessage(msg)
			 .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			
			noInternetDialog.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.authenticate_user, menu);
		return true;
	}
	
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		if (requestCode == RC_SIGN_IN) {
            // A cancelled resolution clears the click flag, so onConnectionFailed stores the new
            // result but does not launch the resolution again.
            if (responseCode != RESULT_OK) {
            	mSignInClicked = false;
            }
            mIntentInProgress = false;
            if (!mGoogleApiClient.isConnecting()) {
            	mGoogleApiClient.connect();
            }
        }
		
		if (requestCode == AUTH_CODE_REQUEST_CODE) {
			if(responseCode==RESULT_OK){
				SharedPreferences gPlusPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// Account name saved in onConnected; getToken is retried with it now that consent
				// has been given.
				String accountname =gPlusPrefs.getString("user_gplus_account", null);
				getGooglePlusAccessToken(accountname);
			}
			else{
				//user chose not to allow the app to have shared access to google account
				finish();
			}
        }
	}
	
	@Override
	public void onBackPressed() {
		// The back key is ignored, so the activity ends only through the close button, a dialog
		// button or a returned result.
		return;
	}
	 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		avoidMemoryLeaks();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The client is disconnected whenever the activity stops. The progress dialog is dismissed
		// here and again in onDestroy so its window is not left attached to a stopping activity.
		if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
		avoidMemoryLeaks();
	}
	
	private void avoidMemoryLeaks(){
		dismissProgressDialog();
	}
	
	private void dismissProgressDialog(){
		// dismiss throws IllegalArgumentException when the dialog's window is no longer attached;
		// it is caught so teardown continues.
		try{
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
		catch(IllegalArgumentException e){
			e.printStackTrace();
		}

	}
	
	/**
	 * The login dialog is built once and reused by every call to authenticateUserDialog. Because
	 * it cannot be cancelled, only the close button or code can dismiss it.
	 */
	private void intializeEverything(){
		didUserForceClosedTheAuthentication=false;
		loginDialogView=LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
		
		userEmailTextView =(EditText) loginDialogView.findViewById(R.id.userEmailText);
		userPasswordTextView=(EditText) loginDialogView.findViewById(R.id.userPasswordText);
		signUpImageView=(ImageView)loginDialogView.findViewById(R.id.signUpimageView);
		loginViewLoadingProgress =(ProgressBar)loginDialogView.findViewById(R.id.loginViewLoading);
		closeLoginDialogBtn=(TextView)loginDialogView.findViewById(R.id.closeLoginDialogBtn);
		backLoginDialogBtn =(TextView)loginDialogView.findViewById(R.id.backLoginDialogBtn);
		gPlusSignInButton =(SignInButton)loginDialogView.findViewById(R.id.gPlusSignInButton);
		ssoWebView = (WebView)loginDialogView.findViewById(R.id.ssoWebView);
		ssoWebView.getSettings().setJavaScriptEnabled(true);

		AlertDialog.Builder loginDialogBuilder = new CustomAlertDialogBuilder(this);
		loginDialogBuilder.setView(loginDialogView);
		
		loginDialog = loginDialogBuilder.create();
		
		loginDialog.setCancelable(false);
		loginDialog.setCanceledOnTouchOutside(false);

		loginViewLoadingProgress.setVisibility(View.GONE);
		ssoWebView.setVisibility(View.GONE);
		backLoginDialogBtn.setVisibility(View.GONE);
		
		setGooglePlusButtonText(gPlusSignInButton,getResources().getString(R.string.common_signin_button_text_long));
		
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE).build();
		
	}

	/**
	 * SignInButton has no text setter, so the first TextView child is relabelled. If it has no
	 * TextView child, nothing changes.
	 */
	private void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
	    for (int i = 0; i < signInButton.getChildCount(); i++) {
	        View v = signInButton.getChildAt(i);

	        if (v instanceof TextView) {
	            TextView mTextView = (TextView) v;
	            mTextView.setText(buttonText);
	            return;
	        }
	    }
	}
	
	private void createHandlers(){
		ssoWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onLoadResource(WebView view, String url) {
				// The match is exact, so the reloaded "?header=false" URL does not match again and
				// cannot loop.
				if(url.equalsIgnoreCase("https://web.example/terms")){
					view.loadUrl("https://web.example/terms?header=false");
				}
				
				if(url.equalsIgnoreCase("https://web.example/privacy")){
					view.loadUrl("https://web.example/privacy?header=false");
				}
				
				super.onLoadResource(view, url);
			}
			
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				if(loginViewLoadingProgress!=null){
					loginViewLoadingProgress.setVisibility(View.GONE);
				}
				
				if(ssoWebView.canGoBack()){
					backLoginDialogBtn.setVisibility(View.VISIBLE);
				}
				else{
					backLoginDialogBtn.setVisibility(View.GONE);
				}
				
				gPlusSignInButton.setVisibility(View.VISIBLE);
				ssoWebView.setVisibility(View.VISIBLE);
				
				// Any finished page whose cookies hold CASTGC counts as a completed SSO login.
				String cookies =CookieManager.getInstance().getCookie(url);

				if(cookies!=null){
			        String[] temp=cookies.split("[;]");
			        for (String ar1 : temp ){
			        	//CASTGC is used to look up TGT in the CAS cookie store
			            if(ar1.contains("CASTGC") ){
			                String cookieValue=null;
			            	// Only the part between the first and second '=' is kept; a pair
			            	// without '=' stores null.
			            	String[] temp1=ar1.split("[=]");
			            	if(temp1!=null && temp1.length>1){
				            	cookieValue=temp1[1];
			            	}
			            	
			            	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							Editor editor = preferences.edit();
							editor.putString("CASTGC", cookieValue);
							editor.commit();
							
							if(loginDialog!=null && loginDialog.isShowing()){
								loginDialog.dismiss();
							}
							
							authenticateUser(cookieValue);
			                // Stops after the first matching cookie, so each finished page starts
			                // at most one login task.
			                break;
			            }
			        }
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("mailto:")){
					String recepientEmail =  url.substring(url.indexOf(":")+1); //recepient email comes after mailto: string
					
					Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
					mailIntent.setType("text/plain");
					mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recepientEmail});
					mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ");
					mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, " ");
					try{
						startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.title_send_email)));
					}
					catch(ActivityNotFoundException  ex){
						Toast.makeText(AuthenticateUserActivity.this, getResources().getString(R.string.error_no_email_clients), Toast.LENGTH_SHORT).show();
					}
					
				}
				else{
					view.loadUrl(url);
				}
				// Always true, so every other link loads inside this WebView instead of an
				// external browser.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
				// The login dialog closes on any load error. The no-network dialog appears only
				// when the login page itself failed.
				if(loginDialog!=null && loginDialog.isShowing()){
					loginDialog.dismiss();
				}
				if(failingUrl.equalsIgnoreCase(GlobalConstants.SSO_LOGIN_URL)){
					createNoNetworkDialog(CommonUtils.getErrorReasonMsg(AuthenticateUserActivity.this, 1,getResources().getString(R.string.error_login)));
				}
			}
			
			
		});
		
		backLoginDialogBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ssoWebView.canGoBack()){
					ssoWebView.goBack();
				}
			}
		});
		
		closeLoginDialogBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				didUserForceClosedTheAuthentication=true;
				if(loginDialog!=null && loginDialog.isShowing()){
					loginDialog.dismiss();
				}
				finish();
			}
		});
		
		gPlusSignInButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first click starts connecting. A click while not connecting resolves the
				// failure stored by onConnectionFailed.
				if (!mSignInClicked) {
		        	mGoogleApiClient.connect();
		            mSignInClicked = true;
		        }
		        if (!mGoogleApiClient.isConnecting()) {
		            mSignInClicked = true;
		            resolveSignInError();
		        }

			}
		});
	}
	
	

	private void authenticateUserDialog(){
		// A silent refresh never shows the login UI; it returns at once with the current
		// authentication flag and no error code.
		if(authenticationOption == 1){
			sendBackUserAuthenticationResult(-1);
		}
		else{
			if(!isConnectedToInternet()){
				createNoNetworkDialog(CommonUtils.getErrorReasonMsg(this, 4,getResources().getString(R.string.error_login)));
			}
			else{
				//step 0 : clear what user typed last time loginDialog was opened
				userEmailTextView.setText("");
				userPasswordTextView.setText("");
				
				//step 1 : hide all controls while web page is loading
				userEmailTextView.setVisibility(View.GONE);
				userPasswordTextView.setVisibility(View.GONE);
				signUpImageView.setVisibility(View.GONE);
				gPlusSignInButton.setVisibility(View.GONE);
				loginViewLoadingProgress.setVisibility(View.VISIBLE);
				ssoWebView.setVisibility(View.GONE);
				ssoWebView.loadUrl(GlobalConstants.SSO_LOGIN_URL);

				
				signUpImageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.site.example")));
					}
				});
				
				loginDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				loginDialog.show();
			}
		}
	}

	private void alertUser(String msg){
		new CustomAlertDialogBuilder(AuthenticateUserActivity.this, 4)
		.setMessage(msg)
		.create().show();
	}
	
	/**checks if user is logged into the app. this is done by checking preferences in shared preferences. 
	 * all that is checked is that the TGT (as "CASTGC" cookie) exists and its not older than 180 days. obviously SSO server does the actual validation using cookie.
	 * if it exists, server actually checks if TGT if expired or not
	 * @return true if a stored token is being validated or refreshed, false otherwise.
	 */
	private boolean checkIfTGTForUserExistsAndIsNotExpired(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String check = preferences.getString("CASTGC", null);
		
		if(check == null){
			authenticateUserDialog();
		}
		else{
			// Login time in milliseconds; 0 means no time was stored, which counts as expired below.
			Long timeLoggedIn = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("timeLoggedIn", 0L);
			
			Time now = new Time();
			now.setToNow();
			
			//force logout user if he is still logged in after 180 days
			if(((now.toMillis(true) - timeLoggedIn)/(24*60*60*1000)) > 180){
				logoutUser();
				authenticateUserDialog();
			}
			else{
					//considering the case of the user trying to login through Google Plus
					if(check.startsWith(GOOGLE_PLUS_TOKEN_PREFIX)){
						//its a Google + token saved in because a previous log in through Google Plus
						//we'll check here if we need a new access token because the old one already expired (they expire after an hour).
						Long timePreviousAccessTokenWasRequested = preferences.getLong("user_gplus_access_tkn_request_time",0);
						if(timePreviousAccessTokenWasRequested>0){
							//request a new token if the stored one is older than 57 minutes
							if((now.toMillis(true) - timePreviousAccessTokenWasRequested)> (57*60*1000)){
								requestNewGPlusAccessToken=true;
								// Validation waits until the new token arrives; onPostExecute
								// calls validateTGT because the flag is set.
								getGooglePlusAccessToken(preferences.getString("user_gplus_account", null));
							}
							else{
								requestNewGPlusAccessToken=false;
							}	
						}
					}
					else{
						requestNewGPlusAccessToken=false;
					}
				
					if(!requestNewGPlusAccessToken){
						validateTGT(check);
					}
					
					return true;
			}
		}
		return false;
	}
	
	
	/**AsyncTask login method
	 * @param TGTBody cookie string
	 */
	private void authenticateUser(String TGTBody){
		Messenger authenticateMessenger = new Messenger(handler);
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		
		// Replaces any visible progress dialog. It cannot be cancelled, so the user waits for the
		// handler's result.
		progressDialog = CustomProgressDialog.show(this, "", getResources().getString(R.string.logging),true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		new NewAsyncLoginRequestTask(this, authenticateMessenger).execute(TGTBody);
	}
	
	/**AsyncTask validate a current or already existing TGT Cookie.
	 * @param TGTBody cookie string
	 */
	private void validateTGT(String TGTBody){
		Messenger authenticateMessenger = new Messenger(handler);
		new AsyncValidateTGTTask(this, authenticateMessenger).execute(TGTBody);
		
		//only show progress dialog if the token is not being refreshed silently
		if(authenticationOption!=1){
			if(progressDialog!=null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			progressDialog = CustomProgressDialog.show(this, "", getResources().getString(R.string.validating),true);
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	 
	 
	 
	/**
	 * Fetches a Google OAuth token off the main thread. Null means failure or pending consent; on
	 * failure onPostExecute returns an unauthenticated result, on pending consent it does nothing.
	 */
	private class AsyncGetGooglePlusAccessToken extends AsyncTask<String, Void, String>{
		private boolean consentRequested=false;
		@Override
		protected String doInBackground(String... params) {
			String accessToken=null;
			String scopes = "oauth2:profile email";
			final Bundle appActivities = new Bundle();
			appActivities.putString("request_visible_actions", AuthenticateUserActivity.class.getName());
			String accountName = params[0];
			Log.d(LOG_TAG, "Account name: " + accountName);
			try {
	            accessToken = GoogleAuthUtil.getToken(AuthenticateUserActivity.this, accountName, scopes);
	        }catch (IOException transientEx) {
	            // network or server error, the call is expected to succeed if you try again later.
	            // Don't attempt to call again immediately - the request is likely to
	            // fail, you'll hit quotas or back-off.
	            transientEx.printStackTrace();
	            accessToken=null;
	        } catch (UserRecoverableAuthException e) {
	            // Requesting an authorization code will always throw
	            // UserRecoverableAuthException on the first call to GoogleAuthUtil.getToken
	            // because the user must consent to offline access to their data.  After
	        	accessToken=null;
	            // consent is granted control is returned to your activity in onActivityResult
	            // and the second call to GoogleAuthUtil.getToken will succeed.
	            e.printStackTrace();
	            // Launches the consent screen. The flow resumes in onActivityResult with
	            // AUTH_CODE_REQUEST_CODE.
	            consentRequested=true;
	            startActivityForResult(e.getIntent(), AUTH_CODE_REQUEST_CODE);
	        } catch (GoogleAuthException authEx) {
	            // Failure. The call is not expected to ever succeed so it should not be
	            // retried.
	            authEx.printStackTrace();
	            accessToken=null;
	        } catch (Exception e) {
	            e.printStackTrace();
	        } 
			return accessToken;
		}
		
		@Override
		protected void onPostExecute(String googlePlusAccessToken) {
			super.onPostExecute(googlePlusAccessToken);
			if(googlePlusAccessToken!=null){

				// Stores the prefixed token together with its request time, the two values the
				// 57-minute check reads on the next start.
				String accessTokenWithPrefix=GOOGLE_PLUS_TOKEN_PREFIX+googlePlusAccessToken;
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				Editor editor = preferences.edit();
				editor.putString("CASTGC", accessTokenWithPrefix);
				Time now = new Time();
				now.setToNow();
				editor.putLong("user_gplus_access_tkn_request_time", now.toMillis(true));
				editor.commit();

		        // The flag set by the expiry check sends a refreshed token to validation; a fresh
		        // sign-in goes to login.
		        if(requestNewGPlusAccessToken){
		        	requestNewGPlusAccessToken=false; //clear it, for next time
		        	validateTGT(accessTokenWithPrefix);
		        }
		        else{
		        	authenticateUser(accessTokenWithPrefix);
		        }
			}
			else if(!consentRequested){
				dismissProgressDialog();
				sendBackUserAuthenticationResult(-1);
			}
		}
		
	}
	
	
	private void logoutUser(){
		CookieManager.getInstance().removeAllCookie();
		if (mGoogleApiClient.isConnected()) {
	        // Clears the chosen Google account, then reconnects the client.
	        Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
	        mGoogleApiClient.disconnect();
	        mGoogleApiClient.connect();
	    }
		
		performSSOLogout(); 
		// Must run before the preferences are cleared below, because it reads "CASTGC" to tell the
		// server which session to end.
		forceLogout(); //forces server to destroy session for user
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Editor editor = preferences.edit();
		editor.remove("username");
		editor.remove("firstName");
		editor.remove("lastName");
		editor.remove("profile_image");
		editor.remove("user_gplus_account");
		editor.remove("user_gplus_access_tkn_request_time");
		editor.remove("jsessionid"); 
		editor.remove("springrememberme");
		editor.remove("CASTGC");
		editor.remove("id");
		editor.remove("email");
		editor.remove("timeLoggedIn");
		editor.commit();
		
		isUserAuthenticated=false;
	
	}

	
	 private void performSSOLogout(){
		 if(ssoWebView!=null){
			 ssoWebView.loadUrl("https://sso.example/logout");
		 }
	 }
	
	 private void forceLogout(){
		//invalidate the session in the server, in case it was left behind
		String tgtCookie =PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("CASTGC", null);
		// With no stored cookie there is no server session to end, so no request is sent.
		if(tgtCookie!=null){
			new AsyncLogoutTask(this).execute(tgtCookie);
		}
	 }
	private boolean isConnectedToInternet(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// True only with an active, connected network; this does not show that the SSO server can
		// be reached.
		return activeNetworkInfo!=null && activeNetworkInfo.isConnected();
	}
	
	/**
	 * The result is always RESULT_OK; the outcome travels in the extras. errorIfAny is -1 when
	 * there is no error, and the caller's task id is echoed back.
	 */
	private void sendBackUserAuthenticationResult(int errorIfAny){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("userAuthenticated", isUserAuthenticated);
		returnIntent.putExtra("latestTaskOfCallingActivity", latestTaskOfCallingActivity);
		returnIntent.putExtra("errorReturnedByAuthIfAny", errorIfAny);
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	
	private static class AuthenticatUserActivityHandler extends Handler {

		/**
		 * Weak, so a message still queued does not keep a finished activity alive; messages that
		 * arrive after it is collected are dropped.
		 */
		private final WeakReference<AuthenticateUserActivity>  mActivity;
		
		public AuthenticatUserActivityHandler(AuthenticateUserActivity authenticateUserActivity) {
			mActivity = new WeakReference<AuthenticateUserActivity>(authenticateUserActivity);
		}
		
		@Override
        public void handleMessage( Message msg ) {
			super.handleMessage(msg);
			AuthenticateUserActivity authenticateUserActivity = mActivity.get();
			if(authenticateUserActivity!=null){
				Object msgObj= msg.obj;
				switch(msg.what){
				
					case 2: //user authentication result
						authenticateUserActivity.dismissProgressDialog();
						// For what 2, obj must be a Boolean.
						if((Boolean)msgObj){
							authenticateUserActivity.isUserAuthenticated=true;
							authenticateUserActivity.storeUserProfileImgIfAny();
							authenticateUserActivity.sendBackUserAuthenticationResult(-1);
						}
						else{
							// A positive arg1 is an error code passed back to the caller.
							// Otherwise the stored credentials are treated as rejected, cleared,
							// and the login dialog is shown again.
							if(msg.arg1>0){
								authenticateUserActivity.sendBackUserAuthenticationResult(msg.arg1);
							}
							else{
								authenticateUserActivity.logoutUser(); //clear any cookies and preferences for user
								authenticateUserActivity.authenticateUserDialog(); //show the login dialog again
							}
						}
						break;
					case 36: //Google Plus token is ready to be used
						authenticateUserActivity.takeActionAfterGettingGplusToken();
						break;
				}
				
			}
		}
		
	}
	
	private void takeActionAfterGettingGplusToken() {
		// The token was stored under "CASTGC" before this message was sent.
		String googlePlusAccessToken= PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("CASTGC", null);
		if (googlePlusAccessToken != null) {
			if (requestNewGPlusAccessToken) {
				requestNewGPlusAccessToken = false; // clear it, for next time
				validateTGT(googlePlusAccessToken);
			} else {
				authenticateUser(googlePlusAccessToken);
			}
		}
	}
	
	private void storeUserProfileImgIfAny(){
		// Set only when the user signed in through Google in this activity; an SSO login stores no
		// image.
		if(personTryingToLoginWithGooglePlus!=null && personTryingToLoginWithGooglePlus.getImage()!=null && personTryingToLoginWithGooglePlus.getImage().getUrl()!=null ){
    		String profilePicUrl = personTryingToLoginWithGooglePlus.getImage().getUrl();
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Editor editor = preferences.edit();
			editor.putString("profile_image", profilePicUrl);
    	    editor.commit();
    	}
    }
	 
	 private void resolveSignInError() {
	        if (mConnectionResult.hasResolution()) {
	            try {
	                mIntentInProgress = true;
	                startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(),
	                        RC_SIGN_IN, null, 0, 0, 0);
	            } catch (SendIntentException e) {
	                mIntentInProgress = false;
	                mGoogleApiClient.connect();
	            }
	        }
	    }
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// While a resolution screen is open, new failures are ignored so a second one is not
		// launched.
		if (!mIntentInProgress) {
            // Store the ConnectionResult so that we can use it later when the user clicks
            // 'sign-in'.
            mConnectionResult = result;

            if (mSignInClicked) {
                // The user has already clicked 'sign-in' so we attempt to resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInError();
            }
        }
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		mSignInClicked = false;
		gPlusSignInButton.setVisibility(View.GONE);
		if(loginDialog!=null && loginDialog.isShowing()){
			loginDialog.dismiss();
		}
		personTryingToLoginWithGooglePlus = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		String accountNameTryingToLoginWithGooglePlus = Plus.AccountApi.getAccountName(mGoogleApiClient);

		
   	 	if(accountNameTryingToLoginWithGooglePlus!=null){
	   	 	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	   	 	Editor editor = preferences.edit();
	   	 	// Stored for later token refreshes and for the retry after consent.
	   	 	editor.putString("user_gplus_account", accountNameTryingToLoginWithGooglePlus);
	   	 	editor.commit();
   	 	}
		
		getGooglePlusAccessToken(accountNameTryingToLoginWithGooglePlus);
	
	}
	
	 private void getGooglePlusAccessToken(String accountName){
		// The task is started before the progress dialog is shown; a silent refresh shows no
		// dialog.
		if(mGoogleApiClient!=null){
			 new AsyncGetGooglePlusAccessToken().execute(accountName);
			//only show progress dialog if the token is not being refreshed silently
			if(authenticationOption!=1){
				if(progressDialog!=null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				progressDialog = CustomProgressDialog.show(this, "", getResources().getString(R.string.contacting_google),true);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
		}
	 }
	
	
	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	
}
