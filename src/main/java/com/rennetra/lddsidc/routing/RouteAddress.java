/*
 * Binds one route URI to the set of categories it serves, with a back reference to the
 * RoutingTable that created it.
 */
package com.rennetra.lddsidc.routing;

import com.rennetra.lddsidc.bitset.CategorySet;

/**
 * 路由地址
 */
public class RouteAddress {
	public String uri;
	public CategorySet categories;
	final RoutingTable owner;

	public RouteAddress(RoutingTable owner, String uri, CategorySet categories) {
		this.owner = owner;
		this.categories = categories;
		this.uri = uri;
	}

}
