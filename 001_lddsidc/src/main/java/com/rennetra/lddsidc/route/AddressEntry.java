/*
 * Routing target: a URI, the bitmask of categories it serves, its owning book.
 */
package com.rennetra.lddsidc.route;

public class AddressEntry {
	public String uri;
	public long categoryMask;
	final AddressBook owner;
	public AddressEntry(AddressBook owner, String uri, long category) {
		this.owner = owner;
		this.categoryMask = category;
		this.uri = uri;
	}
}
