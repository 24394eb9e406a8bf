/*
 * Holds the key names for search state and a flag that is always true.
 */
package com.solvodor.duview.utils;

public interface SearchConstants {

	class SearchKeys {
		public static String ACTIVE_SEARCH_KEY = "ACTIVE_SEARCH";
		public static String SEARCH_TEXT_KEY = "SEARCH_TEXT";
	}

	class Flags {
		public static final Boolean ENABLED = true;
	}
}
