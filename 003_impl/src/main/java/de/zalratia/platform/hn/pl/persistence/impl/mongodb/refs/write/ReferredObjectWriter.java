package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.write;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.api.WriterOptions;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStorelet;
import de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs.ReferenceInfo;
import de.zalratia.platform.hn.pl.persistence.impl.util.MultiValueMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferredObjectWriter {

	private static Logger logger = LoggerFactory.getLogger(ReferredObjectWriter.class);
	private final Map<Descriptor, ReferenceInfo> storeReferencesByDescriptor;
	private final WriterOptions writerOptions;

	/**
	 * One ReferenceInfo is kept per message type. A later entry with the same type overwrites an
	 * earlier one.
	 */
	public ReferredObjectWriter(Collection<ReferenceInfo> references, WriterOptions writerOptions) {
		Map<Descriptor, ReferenceInfo> refInfoByDescriptor = new HashMap<>();
		for (ReferenceInfo refInfo : references) {
			refInfoByDescriptor.put(refInfo.getReferenceMessageType(), refInfo);
		}
		storeReferencesByDescriptor = refInfoByDescriptor;
		this.writerOptions = writerOptions;
	}

	public Map<ReferenceInfo, Map<Message, String>> writeReferredObjects(
			MultiValueMap<Descriptor, Message> referredObjectsByType) throws Exception {
		Map<ReferenceInfo, Map<Message, String>> generatedIds = new HashMap<>();
		for (Entry<Descriptor, Set<Message>> e : referredObjectsByType.entrySet()) {
			Descriptor type = e.getKey();
			Set<Message> msgs = e.getValue();
			// look up the reference infos
			ReferenceInfo refInfo = storeReferencesByDescriptor.get(type);
			FieldDescriptor idField = refInfo.getReferredStorelet().getIdAttrDescriptor();
			// This throws before anything of this type is written. Types handled earlier in this
			// loop are already written.
			if (!refInfo.isCanCreate()) {
				// creating is not allowed, so reject messages without an ID
				rejectIfMessagesWithoutIdExist(msgs, idField);
			}
			// get store from reference info
			MongoStorelet<? extends Message, ? extends Message> store = refInfo.getReferredStorelet();
			if (store != null && !msgs.isEmpty()) {
				// write them
				// with or without IDs
				Map<Message, String> idsByObject = writeReferredObjects(store, msgs, !refInfo.isCanUpdate());
				// add ids to registry
				if (idsByObject != null && !idsByObject.isEmpty()) {
					generatedIds.put(refInfo, idsByObject);
				}
			}
		}
		return generatedIds;
	}

	/**
	 * Writes many objects to a store and keeps the resulting object
	 * IDs for further reference in other writer step
	 * 
	 * @param store
	 *            the store to write to
	 * @param messages
	 *            the objects to write
	 * @param pickIdsFromMessage
	 *            if true, messages which has ID will not be created but used as
	 *            it is
	 * @return the IDs by object
	 * @throws Exception
	 *             if writing failed
	 */
	protected Map<Message, String> writeReferredObjects(MongoStorelet<?, ?> store, Set<Message> messages,
			boolean pickIdsFromMessage) throws Exception {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		MongoStorelet.Writer<?> writer = store.createWriter(writerOptions);
		try {
			FieldDescriptor idAttrDescriptor = store.getIdAttrDescriptor();
			Map<Message, String> idsByObject = new HashMap<>();
			for (Message m : messages) {
				boolean hasId = m.hasField(idAttrDescriptor);
				// write m to the store
				String id = null;
				if (hasId && pickIdsFromMessage) {
					// The ID is turned into text with String.valueOf, so a numeric ID 42 becomes
					// "42". It is converted back when the replacement document is built.
					id = String.valueOf(m.getField(idAttrDescriptor));
					logger.warn(
							"Update permission is missing for store '{}' but id already exists. Assuming reference of type {} has been updated with ID '{}'",
							store.getId(), m.getDescriptorForType().getFullName(), id);
				} else {
					// The store assigns the ID, so it is read from the returned message rather
					// than from m.
					Message newMsg = (Message) writer.addGenericDocument(m);
					id = String.valueOf(newMsg.getField(idAttrDescriptor));
				}
				// The key is the message as collected, and the replacing converter matches it
				// later by equality. Equal messages share one entry.
				idsByObject.put(m, id);

			}
			return idsByObject;
		} catch (Exception e1) {
			logger.error("Could not store objects in store {}", store);
			throw e1;
		}
	}

	protected Set<Message> removeMessagesWithIdSet(Set<Message> msgs, FieldDescriptor idField) {
		// create copy set
		Set<Message> filtered = msgs.stream().filter((msg) -> msg.hasField(idField)).collect(Collectors.toSet());
		return filtered;
	}

	protected Set<Message> removeMessagesWithoutId(Set<Message> msgs, FieldDescriptor idField) {
		// create copy set
		Set<Message> filtered = msgs.stream().filter((msg) -> !msg.hasField(idField)).collect(Collectors.toSet());
		return filtered;
	}

	/**
	 * Stops at the first message without an ID, before anything of this type is written.
	 */
	protected void rejectIfMessagesWithoutIdExist(Set<Message> msgs, FieldDescriptor idField) throws Exception {
		for (Message m : msgs) {
			if (!m.hasField(idField)) {
				throw new Exception("Cannot write reference of type " + m.getDescriptorForType().getFullName()
						+ " because it did not contain an ID and creating one is not allowed");
			}
		}
	}

}
