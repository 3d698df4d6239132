/*
 * Holds an ordered list of Records, built from arguments, a list of maps or a JSON array, with
 * chainable merge and set, an in-place sort by one field and lookup by identity.
 */
package com.dalmeria.studio.data;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class RecordSet extends ArrayList<Record> {
	private static final long serialVersionUID = 1L;

	public RecordSet() {}

	public RecordSet(Record... records) {
		for (Record record : records)
			add(record);
	}

	/**
	 * Each element is copied into a new Record, so no map is shared with the given list; a null
	 * list gives an empty set.
	 */
	public RecordSet(ArrayList<Record> data) {
		if (data != null) {
			for( HashMap<String, Object> item : data){
				Record record = new Record(item);
				this.add(record);
			}
		}
	}

	/**
	 * An element that is not a JSON object is printed and kept as an empty Record, so positions
	 * still match the array.
	 */
	public RecordSet(JSONArray data) {
		for (int n = 0; n < data.length(); n++) {

			Record record = new Record();
			try {
				record = new Record(data.getJSONObject(n));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			add(record);
		}
	}

	public RecordSet merge(RecordSet records){
		for (Record record : records)
			add(record);
		return this;
	}
	
	public RecordSet set(RecordSet records){
		this.clear();
		return this.merge(records);
	}
	
	public void debug(){
		for(Record record : this){
			record.debug();
		}
	}
	
	public String toString(){
		return this.toString(0);
	}
	
	public String toString(int layer){
		String tabs = "";
		if(layer > 0) tabs = new String(new char[layer]).replace("\0", "\t");
	
		StringBuilder output = new StringBuilder(tabs+"RecordSet ["+this.size()+"]\n");

		for(Record r : this){
			output.append(tabs+"\t"+r.toString(layer+1));
		}
		
		output.append("\n");
		
		return output.toString();
	}
	
	/**
	 * Bubble sort comparing values as text unless both are Integers; a pair with a null stays in
	 * place. Without reverse, a pair is swapped when the later value is not bigger, so ["b","a"]
	 * becomes ["a","b"], while "10" sorts before "9".
	 */
	public RecordSet sort(String field, boolean reverse){
		int n = this.size();
		
		for (int i=0; i < n; i++) {
		    for (int j=1; j < (n-i); j++) {
		    	try{
			        Object a = this.get(j).getObject(field);
			        Object b = this.get(j-1).getObject(field);
			        if(b != null && a != null){
				        boolean isABigger = a.toString().compareTo(b.toString()) > 0;
				        if(b instanceof Integer && a instanceof Integer) isABigger = (Integer) a > (Integer) b;
				        if(reverse == isABigger){
					        Record temp = this.get(j-1);
					        this.remove(j-1);
					        this.add(j, temp);
				        }
			        }
		    	}
		    	catch(Exception e){
		    		e.printStackTrace();
		    	}
		    }
		}
		
		return this;
	}
	
	/**
	 * Matches by identity, because equals would match any Record with equal fields. It returns
	 * null when the record is absent, so isLast needs the record to be in the set.
	 */
	public Integer getIndexOf(Record record){
		for(int i = 0; i < this.size(); i++){
			if(this.get(i) == record) return i;
		}
		return null;
	}
	
	public boolean isLast(Record record){	
		return getIndexOf(record) == this.size()-1;
	}
}
