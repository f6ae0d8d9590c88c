// Stands in for Evernote's service (www.evernote.com): the UserStore at /edam/user and the
// NoteStore at /edam/note/<shard>, spoken in Thrift's binary protocol over HTTP. Requests are
// read and replies written by evernote-api 1.25.1's own generated *_args and *_result structs.
// Each user id in a token (its "U=<hex>" part) has an account held in memory: the user, the
// notebooks, tags and notes, and the expunged notes, each numbered by the account's update count
// as the service does, so sync chunks page by USN.
package com.pelvonia.hyperion.stubs;

import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteList;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.notestore.SyncChunk;
import com.evernote.edam.notestore.SyncChunkFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.Tag;
import com.evernote.edam.type.User;
import com.evernote.edam.userstore.Constants;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TBase;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.protocol.TMessage;
import com.evernote.thrift.protocol.TMessageType;
import com.evernote.thrift.transport.TTransport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Evernote implements HttpHandler {
	private static final Pattern kUser = Pattern.compile("(^|:)U=([0-9a-f]+)(:|$)");
	private static final Pattern kTerm = Pattern.compile("(tag:)?(\"([^\"]*)\"|\\S+)");

	private static class Account {
		final User _user = new User();
		final List<Notebook> _notebooks = new ArrayList<Notebook>();
		final List<Tag> _tags = new ArrayList<Tag>();
		final List<Note> _notes = new ArrayList<Note>();
		final Map<String, Integer> _expunged = new LinkedHashMap<String, Integer>();
		int _updateCount;
	}

	private final Map<String, Account> _accounts = new HashMap<String, Account>();

	@Override
	public void handle(HttpExchange aExchange) throws IOException {
		final ByteArrayInputStream in = new ByteArrayInputStream(aExchange.getRequestBody().readAllBytes());
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		TBinaryProtocol protocol = new TBinaryProtocol(new TTransport() {
			public boolean isOpen() { return true; }
			public void open() {}
			public void close() {}
			public int read(byte[] aBuffer, int aOffset, int aLength) { return in.read(aBuffer, aOffset, aLength); }
			public void write(byte[] aBuffer, int aOffset, int aLength) { out.write(aBuffer, aOffset, aLength); }
		});
		String store = (aExchange.getRequestURI().getPath().endsWith("/edam/user") ? UserStore.class : NoteStore.class).getName();
		int status = 200;
		try {
			TMessage message = protocol.readMessageBegin();
			TBase<?> args = (TBase<?>)create(store + "$" + message.name + "_args");
			args.read(protocol);
			TBase<?> result = (TBase<?>)create(store + "$" + message.name + "_result");
			try {
				Object success;
				synchronized (this) {
					success = call(message.name, args);
				}
				set(result, "success", success);
			} catch (Exception e) {
				// an EDAM exception goes into the result field of its type
				Field field = null;
				for (Field f : result.getClass().getDeclaredFields()) {
					if (f.getType().isInstance(e)) {
						field = f;
					}
				}
				if (field == null) {
					throw e;
				}
				set(result, field.getName(), e);
			}
			protocol.writeMessageBegin(new TMessage(message.name, TMessageType.REPLY, message.seqid));
			result.write(protocol);
			protocol.writeMessageEnd();
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out.reset();
		}
		aExchange.getResponseHeaders().set("Content-Type", "application/x-thrift");
		aExchange.sendResponseHeaders(status, out.size() == 0 ? -1 : out.size());
		try (OutputStream body = aExchange.getResponseBody()) {
			out.writeTo(body);
		}
	}

	private Object call(String aMethod, TBase<?> aArgs) throws Exception {
		if (aMethod.equals("checkVersion")) {
			return (Short)get(aArgs, "edamVersionMajor") == Constants.EDAM_VERSION_MAJOR
				&& (Short)get(aArgs, "edamVersionMinor") <= Constants.EDAM_VERSION_MINOR;
		}
		Account account = account((String)get(aArgs, "authenticationToken"));
		if (aMethod.equals("getUser")) {
			return account._user;
		} else if (aMethod.equals("listNotebooks")) {
			return account._notebooks;
		} else if (aMethod.equals("listTags")) {
			return account._tags;
		} else if (aMethod.equals("createNotebook")) {
			// A notebook whose name is already in use is added again here. Evernote's service
			// rejects such a createNotebook with DATA_CONFLICT on Notebook.name.
			Notebook notebook = ((Notebook)get(aArgs, "notebook")).deepCopy();
			notebook.setGuid(UUID.randomUUID().toString());
			notebook.setDefaultNotebook(false);
			notebook.setUpdateSequenceNum(++account._updateCount);
			account._notebooks.add(notebook);
			return notebook;
		} else if (aMethod.equals("findNotes")) {
			NoteFilter filter = (NoteFilter)get(aArgs, "filter");
			int offset = (Integer)get(aArgs, "offset");
			// The filter's order and ascending fields are not read, so notes come back in the
			// order they were created. The service sorts them by those fields.
			List<Note> found = new ArrayList<Note>();
			for (Note note : account._notes) {
				if (matches(account, note, filter)) {
					found.add(metadata(note));
				}
			}
			NoteList list = new NoteList();
			list.setStartIndex(offset);
			list.setTotalNotes(found.size());
			list.setNotes(new ArrayList<Note>(found.subList(Math.min(offset, found.size()),
				Math.min(offset + (Integer)get(aArgs, "maxNotes"), found.size()))));
			list.setUpdateCount(account._updateCount);
			return list;
		} else if (aMethod.equals("getNote")) {
			Note note = note(account, (String)get(aArgs, "guid")).deepCopy();
			if (!(Boolean)get(aArgs, "withContent")) {
				note.unsetContent();
			}
			return (Boolean)get(aArgs, "withResourcesData") ? note : withoutBodies(note);
		} else if (aMethod.equals("createNote")) {
			Note note = ((Note)get(aArgs, "note")).deepCopy();
			required(note.isSetTitle() && note.isSetContent(), note.isSetTitle() ? "Note.content" : "Note.title");
			note.setGuid(UUID.randomUUID().toString());
			if (!note.isSetNotebookGuid()) {
				note.setNotebookGuid(account._notebooks.get(0).getGuid());
			}
			note.setCreated(note.isSetCreated() ? note.getCreated() : System.currentTimeMillis());
			note.setActive(true);
			account._notes.add(note);
			return metadata(saved(account, note));
		} else if (aMethod.equals("updateNote")) {
			Note change = (Note)get(aArgs, "note");
			Note note = note(account, change.getGuid());
			required(change.isSetTitle(), "Note.title");
			note.setTitle(change.getTitle());
			if (change.isSetContent()) {
				note.setContent(change.getContent());
			}
			if (change.isSetNotebookGuid()) {
				note.setNotebookGuid(change.getNotebookGuid());
			}
			if (change.isSetTagGuids() || change.isSetTagNames()) {
				note.setTagGuids(change.getTagGuids());
				note.setTagNames(change.getTagNames());
			}
			if (change.isSetAttributes()) {
				note.setAttributes(change.getAttributes());
			}
			return metadata(saved(account, note));
		} else if (aMethod.equals("expungeNote")) {
			account._notes.remove(note(account, (String)get(aArgs, "guid")));
			account._expunged.put((String)get(aArgs, "guid"), ++account._updateCount);
			return account._updateCount;
		} else if (aMethod.equals("getFilteredSyncChunk")) {
			return syncChunk(account, (Integer)get(aArgs, "afterUSN"), (Integer)get(aArgs, "maxEntries"),
				(SyncChunkFilter)get(aArgs, "filter"));
		}
		throw new IllegalArgumentException("unknown call " + aMethod);
	}

	/**
	 * A new user id gets an account with its default notebook.
	 */
	private Account account(String aToken) throws EDAMUserException {
		// Any token carrying a U=<hex> part is accepted, and a user id not seen before gets a new
		// account. Evernote's service instead checks each token and refuses unknown or expired
		// ones.
		Matcher m = kUser.matcher(aToken == null ? "" : aToken);
		if (!m.find()) {
			throw new EDAMUserException(EDAMErrorCode.INVALID_AUTH);
		}
		Account account = _accounts.get(m.group(2));
		if (account == null) {
			account = new Account();
			account._user.setId((int)Long.parseLong(m.group(2), 16));
			account._user.setUsername("user" + m.group(2));
			account._user.setCreated(System.currentTimeMillis());
			Notebook notebook = new Notebook();
			notebook.setGuid(UUID.randomUUID().toString());
			notebook.setName(account._user.getUsername() + "'s notebook");
			notebook.setDefaultNotebook(true);
			notebook.setUpdateSequenceNum(++account._updateCount);
			account._notebooks.add(notebook);
			_accounts.put(m.group(2), account);
		}
		return account;
	}

	private static void required(boolean aSet, String aParameter) throws EDAMUserException {
		if (!aSet) {
			EDAMUserException e = new EDAMUserException(EDAMErrorCode.DATA_REQUIRED);
			e.setParameter(aParameter);
			throw e;
		}
	}

	private static Note note(Account aAccount, String aGuid) throws EDAMNotFoundException {
		for (Note note : aAccount._notes) {
			if (note.getGuid().equals(aGuid)) {
				return note;
			}
		}
		EDAMNotFoundException e = new EDAMNotFoundException();
		e.setIdentifier("Note.guid");
		e.setKey(aGuid);
		throw e;
	}

	/**
	 * Checks the notebook, turns tag names into the guids of existing or new tags, and stamps
	 * the change with the next USN.
	 */
	private static Note saved(Account aAccount, Note aNote) throws EDAMNotFoundException {
		boolean known = false;
		for (Notebook notebook : aAccount._notebooks) {
			known |= notebook.getGuid().equals(aNote.getNotebookGuid());
		}
		if (!known) {
			EDAMNotFoundException e = new EDAMNotFoundException();
			e.setIdentifier("Note.notebookGuid");
			e.setKey(aNote.getNotebookGuid());
			throw e;
		}
		List<String> guids = aNote.isSetTagGuids() ? new ArrayList<String>(aNote.getTagGuids()) : new ArrayList<String>();
		for (String name : aNote.isSetTagNames() ? aNote.getTagNames() : new ArrayList<String>()) {
			Tag tag = tag(aAccount, name);
			if (tag == null) {
				tag = new Tag();
				tag.setGuid(UUID.randomUUID().toString());
				tag.setName(name.trim());
				tag.setUpdateSequenceNum(++aAccount._updateCount);
				aAccount._tags.add(tag);
			}
			if (!guids.contains(tag.getGuid())) {
				guids.add(tag.getGuid());
			}
		}
		aNote.unsetTagNames();
		aNote.setTagGuids(guids.isEmpty() ? null : guids);
		aNote.setUpdated(System.currentTimeMillis());
		aNote.setUpdateSequenceNum(++aAccount._updateCount);
		return aNote;
	}

	private static Tag tag(Account aAccount, String aName) {
		for (Tag tag : aAccount._tags) {
			if (tag.getName().equalsIgnoreCase(aName.trim())) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * Every term must hold: tag:name (quoted when it has spaces) names one of the note's tags,
	 * any other word appears in its title or content.
	 */
	private static boolean matches(Account aAccount, Note aNote, NoteFilter aFilter) {
		if (aFilter.isSetNotebookGuid() && !aFilter.getNotebookGuid().equals(aNote.getNotebookGuid())) {
			return false;
		}
		// Only tag: terms and plain words are understood here, each matched as a case-blind
		// substring. Evernote's search grammar also has operators such as notebook:, any: and a
		// leading - for negation, which this stub takes as part of the word.
		Matcher m = kTerm.matcher(aFilter.isSetWords() ? aFilter.getWords() : "");
		while (m.find()) {
			String word = m.group(3) != null ? m.group(3) : m.group(2);
			if (m.group(1) != null) {
				Tag tag = tag(aAccount, word);
				if (tag == null || !aNote.isSetTagGuids() || !aNote.getTagGuids().contains(tag.getGuid())) {
					return false;
				}
			} else if (!(aNote.getTitle() + " " + aNote.getContent()).toLowerCase().contains(word.toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Notes with a USN above aAfterUSN that pass the filter, and expunged ones when asked, in USN
	 * order and at most aMax of them. The chunk's high USN is that of its last entry, or the
	 * update count when nothing is left after it.
	 */
	private static SyncChunk syncChunk(Account aAccount, int aAfterUSN, int aMax, SyncChunkFilter aFilter) {
		TreeMap<Integer, Object> entries = new TreeMap<Integer, Object>();
		// Only notes and expunged notes go into the chunk; the filter's notebook, tag and other
		// include flags are not read. The service also returns those objects when they are asked
		// for.
		for (Note note : aFilter.isIncludeNotes() ? aAccount._notes : new ArrayList<Note>()) {
			String contentClass = note.isSetAttributes() ? note.getAttributes().getContentClass() : null;
			if (note.getUpdateSequenceNum() > aAfterUSN && (!aFilter.isSetRequireNoteContentClass()
					|| aFilter.getRequireNoteContentClass().equals(contentClass))) {
				Note entry = metadata(note);
				if (!aFilter.isIncludeNoteAttributes()) {
					entry.unsetAttributes();
				}
				entries.put(note.getUpdateSequenceNum(), entry);
			}
		}
		for (Map.Entry<String, Integer> expunged : aAccount._expunged.entrySet()) {
			if (aFilter.isIncludeExpunged() && expunged.getValue() > aAfterUSN) {
				entries.put(expunged.getValue(), expunged.getKey());
			}
		}
		SyncChunk chunk = new SyncChunk();
		chunk.setCurrentTime(System.currentTimeMillis());
		chunk.setUpdateCount(aAccount._updateCount);
		int high = aAccount._updateCount;
		for (Map.Entry<Integer, Object> entry : entries.entrySet()) {
			if (chunk.getNotesSize() + chunk.getExpungedNotesSize() == aMax) {
				high = entry.getKey() - 1;
				break;
			}
			if (entry.getValue() instanceof Note) {
				chunk.addToNotes((Note)entry.getValue());
			} else {
				chunk.addToExpungedNotes((String)entry.getValue());
			}
		}
		if (high > aAfterUSN) {
			chunk.setChunkHighUSN(high);
		}
		return chunk;
	}

	/**
	 * A note as lists and sync chunks give it: no content and no resource bodies.
	 */
	private static Note metadata(Note aNote) {
		Note note = withoutBodies(aNote.deepCopy());
		note.unsetContent();
		return note;
	}

	private static Note withoutBodies(Note aNote) {
		if (aNote.isSetResources()) {
			for (Resource resource : aNote.getResources()) {
				resource.getData().unsetBody();
			}
		}
		return aNote;
	}

	private static Object create(String aClassName) throws Exception {
		Constructor<?> constructor = Class.forName(aClassName).getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	private static Object get(Object aStruct, String aName) throws Exception {
		Field field = aStruct.getClass().getDeclaredField(aName);
		field.setAccessible(true);
		return field.get(aStruct);
	}

	/**
	 * A primitive field is also marked set, as its generated setter would.
	 */
	private static void set(Object aStruct, String aName, Object aValue) throws Exception {
		Field field = aStruct.getClass().getDeclaredField(aName);
		field.setAccessible(true);
		field.set(aStruct, aValue);
		if (field.getType().isPrimitive()) {
			Method isSet = aStruct.getClass().getMethod(
				"set" + Character.toUpperCase(aName.charAt(0)) + aName.substring(1) + "IsSet", boolean.class);
			isSet.setAccessible(true);
			isSet.invoke(aStruct, true);
		}
	}
}
