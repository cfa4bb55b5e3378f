package com.welteno.pager.fragment;

import com.talletra.svp.SVPServerParam;

class Item {

	String title, sub;
	SVPServerParam server;

	/**
	 * Serves as the display text, so a null title shows as an empty string.
	 */
	@Override
	public String toString() {
		return title == null ? "" : title;
	}
}
