/*
 * Delivers a result Bundle together with the id of its query.
 */
package com.solvodor.duview.ui.common;

import android.os.Bundle;

public interface ResultCallback2 {

	void onResult(String queryid, Bundle result);
}
