/*
 * Pairs a name with an image string, and the constructor sets both.
 */
package com.talrovel.JumboApp.models.stores;

public class Service {
	public String name;
	public String image;

	public Service(String name, String image) {
		this.name = name;
		this.image = image;
	}
}
