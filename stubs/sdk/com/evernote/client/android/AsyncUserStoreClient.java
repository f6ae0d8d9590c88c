// Stand-in for the Evernote Android SDK's AsyncUserStoreClient, which no registry serves: it only
// hands out the Thrift UserStore client.
package com.evernote.client.android;

import com.evernote.edam.userstore.UserStore;

public class AsyncUserStoreClient {

	private final UserStore.Client _client;

	AsyncUserStoreClient(UserStore.Client aClient) {
		_client = aClient;
	}

	public UserStore.Client getClient() {
		return _client;
	}
}
