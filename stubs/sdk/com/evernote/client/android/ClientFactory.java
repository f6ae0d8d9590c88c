// Stand-in for the Evernote Android SDK's ClientFactory, which no registry serves. It builds
// evernote-api Thrift clients over HTTP: the UserStore at <base>/edam/user and the NoteStore at
// <base>/edam/note/<shard>, the shard taken from the token's "S=" part (the token itself if none).
package com.evernote.client.android;

import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;
import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {

	private final String _baseUrl;
	private final String _authToken;

	ClientFactory(String aBaseUrl, String aAuthToken) {
		_baseUrl = aBaseUrl.endsWith("/") ? aBaseUrl.substring(0, aBaseUrl.length() - 1) : aBaseUrl;
		_authToken = aAuthToken;
	}

	public AsyncUserStoreClient createUserStoreClient() throws TTransportException {
		THttpClient transport = new THttpClient(_baseUrl + "/edam/user");
		return new AsyncUserStoreClient(new UserStore.Client(new TBinaryProtocol(transport)));
	}

	public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
		String shard = _authToken;
		if (shard != null && shard.startsWith("S=") && shard.indexOf(':') > 2) {
			shard = shard.substring(2, shard.indexOf(':'));
		}
		THttpClient transport = new THttpClient(_baseUrl + "/edam/note/" + shard);
		return new AsyncNoteStoreClient(new NoteStore.Client(new TBinaryProtocol(transport)));
	}
}
