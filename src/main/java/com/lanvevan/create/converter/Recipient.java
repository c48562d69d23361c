/*
 * Serializable email and name pair, used as a completion recipient in ConversionRequest.
 */
package com.lanvevan.create.converter;

import java.io.Serializable;

public class Recipient implements Serializable {

	public String email;
	public String name;
	
	public Recipient(String e, String n) {
		this.email = e;
		this.name = n;
	}
}
