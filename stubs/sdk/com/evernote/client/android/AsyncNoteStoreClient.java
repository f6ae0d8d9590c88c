// Stand-in for the Evernote Android SDK's AsyncNoteStoreClient, which no registry serves: it only
// hands out the Thrift NoteStore client.
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;

public class AsyncNoteStoreClient {

	private final NoteStore.Client _client;

	AsyncNoteStoreClient(NoteStore.Client aClient) {
		_client = aClient;
	}

	public NoteStore.Client getClient() {
		return _client;
	}
}
