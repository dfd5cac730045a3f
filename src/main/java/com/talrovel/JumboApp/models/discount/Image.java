/*
 * Holds two image strings; the JSON key image_x2 fills image2.
 */
package com.talrovel.JumboApp.models.discount;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Image {
	
	public String image;
	@JsonProperty("image_x2")
	public String image2; //big & retina image
	
}
