/*
 * Static helpers shared across the app, grouped around device state, text utilities, logging and
 * system services. Network state and the clock can be overridden for debugging, and those
 * overrides stay in force for the rest of the process, since nothing here resets them to null.
 * Logging is gated by an integer level read from the manifest meta-data. The static context must
 * be set before use. getNetworkConnection tolerates a null context, but getScreenOrientation,
 * getUUID and setNotification read it directly.
 */
package com.dalmeria.studio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.dalmeria.studio.data.Record;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Global {
	
	public static Context context = null;
	
	private static Integer debugNetworkConnection = null;
	
	private static String debugDateAndTime = null;
	
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_MOBILE = 1;
	public static final int NETWORK_WIFI = 2;
	public static final int NETWORK_ERROR = 99;
	
	/**
	 * Maps timer names to start times in milliseconds. The map is shared by all callers, so
	 * reusing a name overwrites the earlier start.
	 */
	private static Record activeTimers = new Record();
	
	/**
	 * These levels are compared against the manifest value in isDebugValue. A level is logged when
	 * it is at most that value, so ASSERT at 0 passes whenever the value is 0 or more.
	 */
	public static final int ERROR = 2;
	public static final int WARNING = 3;
	public static final int INFO = 4;
	public static final int DEBUG = 5;
	public static final int ASSERT = 0;
	public static final int VERBOSE = 6;
	
	public static boolean hasNetworkConnection() {
		
		return getNetworkConnection() >= NETWORK_MOBILE;
		
	}
	
    public static Integer getNetworkConnection() {
    	
    	// NETWORK_ERROR stays the answer only when context is null or the lookup throws.
    	Integer response = NETWORK_ERROR;
		
		if (debugNetworkConnection != null) {
			
			Log.w("Global", "Network connection read from debug value!");
			
			response = debugNetworkConnection;
			
		} else {
			
			if(context != null) {
			
				try {
				
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
					NetworkInfo[] netInfo = cm.getAllNetworkInfo();
					
					// The first connected WiFi or mobile network decides the result
					for (NetworkInfo ni : netInfo) {
						
						// Type names are compared case-insensitively. Networks of other types are
						// skipped, and when none is connected the result is NETWORK_NONE.
						if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
							
							if (ni.isConnected()) {
								
								return NETWORK_WIFI;
								
							}
							
						} else if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
							
							if (ni.isConnected()) {
								
								return NETWORK_MOBILE;
								
							}
							
						}
						
					}
					
					return NETWORK_NONE;
					
				} catch (Exception e) {
					
					e.printStackTrace();
					
				}
			
			}
	
		}
		
	   return response;
    	
    }
    
    public static String getScreenOrientation() {
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	Display d = wm.getDefaultDisplay();
    	int rotation = d.getRotation();
		// Rotations of 0 or 180 degrees count as portrait and 90 or 270 as landscape, measured
		// from the display's natural orientation.
		return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? "portrait" : "landscape";
    }

	
	public static String getDateAndTime() {

		String response = null;

		if (debugDateAndTime != null) {
			
			Log.w("Global", "Date and time read from debug value!");

			response = debugDateAndTime;

		} else {

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

			Calendar cal = Calendar.getInstance();

			response = dateFormat.format(cal.getTime());

		}

		return response;

	}
	
	public static String validURL(String url) {
		
		// Null, the text "null", and anything of two characters or fewer after trimming all become
		// an empty string.
		if (url == null || url.trim().length() <= 2 || url.equals("null"))
			return "";
		
		if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0)
			url = "http://" + url.trim();
		
		// The setting com.dalmeria.studio.server (e.g. http://127.0.0.1:8090) takes the place of
		// every URL's scheme and host.
		String server = System.getProperty("com.dalmeria.studio.server");
		if (server != null)
			url = url.trim().replaceFirst("^https?://[^/?#]*", server);
		
		return url.trim().replaceAll("\n", "");
		
	}
	
	public static String getUUID() {
		
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		String tmDevice = tManager.getDeviceId() == null ? "" : tManager.getDeviceId();
		
		String tmSerial = tManager.getSimSerialNumber() == null ? "" : tManager.getSimSerialNumber();
		
		String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);
		
		// The ANDROID_ID hash forms the high 64 bits. The low 64 bits take the device id hash
		// shifted into the upper half, ORed with the SIM serial hash. Missing telephony values are
		// replaced by empty strings before hashing.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		
		return deviceUuid.toString();
		
	}
	
	public static void setDebugNetworkConnection(int value) {
		
		Log.w("Global", "Network connection set to custom value!");
		
		debugNetworkConnection = value;
		
	}
	
	public static void setDebugDateAndTime(String dateAndTime) {
		
		Log.w("Global", "Date and time set to custom value!");
		
		debugDateAndTime = dateAndTime;
		
	}
	
	public static Record startTimer(String timerName) {
		
		activeTimers.put(timerName, System.currentTimeMillis());
		
		return activeTimers;
		
	}
	
	public static long endTimer(String timerName) {
		
		long diff = -1;
		
		if (! activeTimers.containsKey(timerName)) {
			
			Log.e("Timer", "Timer with name " + timerName + " not found in active timers.");
			
		} else {
			
			// Elapsed time is logged in seconds at INFO, so 1500 ms appears as 1.5 s. The name is
			// then removed, so ending the same timer again returns -1.
			diff =  System.currentTimeMillis() - activeTimers.getLong(timerName);
			
			Global.debug("T " + timerName + ": " + ((1.0 * diff) / 1000.0) + " s", INFO);
			
			activeTimers.remove(timerName);
			
		}
		
		return diff;
		
	}
	
	public static String md5(String string) {
		
		try {

			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			
			digest.reset();
			
			digest.update(string.getBytes());
			
			byte[] a = digest.digest();
			
			int len = a.length;
			
			// Each byte becomes two hex digits: 0xAB gives 0xA0 >> 4 = 10, written 'a', then 0x0B,
			// written 'b'. The masks work on the byte promoted to int, so negative bytes still
			// yield digits 0 to f.
			StringBuilder sb = new StringBuilder(len << 1);
			
		    for (int i = 0; i < len; i++) {
		    	
		        sb.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
		        sb.append(Character.forDigit(a[i] & 0x0f, 16));
		        
		    }
		    
		    return sb.toString();
			
		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();

		}
		
		return null;
	}
	
	public static ArrayList<String> match(String regex, String text ) {
		
		Pattern actualPattern = Pattern.compile(regex);
	    Matcher fileMatcher = actualPattern.matcher(text);

	    // Only the first match counts. The pattern (\d+)-(\d+) on "a 12-34 5-6" returns ["12-34",
	    // "12", "34"]. No match returns null rather than an empty list.
	    boolean found = fileMatcher.find();
	    if (found){
	        ArrayList<String> files = new ArrayList<String>();
	        for (int g = 0; g <= fileMatcher.groupCount(); g++) {
	        	
	            files.add(fileMatcher.group(g));
	            
	        }
	        
	        return files; 
	    }

	    return null;
		
	}
	
	public static void debug(Object message, int level) {
		
		String m = message != null ? message.toString() : " - NULL VALUE - ";
		
		if (! isDebugValue(level)) {
			
			return;
			
		}

		switch (level) {

		case ERROR:

			Log.e("", m);
			break;

		case WARNING:

			Log.w("", m);
			break;

		case INFO:

			Log.i("", m);
			break;

		case DEBUG:

			Log.d("", m);
			break;

		case ASSERT:

			// ASSERT has no log call of its own here and is written at info priority.
			Log.i("", m);
			break;

		case VERBOSE:

			Log.v("", m);
			break;

		}

	}

	@SuppressWarnings("deprecation")
	public static void setNotification(int id, String title, String message, Intent intent, Notification notification) {

		// Auto-cancel removes the notification when it is tapped. Posting again with the same id
		// replaces the earlier notification.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.setLatestEventInfo(context, title, message, PendingIntent.getActivity(context, 0, intent, 0));

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.notify(id, notification);

	}
	

	
	public static int getDebugValue() {

		try {

			// Reads the integer meta-data com.dalmeria.studio.debug. An absent key gives 0, and
			// any lookup failure is printed and also gives 0, so by default only ASSERT-level
			// messages pass isDebugValue.
			return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("com.dalmeria.studio.debug");

		} catch (Exception e) {

			e.printStackTrace();

			return 0;

		}

	}

	public static boolean isDebugValue(int l) {

		return l <= getDebugValue();

	}
	
	/**
	 * The passed coordinates are defaults. They are returned unchanged when there is no
	 * network-provider fix or the lookup throws, for example without location permission.
	 */
	public static Double[] getLocation(Activity context, double latitude, double longitude) {
		
		try {
			
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			Location networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			
			if (networkLocation != null) {
				
				latitude = networkLocation.getLatitude();
				
				longitude = networkLocation.getLongitude();
				
			}
			
		} catch(Exception e) {
			
			e.printStackTrace();
			
		}
		
		return new Double[] { latitude, longitude }; 
		
	}
	
	public static String join(String delimiter, String[] array) {
		
		// join(",", {"a","b","c"}) gives "a,b,c": the loop appends each element except the last
		// followed by the delimiter, then appends the last alone. An empty array gives an empty
		// string.
		if (array.length == 0)
			return "";
		
	    StringBuilder out = new StringBuilder();
	    
	    int i = 0;
	    
	    for (i = 0; i < array.length - 1; i++)
	        out.append(array[i] + delimiter);
	    
	    out.append(array[i]);
	    
	    return out.toString();
	    
	}
	
	/**
	 * Matches by fully qualified class name across all running services, whatever package they
	 * belong to.
	 */
	public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
