/*
 * Holds one row of loosely typed data as an insertion-ordered map from field names to values. It
 * can be built from a plain map, a JSON object or alternating key/value arguments, and nested JSON
 * objects and arrays become Record and RecordSet values. Typed getters read through get, which
 * turns missing or null values into "", and they log and fall back instead of throwing when a
 * value will not convert. The HTML, style and date helpers rewrite the field in place as well as
 * returning the new value, so later reads see the changed form.
 */
package com.dalmeria.studio.data;

import android.text.Html;
import android.util.Log;

import com.dalmeria.halooglasi.AppModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because this is a LinkedHashMap, iteration, toString, toQuery and toQueryDB follow the order in
 * which fields were first put, and re-putting a key keeps its place.
 */
public class Record extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	
	public boolean globalStyle = false;

	public Record() {}

	public Record(HashMap<String, Object> data) {
		for (String name : data.keySet()) {
			this.put(name, data.get(name));
		}
	}

	/**
	 * Converts recursively: JSONObject.NULL becomes a Java null, arrays become RecordSets and
	 * objects become nested Records, while other values are stored as org.json gives them. A key
	 * whose get throws is printed and left out.
	 */
	public Record(JSONObject data) {
		Iterator<?> iterator = data.keys();
		while (iterator.hasNext()) {
			String name = (String) iterator.next();
			try {
				Object value = data.get(name);

				if (value == JSONObject.NULL){
					this.put(name, null);
				}
				else if (value instanceof JSONArray){
					this.put(name, new RecordSet((JSONArray) value));
				}
				else if (value instanceof JSONObject){
					this.put(name, new Record((JSONObject) value));
				}
				else{
					this.put(name, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Takes alternating keys and values, as in new Record("id", 7, "name", "x"). An odd count
	 * throws before anything is stored, a pair with a null key is skipped, and keys are stored as
	 * their toString text.
	 */
	public Record(Object... values) throws IllegalArgumentException {
		int l = values.length;
		if (l % 2 != 0) throw new IllegalArgumentException();

		for (int n = 0; n < l; n += 2) {
			if (values[n] != null) this.put(values[n].toString(), values[n + 1]);
		}
	}

	/**
	 * Every field reads as text here: a missing key and a null value both give "", which is why
	 * the numeric getters below see "" rather than null.
	 */
	public String get(String name) {
		Object variable = super.get(name);
		return variable != null ? variable.toString() : "";
	}
	
	public Object getObject(String name) {
		return super.get(name);
	}
	
	/**
	 * A missing field or a stored null comes back as null, since casting null succeeds. Only a
	 * value of another type is logged and replaced by a fresh empty Record, which is not stored.
	 */
	public Record getRecord(String name) {
		Record record;
		try {
			record = (Record) super.get(name);
		}
		catch(Exception e){
			debug();
			Log.e("SQLRecord", "Field `" + name + "` could not be casted as Record.");
			record = new Record();
		}
		return record;
	}
	
	/**
	 * A stored RecordSet is returned as is and shared, while a single Record is wrapped in a new
	 * one-item set and a plain ArrayList is copied into new Records, so adding to or removing from
	 * those results leaves the field unchanged. A missing field gives null, and any other type is
	 * logged and gives an empty set.
	 */
	@SuppressWarnings("unchecked")
	public RecordSet getRecordSet(String name) {
		RecordSet rs = null;
		try {
			rs = new RecordSet();
			
			Object obj = super.get(name);
			
			if(obj instanceof Record)
				rs.add((Record) obj);
			
			else if(obj instanceof RecordSet)
				rs = (RecordSet) obj;
			
			else if(obj instanceof ArrayList<?>)
				rs = new RecordSet((ArrayList<Record>) obj);
			
			else
				rs = (RecordSet) obj;
				
		}
		catch(Exception e){
			debug();
			Log.e("SQLRecord", "Field `" + name + "` could not be casted as RecordSet.");
			e.printStackTrace();
			rs = new RecordSet();
		}
		return rs;
	}

	/**
	 * A missing or null field reads as "", fails to parse and so returns 0 after logging; only the
	 * literal text "null" gives null. For "12" the result is 12, and for "1.5" it is 0.
	 */
	public Integer getInt(String name) {
		Integer num = null;

		String variable = get(name);

		if (variable != null && variable.equals("null")==false) {
			try{
				num = Integer.parseInt(variable);
			}
			catch (Exception e){
				debug();
				Log.e("SQLRecord", "Field `" + name + "` could not be casted as int.");
				e.printStackTrace();
				num = 0;
			}
		}

		return num;
	}

	/**
	 * Unlike getInt, any unparsable text, including the "" of a missing field, returns null after
	 * logging.
	 */
	public Float getFloat(String name) {
		Float num = null;
		try { num = Float.valueOf(get(name)); }
		catch (Exception e){
			debug();
			Log.e("SQLRecord", "Field `" + name + "` could not be casted as float.");
			e.printStackTrace();
		}
		return num;
	}
	
	public Long getLong(String name) {
		Long num = null;
		try { num = Long.parseLong(get(name)); }
		catch (Exception e){
			debug();
			Log.e("SQLRecord", "Field `" + name + "` could not be casted as long.");
			e.printStackTrace();
		}
		return num;
	}

	/**
	 * After trimming, blank text and "0", "0.0", "false" and "null" count as empty, so " false "
	 * is empty but "0.00" is not.
	 */
	public boolean isEmpty(String name) {
		String value = this.get(name).trim();
		return (value == null || value.equals("") || value.equals("0") || value.equals("0.0") || value.equals("false") || value.equals("null"));
	}
	
	/**
	 * Works on the raw object, not its text: a Boolean is returned as is, an Integer is true
	 * unless 0, and a String is true only for "true", "1", "yes" or "on" in any case. A Long, a
	 * Double or a missing field gives null.
	 */
	public Boolean getBool(String name) {
		Boolean bool = null;
		
		try {
			Object variable = getObject(name);
			if (variable instanceof Boolean) bool = (Boolean) variable;
			else if (variable instanceof Integer) bool = (Integer) variable == 0 ? false : true;
			if (variable instanceof String) {
				bool = false;
				if(((String) variable).equalsIgnoreCase("true")) bool = true;
				else if(((String) variable).equalsIgnoreCase("1")) bool = true;
				else if(((String) variable).equalsIgnoreCase("yes")) bool = true;
				else if(((String) variable).equalsIgnoreCase("on")) bool = true;
			}
		}
		catch (Exception e){
			debug();
			Log.e("SQLRecord", "Field `" + name + "` could not be casted as boolean.");
			e.printStackTrace();
		}

		return bool;
	}

	/**
	 * Since get always yields text, any field, even a number or a missing one, is run through
	 * Html.fromHtml and replaced by the styled result.
	 */
	public Object parseHTML(String name){
		Object variable = get(name);
		if(variable instanceof String) {
			try {
				variable = Html.fromHtml(get(name));
				this.put(name, variable);
			} catch(Exception e) {
				this.put(name, variable);
				e.printStackTrace();
			}
		}
		return variable;
	}
	
	/**
	 * Order matters. Style and script blocks go before the general tag strip so their contents are
	 * dropped too, and br, /p and li become line breaks before the remaining tags vanish. Example:
	 * "<p>a&amp;b</p><br/>c" becomes "a&b\n\n\nc". Non-string values are returned unchanged.
	 */
	public Object removeHTML(String name){
		// Reads the raw object, so a field already turned into styled text by parseHTML is
		// returned untouched.
		Object variable = getObject(name);
		if(variable instanceof String) {
			try {
				String origin = (String) variable;
				
				//remove style tags
				origin = origin.replaceAll("(?s)<style.*?>.*?</style>", "\n");
				
				//remove script tags
				origin = origin.replaceAll("(?s)<script.*?>.*?</script>", "\n");
				
				//replace <br>
				origin = origin.replaceAll("<br */?>", "\n");
				
				//replace </p>
				origin = origin.replaceAll("</p>", "\n\n");
				
				//replace <li>
				origin = origin.replaceAll("<li.*?>", "\n - ");
				
				//replace &nbsp;
				origin = origin.replaceAll("&nbsp;", " ");
				
				//replace &amp;
				origin = origin.replaceAll("&amp;", "&");
				
				//remove comments
				origin = origin.replaceAll("(?s)<!--(.*?)-->", "");
				
				//strip all tags
				origin = origin.replaceAll("(?s)<(.*?)>", "");
				
				//trim
				origin = origin.trim();
				
				this.put(name, origin);
				return origin;
			} catch(Exception e) {
				this.put(name, variable);
				e.printStackTrace();
			}
		}
		return variable;
	}
	
	/**
	 * Each attribute loses its semicolons and gets one back. For "color:red;" and "margin:0", the
	 * text gains "<style> body{ color:red; margin:0;}</style>" in front, and the field always ends
	 * up a String.
	 */
	public Object setBodyStyle(String name, String... attributes){
		Object variable = get(name);
		
		String styles = "";
		
		for(String attribute : attributes){
			if(attribute.contains(";"))
				attribute = attribute.replace(";", "");
			
			styles += " "+attribute+";";
		}
		
		styles = "<style> body{"+styles+"}</style>";
		
		if(variable instanceof String) {
			try {
				variable = styles + get(name);
				this.put(name, variable);
			} catch(Exception e) {
				this.put(name, variable);
				e.printStackTrace();
			}
		}
		return variable;
	}
	
	public Object setStyle(String name, String styles){
		Object variable = get(name);
		if(variable instanceof String) {
			try {
				variable = "<style>"+styles+"</style>" + variable;
				this.put(name, variable);
			} catch(Exception e) {
				this.put(name, variable);
				e.printStackTrace();
			}
		}
		return variable;
	}
	
	public String formatDate(String name, String format){
		return this.formatDate(name, format, Locale.US);
	}
	
	/**
	 * Expects the month number bracketed in # signs, as in format "d #M#", which yields "#3#" that
	 * is then replaced by months[2]. The matcher is reset after each replacement because the
	 * string has changed. If a number will not parse or the array is too short, all # signs are
	 * simply removed instead.
	 */
	public String formatDate(String name, String format, String[] months){
		String original = this.formatDate(name, format, Locale.US);
		String result = original;
		
		Pattern pattern = Pattern.compile("#\\d+#");
		Matcher matcher = pattern.matcher(result);
		
		try {
			while (matcher.find()) {
				MatchResult mr = matcher.toMatchResult();
				
				int month = Integer.parseInt(result.substring(mr.start() + 1, mr.end() - 1)) - 1;
				result = result.substring(0, mr.start()) + months[month] + result.substring(mr.end());
				matcher.reset(result);
			}
		}
		catch (Exception e){
			e.printStackTrace();
			result = original.replaceAll("#", "");
		}
		
		this.put(name, result);
		return result;
	}
	
	public String formatDateCustom(String name, String inputDate, String outputDate){
		return this.formatDateCustom(name, inputDate, outputDate, Locale.US);
	}
	
	/**
	 * Picks the input pattern by length: exactly 10 characters reads as yyyy-MM-dd, anything else
	 * as yyyy-MM-dd HH:mm:ss. An unparsable value leaves the field set to "".
	 */
	public String formatDate(String name, String format, Locale locale){		
		SimpleDateFormat input = new SimpleDateFormat((get(name).length() == 10) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss", locale);
		SimpleDateFormat output = new SimpleDateFormat(format, locale);

		String date = "";
		try {
			date = output.format(input.parse(get(name)));
		} catch (ParseException e) {
			e.printStackTrace();
		}

        this.put(name, date);
		return date;
	}
	
	/**
	 * A parse failure is swallowed silently and the field becomes "".
	 */
	public String formatDateCustom(String name, String inputDate, String outputDate, Locale locale){
		
		SimpleDateFormat input = new SimpleDateFormat(inputDate, locale);
		SimpleDateFormat output = new SimpleDateFormat(outputDate, locale);

		String date = "";
		try {
			date = output.format(input.parse(get(name)));
		} catch (ParseException e) {}

        this.put(name, date);
		return date;
	}
	
	public void debug(){
		this.debug(0);
	}
	
	/**
	 * Indents each line by layer+1 tabs by formatting 0 with that many zero digits and turning the
	 * zeros into tabs, so layer 0 gives "%01d" and one tab. Nested Records recurse one layer
	 * deeper, and only the outermost call writes to the log.
	 */
	private String debug(int layer){
		StringBuilder log = new StringBuilder("Record ["+this.size()+"]:");
		String nullValue = " - NULL - ";

		for (Map.Entry<String, Object> entry : this.entrySet()) {
			Object objectKey = entry.getKey();
	    	String key = objectKey != null ? objectKey.toString() : nullValue;
	    	
	    	Object objectValue = entry.getValue();
	    	Object value = (objectValue instanceof Record) ? ((Record) objectValue).debug(layer+1) : objectValue != null ? objectValue.toString() : nullValue;
	    	
	    	String newline = layer > -1 ? "\n"+ String.format("%0"+(layer+1)+"d", 0).replace("0", "\t") : "\n";
	    	log.append(newline + key + ": " + value);
		}
		
		String echo = log.toString();
		if(layer == 0){
			Log.d("RECORD", echo);
		}
		return echo;
	}

	@Override
	public String toString(){
		return this.toString(0);
	}
	
	/**
	 * Builds layer tabs from a char array of '\0' characters, and renders nested Records and
	 * RecordSets one layer deeper.
	 */
	public String toString(int layer){
		String tabs = "";
		if(layer > 0) tabs = new String(new char[layer]).replace("\0", "\t");
	
		StringBuilder output = new StringBuilder("Record ["+this.size()+"]\n");
		String nullValue = " - NULL - ";
		
		for (Map.Entry<String, Object> entry : this.entrySet()) {
			Object objectKey = entry.getKey();
	    	String key = objectKey != null ? objectKey.toString() : nullValue;
	    	
	    	Object objectValue = entry.getValue();
	    	String value;
	    	if(objectValue != null){
	    		if(objectValue instanceof Record){
	    			value = ((Record) objectValue).toString(layer+1);
	    		}
	    		else if(objectValue instanceof RecordSet){
	    			value = ((RecordSet) objectValue).toString(layer+1);
	    		}
	    		else{
	    			value = objectValue.toString();
	    		}
	    	} else {
	    		value = nullValue;
	    	}

	    	output.append(tabs+"\t" + key + ": " + value+"\n");
		}
		
		return output.toString();
	}
	
	public Record merge(Record record) {
		for(Map.Entry<String, Object> item : record.entrySet()) {
			this.put(item.getKey(), item.getValue());
		}
		
		return this;
	}

	/**
	 * Splits on & and then on =. A bare key, as in "a=1&b", is stored with "", while a part
	 * containing two = signs gives three pieces and is dropped. Both sides are URL-decoded as
	 * UTF-8, and a later duplicate key overwrites an earlier one.
	 */
	public static Record parseQuery(String query) {
		Record parameters = new Record();
		String[] values = query.split("&");

		for(String value : values) {
			String[] pair = value.split("=");

			if(pair.length == 1)
				pair = new String[] {pair[0], ""};

			if(pair.length == 2) {
				try {
					pair[0] = URLDecoder.decode(pair[0], "UTF-8");
					pair[1] = URLDecoder.decode(pair[1], "UTF-8");

					parameters.put(pair[0], pair[1]);
				}
				catch(UnsupportedEncodingException e) {}
			}
		}
		return parameters;
	}
	
	/**
	 * Joins key=value pairs with & in field order, using each value's toString, so a null prints
	 * as "null"; no URL encoding is applied.
	 */
	public String toQuery() {
		StringBuilder query = new StringBuilder();
		boolean first = true;

		for(Map.Entry<String, Object> field : this.entrySet()) {
			if(!first)
				query.append("&");

			query.append(field.getKey());
			query.append("=");
			query.append(field.getValue());

			first = false;
		}

		return query.toString();
	}
	
	/**
	 * Builds an AND-joined equality condition that skips null and "" values. Names are backquoted
	 * with inner backquotes doubled. A value goes in bare only if its column definition contains
	 * NUM or INT and it is a Number or numeric text; otherwise it is single-quoted with quotes
	 * doubled. For {id: 5, name: "O'Neil"} with an INT id column, the result is `id`=5 AND
	 * `name`='O''Neil'. Every non-empty key needs an entry in model.columnDefinition.
	 */
	public String toQueryDB(AppModel model) {
		StringBuilder query = new StringBuilder();
		boolean first = true;

		for(Map.Entry<String, Object> field : this.entrySet()) {
			if(field.getValue() == null || field.getValue().equals("")){
				continue;
			}
			
			if(!first)
				query.append(" AND ");

			query.append("`"+field.getKey().replace("`", "``")+"`");
			query.append("=");
			String value = field.getValue().toString();
			if((model.columnDefinition.get(field.getKey()).contains("NUM") || model.columnDefinition.get(field.getKey()).contains("INT"))
					&& (field.getValue() instanceof Number || value.matches("-?\\d+(\\.\\d+)?")))
				query.append(value);
			else
				query.append("'"+value.replace("'", "''")+"'");

			first = false;
		}
		return query.toString();
	}

    /**
     * Contract for types that convert themselves to a Record and build an instance from one.
     */
    public static interface Recordable<T> {

        public T fromRecord(Record record);
        public Record toRecord();
    }
	
}
