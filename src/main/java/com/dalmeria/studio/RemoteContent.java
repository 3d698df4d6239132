package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.XMLNode;
import com.dalmeria.studio.view.FlushedInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class RemoteContent {

	private static int tryCounter = 0;
	public static final int MAX_TRIES = 3;
	
	/**
	 * Connect to url through http get request and return an input stream
	 * Accepts valid url only, data manipulation may be necessary
	 * 
	 * @param url
	 * @return input stream of the response body
	 */
	public static InputStream fetch(String url) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
	    HttpResponse response = httpClient.execute(request);
	    InputStream is = response.getEntity().getContent();
	    return is;
	} 

	/**
	 * Read the binary data from url and wrap it in byte[]
	 * 
	 * @param url
	 * @return binary data
	 * @throws IOException
	 */
	public static byte[] readBinary(String url) throws IOException {
		url = Global.validURL(url);
		ByteArrayBuffer baf = new ByteArrayBuffer(500);
		URL tmpUrl = new URL(url); 
        BufferedInputStream bis = new BufferedInputStream(tmpUrl.openConnection().getInputStream(), 8192);
        int current = 0;
        try {
	        while ((current = bis.read()) != -1) {
	        	baf.append((byte) current);
	        }
        } finally {
        	bis.close();
        }
		return baf.toByteArray();
	}

	/**
	 * Read image binary data from url and apply it on the image view
	 * 
	 * @param url
	 */
	public static void readImage(Context context, ImageView image, String url) {
		readImage(context, image, url, null);
	}

	/**
	 * Read image binary data from url and apply it on the image view
	 *  displays temp resource while working
	 * 
	 * @param url
	 */
	public static void readImage(Context context, ImageView image, final String url, Integer temp) {
		final String cleanURL = Global.validURL(url);

		Object cacheDrawable = Cache.get("RemoteContent_drawable:" + cleanURL);
		if (cacheDrawable != null) {
			image.setImageDrawable((Drawable) cacheDrawable);
		} else {
			if (temp == null) {
				temp = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
			}
	        image.setImageResource(temp);
	        image.setContentDescription(cleanURL);
	        
	    	if (cleanURL != "") {
	    		final Handler handler = new Handler() {
	                public void handleMessage(Message message) {
						if (cleanURL.equals(image.getContentDescription())) {
	                        Drawable drawable = (Drawable) message.obj;
		                    image.setImageDrawable(drawable);
							Cache.put("RemoteContent_drawable:" + cleanURL, drawable);
						}
	                }
	            };

	            Thread thread = new Thread() 
	            {
	                @Override
	                public void run() {
	                	try { 
		                	InputStream is = fetch(cleanURL);  
		                	if (is != null) {
		                		Message msg = handler.obtainMessage(1, Drawable.createFromStream(is, "src"));
		                		is.close();
		                		handler.sendMessage(msg);
		                	}
	                    } catch (IOException ex) {
	                        ex.printStackTrace();
	                    }
	                }
	            };
	            thread.start();
	    	}
		}
	}

	/**
	 * Read image binary data from url and create a bitmap with that data
	 * 
	 * @param url
	 * @return bitmap
	 * @throws IOException
	 */
	public static Bitmap readImage(String url) throws IOException {
		url = Global.validURL(url);
		Global.debug("Reading image as bitmap from: " + url, Global.DEBUG);
		Bitmap bitmap = BitmapFactory.decodeStream(
	            new FlushedInputStream(new URL(url).openStream())
	    );
		return bitmap;
	}

	/**
	 * Read the text data from url
	 * 
	 * @param url
	 * @return text data
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static String readText(String url) throws MalformedURLException, IOException {
		url = Global.validURL(url);
		String result = "";
		Global.debug("Reading text from: " + url, Global.DEBUG);
		URL tmpUrl = new URL(url);
		BufferedReader in = new BufferedReader(
				new InputStreamReader(tmpUrl.openStream()), 8192);
		String line = null;
		try {
			while((line = in.readLine()) != null) {
				result += line + "\n";
			}
		} finally {
			in.close();
		}
		return result;
	}

	/**
	 * Read the xml data from url and parse it into an {@link XMLNode}.
	 * 
	 * @param url
	 * @return {@link XMLNode}
	 * @throws IOException
	 * @throws DataFormatException
	 */
	public static XMLNode readXML(String url) throws IOException, DataFormatException {
		return readXML(url, null, null, null);
	}
	
	/**
	 * Read the xml data from url and parse it into an {@link XMLNode}.
	 * 
	 * @param url
	 * @param salt
	 * @param data
	 * @param context
	 * @return {@link XMLNode}
	 * @throws IOException
	 * @throws DataFormatException
	 */
	public static XMLNode readXML(String url, String salt, Record data, Context context) throws IOException, DataFormatException {
		XMLNode docXML = null;
		url = Global.validURL(url);
		if (url != null) {
			Global.debug("Reading XML from: " + url, Global.DEBUG);
			try {
				if (context == null) {
					context = Global.context;
				}
				HttpURLConnection cnn = (HttpURLConnection) new URL(url).openConnection();
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	        	String myIP = sp.getString("myIp", "127.0.0.1");
				if (salt != null || data != null) {
					Record post = prependPost(data, context);
					post = appendPost(post, salt, myIP);
					setPostData(cnn, post);
					Global.debug("POST: " + post.toString(), Global.DEBUG);
					Global.debug("Using IP: " + myIP, Global.VERBOSE);
				}
				InputStream is = new InputSource(cnn.getInputStream()).getByteStream();
				XMLNode.PullHandler handler = new XMLNode().new PullHandler();
				try {
					docXML = handler.parse(is);
				} finally {
					is.close();
				}
				
				//Reload if token expired
				boolean newIP = false; 
				XMLNode meta = docXML.getChild("root/meta");
				if (meta != null) {
					String ip = meta.read("ip");
					if (ip != null && !ip.equals(myIP)) {
						newIP = true;
						myIP = ip;
						sp.edit().putString("myIp", myIP).commit();
						Global.debug("IP changed to " + myIP, Global.VERBOSE);
					}
					String error = meta.read("error"); 
					if (error != null && tryCounter++ < MAX_TRIES && !error.equals("") && newIP) {
						Global.debug("Trying again with new IP", Global.VERBOSE);
						docXML = readXML(url, salt, data, context);
					} else {
						tryCounter = 0;
					}
				} else {
					tryCounter = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
				tryCounter = 0;
				throw e;
			} catch (DataFormatException e) {
				e.printStackTrace();
				tryCounter = 0;
				throw e;
			}
		} else {
			tryCounter = 0;
		}

		return docXML;
	}
	
	/**
	 * Post the query to url and parse the xml response into an {@link XMLNode}.
	 * 
	 * @param url
	 * @param query
	 * @return {@link XMLNode}
	 * @throws IOException
	 * @throws DataFormatException
	 */
	public static XMLNode readXML(String url, String query) throws IOException, DataFormatException {
		return readXML(url, query, null);
	}
	
	/**
	 * Post the query to url and parse the xml response into an {@link XMLNode}.
	 * 
	 * @param url
	 * @param query
	 * @param fileUpload file to upload
	 * @return {@link XMLNode}
	 * @throws IOException
	 * @throws DataFormatException
	 */
	public static XMLNode readXML(String url, String query, String fileUpload) throws IOException, DataFormatException {
		url = Global.validURL(url);
		if (url != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();	
			String[] pairs = query.split("&");
			for (int i = 0; i < pairs.length; i++) {
				String[] token = pairs[i].split("=", 2);
				if (token.length == 2) {
					params.add(new BasicNameValuePair(token[0], token[1]));
				}
			}
		
			HttpEntity entity = null;
			if (fileUpload != null) {
				entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				for (int n = 0; n < params.size(); n++) {
					((MultipartEntity) entity).addPart(params.get(n).getName(), new StringBody(params.get(n).getValue()));
				}
				((MultipartEntity) entity).addPart("Filedata", new FileBody(new File(fileUpload)));
			} else {
				entity = new UrlEncodedFormEntity(params, "UTF-8");
			}
			Global.debug("Reading XML from: " + url, Global.DEBUG);
			Global.debug("POST: " + query, Global.DEBUG);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost request = new HttpPost(url);
			request.setEntity(entity);
		    HttpResponse response = httpClient.execute(request);
		   	InputStream is = response.getEntity().getContent();
		    XMLNode.PullHandler handler = new XMLNode().new PullHandler();
		    if (Global.isDebugValue(Global.VERBOSE)) {
		    	BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
		    	StringBuilder output = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					output.append(line + "\n");
				}
				Global.debug(output.toString(), Global.VERBOSE);
				return handler.parse(new ByteArrayInputStream(output.toString().getBytes()));
		    } else {
		    	return handler.parse(is);
		    }
		}
		return null;
	}
	
	public static JSONObject readJSON(String url, String salt, Record data, Context context) throws IOException, JSONException {
		JSONObject object = null; 
		url = Global.validURL(url);
		if (url != null) {
			Global.debug("Reading JSON from: " + url, Global.DEBUG);
			try {
				if (context == null) {
					context = Global.context;
				}
				URLConnection cnn = new URL(url).openConnection();
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	        	String myIP = sp.getString("myIp", "127.0.0.1");
				if (salt != null || data != null) {
					Record post = prependPost(data, context);
					post = appendPost(post, salt, myIP);
					setPostData(cnn, post);
					Global.debug("POST: " + post.toString(), Global.DEBUG);
					Global.debug("Using IP: " + myIP, Global.VERBOSE);
				}
				InputStream is = new InputSource(cnn.getInputStream()).getByteStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is), 8192);
		    	StringBuilder output = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					output.append(line);
				}
				Global.debug(output.toString(), Global.VERBOSE);
				object = new JSONObject(output.toString());
				boolean newIP = false;
				//Reload if token expired
				JSONObject meta = object.optJSONObject("meta");
				if (meta != null) {
					String ip = meta.optString("ip", null);
					if (ip != null && !ip.equals(myIP)) {
						newIP = true;
						myIP = ip;
						sp.edit().putString("myIp", myIP).commit();
						Global.debug("IP changed to " + myIP, Global.VERBOSE);
					}
					
					String error = meta.getString("error");
					if (tryCounter++ < MAX_TRIES && !error.equals("") && newIP) {
						Global.debug("Trying again with new IP", Global.VERBOSE);
						object = readJSON(url, salt, data, context);
					} else {
						if (!error.equals("")) {
							Global.debug("Received error " + error, Global.WARNING);
						}
						tryCounter = 0;
					}
				} else {
					Global.debug("No meta tag in the response", Global.VERBOSE);
					tryCounter = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
				tryCounter = 0;
				throw e;
			} catch (JSONException e) {
				e.printStackTrace();
				tryCounter = 0;
				throw e;
			}
		} else {
			tryCounter = 0;
		}
		
		return object;
	}

	/**
	 * Create a new Checksum sort of value and append it to the record to be sent
	 * 
	 * @param data
	 * @param salt
	 * @param ip
	 * @return {@link Record}
	 */
	private static Record appendPost(Record data, String salt, String ip) {
		//Calculate token
		StringBuilder str = new StringBuilder("");
		for (Map.Entry<String, Object> entry: data.entrySet()) {
			str.append(entry.getValue() != null ? entry.getValue().toString() : null);
		}
		if (salt != null) {
			str.append(salt);
			str.append(ip);
			data.put("token", Global.md5(str.toString()));
		}
		return data;
	}

	/**
	 * Copy the post data into a new {@link Record}
	 * 
	 * @param data
	 * @param context
	 * @return {@link Record}
	 */
	private static Record prependPost(Record data, Context context) {
		Record prependPost = new Record();
		prependPost.merge(data);	
		return prependPost;
	}

	/**
	 * Add data to be sent to the URL connection
	 * 
	 * @param connection
	 * @param data
	 * @throws IOException
	 */
	private static void setPostData(URLConnection connection, Record data) throws IOException {
		connection.setDoOutput(true);
		OutputStream outputStream = connection.getOutputStream();
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"), 8096);
		out.write(data.toQuery());
		out.close();
		outputStream.close();
	}
}
