/*
 * Stores a city's name, numeric id and map query address, which appends the constructor's suffix
 * to a fixed base.
 */
package com.cyvanex.movil.controls;

public class City {

	String url = "http://maps.google.com/maps/m?dc=gorganic&hl=es&ftr=0&t=m&q=";
	
	String name;
	int id;
	
	public City(String name, int id, String url){
		
		this.name = name;
		this.id = id;
		
		this.url += url;
	}
	
	public String getName(){
		return name;
	}
		
	public int getId(){
		return id;
	}
	
	public String getUrl(){
		return url;
	}
}
