/*
 * Supplies an AsyncHttpRequesterAPI instance to code that needs one.
 */
package com.velledex.web.net;

public interface AsyncHttpRequesterProviderAPI {
	AsyncHttpRequesterAPI getAsyncHttpRequester();
}
