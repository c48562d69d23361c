/*
 * Stand-in for com.google.android.gms.plus.model.people.Person (Google Play services, not served
 * on Maven Central): a Google+ profile, of which the app reads the image URL.
 */
package com.google.android.gms.plus.model.people;

public interface Person {

	Image getImage();

	interface Image {
		String getUrl();
	}
}
