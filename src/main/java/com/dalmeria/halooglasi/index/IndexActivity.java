/*
 * Builds the entry screens: the home screen, the login screen and the two-tab registration screen.
 * Each method with a __ prefix builds one screen, and the calls to triggerAction here pass
 * matching names such as "Login" and "Registration". The email form and the Facebook button both
 * end in loginViaHalo. loginViaHalo validates the input, adds a hash, queries the login endpoint
 * and stores the account data in the shared halo preferences. Registration validates the data for
 * a natural or legal person. register then posts it and, on success, sends the user to the login
 * screen.
 */
package com.dalmeria.halooglasi.index;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.dalmeria.halooglasi.AppActivity;
import com.dalmeria.halooglasi.HaloConfig;
import com.dalmeria.halooglasi.HaloDialog;
import com.dalmeria.halooglasi.R;
import com.dalmeria.halooglasi.local.LocalActivity;
import com.dalmeria.halooglasi.profile.ProfileActivity;
import com.dalmeria.halooglasi.submit.SubmitActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteAsyncTask;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.StandardTabNavigator;
import com.dalmeria.studio.data.Record;

import java.util.Arrays;

public class IndexActivity extends AppActivity {
	/**
	 * With a connection, the sections fragment fills R.id.frag. Without one, the offline layout
	 * appears. Its retry button calls refresh only once a connection exists, and its favorites
	 * button opens the Favorites action of LocalActivity.
	 */
	public void __Home() {		
		setContentView(R.layout.index__home);

		if (Global.hasNetworkConnection()) { 
			setContentView(R.layout.index__home);
			
			putFragment(R.id.frag, new IndexHomeFragment());
		    
		    
			} else {
			setContentView(R.layout.index__home_no_net);
			
			onClick(R.id.btn_tryAgain, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Global.hasNetworkConnection())
						refresh();
					else
						showToast(R.string.network_not_available);
				}
		    });
			
			onClick(R.id.btn_favorites, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					triggerAction(LocalActivity.class, "Favorites");
				}
		    });
		}
	}
	
	public void __Login(final Integer loginContinue, String email, String password) {
		setContentLayout(null, null);
		setContentView(R.layout.index__login);
		
		final EditText editEmail = (EditText) findViewById(R.id.edit_login_email);
		final EditText editPassword = (EditText) findViewById(R.id.edit_login_password);
		
		// The fields are prefilled from the shared halo preferences. A successful login removes
		// "password" and keeps only email and the hash, so after the first login the password
		// field usually starts empty.
		editEmail.setText(getSharedHalo().getString("email", ""));
		editPassword.setText(getSharedHalo().getString("password",""));
		
		onClick(R.id.btn_login, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global.hasNetworkConnection()) {
					// Clearing my_fb before a form login makes loginViaHalo send an empty fbid,
					// rather than an id left over from an earlier Facebook login.
					putShared("my_fb","");
					
					loginViaHalo(loginContinue, editEmail.getText().toString(), editPassword.getText().toString());
				} else {
					showToast(R.string.network_required);
					} 
				}
			});	
		
		onClick(R.id.btn_registration, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerAction(IndexActivity.class, "Registration");
			}
		});
		
		onClick(R.id.btn_facebook, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.hasNetworkConnection()) { 
					showToast(R.string.network_required);
					return;
				} else {
					// Opens a Facebook session that asks for the email permission while a
					// cancelable progress dialog is shown. When the session opens, the status
					// callback requests the user profile. The callback then passes the Facebook
					// email to loginViaHalo.
					new RemoteAsyncTask<Integer, Boolean>() {
						private ProgressDialog progress;
						
						@Override
						protected void onPreExecute() {
							progress = showCancelableDialog(getTask(), getString(R.string.contacting_facebook));
						}
						
						@Override
						protected Boolean doInBackground(Integer... params) throws Exception {
							final Session.OpenRequest openRequest = new Session.OpenRequest(IndexActivity.this).setPermissions(Arrays.asList("email")).setCallback(new Session.StatusCallback() {										
								@Override
								public void call(Session session, SessionState state, Exception exception) {
									if (session.isOpened()) {
									 	Request.newMeRequest(session, new Request.GraphUserCallback() {													
											@Override
											public void onCompleted(GraphUser user, Response response) {
												if (user != null) {
													IndexActivity.this.v("Facebook login completed: " + user);
													
													// The Facebook user id is stored before loginViaHalo
													// runs, so it goes to the server as fbid in the
													// login request.
													putShared("my_fb", user.getId());

													// loginContinue 0 leads to the Dashboard after
													// success. The "@" password is non-empty, so it
													// passes the empty-password check in loginViaHalo.
													loginViaHalo(0, user.asMap().get("email").toString(), "@");
												}
											}
											}).executeAndWait();	
									}
								}
							});

							// The session is made active before it is opened, so onActivityResult
							// can reach it through Session.getActiveSession() and hand it the
							// result of the Facebook login.
							final Session session = new Session.Builder(IndexActivity.this).build();
							
							Session.setActiveSession(session);
							session.openForRead(openRequest);
							
							// Returns as soon as the open request has started. The rest of the
							// login runs in the status callback, so onSuccess only closes the
							// dialog.
							return true;
						}
						
						@Override
						protected void onSuccess(Boolean result) {
							progress.dismiss();							
						}
						
						@Override
						protected void onCancelled() {
						}
						
						@Override
						protected void onError_NoActiveNetwork() {
							showToast(R.string.network_not_available);
						}
						
						@Override
						protected void onError_NetworkTimeout() {
							showMessage(R.string.error, R.string.network_error);
							progress.dismiss();
						}
						
						@Override
						protected void onError_NetworkError() {
							showMessage(R.string.error, R.string.network_error);
							progress.dismiss();							
						}
					}.execute();
				}
			}
	    });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	    // Passes every activity result to the active Facebook session. This lets a session opened
	    // by the Facebook button finish and run its status callback.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}	
	
	/**
	 * Checks run in order: empty email, email pattern, then empty password. The first failure
	 * shows its toast and no request is sent. For example, "a@b" with an empty password fails the
	 * pattern check first and never reaches the password check.
	 */
	protected void loginViaHalo(final Integer loginContinue, final String email, final String password) {
		if (email.equals("")) {
			showToast(R.string.no_email);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
			showToast(getString(R.string.email_incorect));
		} else if (password.equals("")) {
			showToast(R.string.no_password);
		} else {
		// The hash is built over the email, then the password, then the fixed suffix. register
		// uses the same layout, so both endpoints receive a hash made the same way.
		final String securepassword = createMD5(email + password + "HASH_SALT_PLACEHOLDER");
			new AsyncTask<Object, Integer, Record>() {
				ProgressDialog progress;
					
				@Override
				protected void onPreExecute() {
					progress = showCancelableDialog(this, getString(R.string.login_in_progress));
				}
				
				@Override
				protected Record doInBackground(Object... arg0) {
					// The request carries the email, the password, the fbid from my_fb and the
					// hash. toQuery turns them into the query for readXML, and the root element of
					// the reply becomes the result Record.
					Record record = new Record("user", email, "pass", password, "fbid", getSharedString("my_fb", ""), "hash", securepassword);
					
					Record result = null; 
					
					// Any failure, whether network or parsing, leaves result null. onPostExecute
					// reports null as a network error, not as a failed login.
					try {
						result = RemoteContent.readXML("https://www.classifieds.example/xml/login.aspx", record.toQuery()).toRecord("root");						
						} 
					catch (Exception e) {
						e.printStackTrace();
						}
							
					return result;
				}
							
				@Override
				protected void onPostExecute(Record result) {
					progress.dismiss();
							
					if (result != null) {
						// An odgovor of 1 means the server accepted the login. Any other value
						// shows login_failed.
						if (result.getInt("odgovor") == 1) {
							getSharedHalo().edit().putString("email", email).commit();
							// After success the plain password is removed and only the hash is
							// kept. korisnikID is taken from the id element of the reply.
							getSharedHalo().edit().remove("password").commit();
							getSharedHalo().edit().putString("securepassword", securepassword).commit();							
							getSharedHalo().edit().putString("korisnikID", result.get("id")).commit();
							getSharedHalo().edit().putString("criptID", getCryptedId()).commit();
							
							// setLoginState(true) runs before the next screen opens, so that
							// screen already sees a logged-in user.
							setLoginState(true);
							
							// loginContinue is unboxed here, so it must not be null. A value of 0
							// opens the ProfileActivity Dashboard, 1 opens the SubmitActivity
							// Index, and any other value only finishes this activity.
							if (loginContinue ==0) 
								{
								triggerAction(ProfileActivity.class, "Dashboard");								
								} 
							else if (loginContinue == 1) 
								{
								triggerAction(SubmitActivity.class, "Index");
								}
							
							finish();
						} else {
							showToast(R.string.login_failed);							
						}																
					} else {
						showToast(R.string.network_error);
						}
				}
			}.execute();
		}
	}	
	
	public void __Registration() {		
		setContentView(R.layout.index__registration);

		// Lets the tabs switch the registration panels, one for natural persons and one for legal
		// persons. Each panel has its own register button, and each button needs a network
		// connection.
		new StandardTabNavigator(this, null, R.id.panelsController, R.id.tabs);

		onClick(R.id.btn_register_legal, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global.hasNetworkConnection()) {
					registerLegal();
				} else {
					showToast(R.string.network_required);
				}
			}
		});

		onClick(R.id.btn_register_natural, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global.hasNetworkConnection()) {
					registerNatural();
				} else {
					showToast(R.string.network_required);
				}
			}
		});

}
	
	/**
	 * Trims the fields, then checks for an empty email, the email pattern and the minimum password
	 * length from HaloConfig. A natural person sends empty nazivfirme, pib and mb.
	 */
	protected void registerNatural() {
		EditText edit_email = (EditText) findViewById(R.id.edit_data_email_natural);
		EditText edit_password = (EditText) findViewById(R.id.edit_data_password_natural);
		
		String email = edit_email.getText().toString().trim();
		String password = edit_password.getText().toString().trim();
		
		if (email.equals(""))
			showToast(R.string.no_email);
		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			showToast(getString(R.string.email_incorect));		
		else if (password.length() < HaloConfig.REGISTRATION_PASSWORD_MIN_LENGTH)
			showToast(getString(R.string.password_must_be_at_least_x_characters_long).replaceAll("#", String.valueOf(HaloConfig.REGISTRATION_PASSWORD_MIN_LENGTH)));

		else {
			Record record = new Record();
			
			record.put("user",email);
			record.put("pass",password);
			record.put("fbid",getSharedString(SHARED_MY_FB, ""));
			record.put("nazivfirme","");
			record.put("pib","");
			record.put("mb","");
			
			register(record);
		}
		}
	
	/**
	 * The first checks are the same as in registerNatural. Then the company name must be
	 * non-empty, pib must be exactly 9 digits and mb exactly 8 digits. For example, pib "12345678"
	 * passes the digit check but fails the length check with pib_not_enough_digits, while
	 * "12345678a" fails the digit check with no_pib.
	 */
	protected void registerLegal() {
		EditText edit_email = (EditText) findViewById(R.id.edit_data_email_legal);
		EditText edit_password = (EditText) findViewById(R.id.edit_data_password_legal);
		EditText edit_name = (EditText) findViewById(R.id.edit_data_firm_name_legal);
		EditText edit_pib = (EditText) findViewById(R.id.edit_data_pib_legal);
		EditText edit_mb = (EditText) findViewById(R.id.edit_data_mb_legal);
		
		String email = edit_email.getText().toString().trim();
		String password = edit_password.getText().toString().trim();
		String name = edit_name.getText().toString().trim();
		String pib = edit_pib.getText().toString().trim();
		String mb = edit_mb.getText().toString().trim();
		
		// Validation
		
		if (email.equals(""))
			showToast(R.string.no_email);
		else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			showToast(getString(R.string.email_incorect));		
		else if (password.length() < HaloConfig.REGISTRATION_PASSWORD_MIN_LENGTH)
			showToast(getString(R.string.password_must_be_at_least_x_characters_long).replaceAll("#", String.valueOf(HaloConfig.REGISTRATION_PASSWORD_MIN_LENGTH)));
		else if (name.equals(""))
			showToast(R.string.no_name);
		else if (pib.equals("")) 
			showToast(R.string.no_pib);
		else if (!pib.matches("\\d+")) 
			showToast(R.string.no_pib);
		else if (pib.length() != 9)
			showToast(R.string.pib_not_enough_digits);
		else if (mb.equals(""))
			showToast(R.string.no_mb);
		else if (!mb.matches("\\d+")) 
			showToast(R.string.mb_not_all_digits);
		else if (mb.length() != 8)
			showToast(R.string.mb_not_enough_digits);
		else {
			Record record = new Record();
			
			record.put("user",email);
			record.put("pass",password);
			record.put("fbid",getSharedString(SHARED_MY_FB, ""));
			record.put("nazivfirme", name);
			record.put("pib", pib);
			record.put("mb", mb);
			
			register(record);
		}
	}	

	/**
	 * The hash is computed on the background thread and added to the record before readXML is
	 * called. A null result from any exception shows network_error under the registration title.
	 */
	private void register(final Record record) {
		new AsyncTask<Object, Integer, Record>() {
			ProgressDialog progress;
				
			@Override
			protected void onPreExecute() {
				progress = showCancelableDialog(this, getString(R.string.registration_in_progress));
			}
			
			@Override
			protected Record doInBackground(Object... arg0) {
				Record result = null; 
					
				try {
					record.put("hash", createMD5(record.get("user") + record.get("pass") + "HASH_SALT_PLACEHOLDER"));
					result = RemoteContent.readXML("https://www.classifieds.example/xml/registration.aspx", record.toQuery()).toRecord("root");
					} 
				catch (Exception e) {
					e.printStackTrace();
					}
						
				return result;
			}
						
			@Override
			protected void onPostExecute(Record result) {
				progress.dismiss();
														
				if (result != null) {
					if (result.getInt("odgovor") == 1) {
						// On success the dialog offers a proceed button. That button opens Login
						// with loginContinue 0 and empty email and password, so a later login
						// leads to the Dashboard.
						HaloDialog dialog = new HaloDialog(IndexActivity.this, R.string.registration, getString(R.string.registration_success), false, true, null);
						dialog.addButton(R.string.proceed, new HaloDialog.OnClickListener() {

							@Override
							public void onClick(Dialog dialog, View button) {
								dialog.dismiss();
								triggerAction(IndexActivity.class, "Login", 0, "", "");															
								
								finish();
							}
						});
					} else {
						// When odgovor is not 1, the message shown is the error element found
						// under meta in the reply.
						showMessage(R.string.error, result.getRecord("meta").get("error"));							
					} 																
				} else {
					showMessage(R.string.registration, R.string.network_error);
				}
			}
		}.execute();
	}
}
