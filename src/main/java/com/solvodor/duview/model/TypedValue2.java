/*
 * Pairs a data object with the origin it came from and prints both in toString. Data defaults to
 * an empty string when only the origin is given.
 */
package com.solvodor.duview.model;

public class TypedValue2 {
	public static enum Origin {Http, Parser, System, Processing };
	private Origin type;
	private Object data = "";
	public TypedValue2(Origin oType){
		type = oType;
	}
	public TypedValue2(Origin oType, Object oData){
		type=oType;
		data=oData;
	}
	@Override 
	public String toString(){
		return "Type: " + type + " data: " + data;
	}
	public Object getData() {
		return data;
	}
	public void setData(Object data) {
		this.data = data;
	}
	public Origin getType() {
		return type;
	}
	public String getDataString(){
		// Null data reads as an empty string here.
		return data!=null?this.data.toString():"";
	}

}
