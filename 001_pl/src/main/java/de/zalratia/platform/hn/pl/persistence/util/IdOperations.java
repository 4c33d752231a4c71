package de.zalratia.platform.hn.pl.persistence.util;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.api.IdGenerator;

/**
 * Decides which attribute serves as a bean's id. With a field descriptor, that protobuf field is
 * the id and is filled in on insert. Without one, the store's own _id attribute is used.
 */
public class IdOperations {

  // the name of the _id attribute according mongodb specs  
  public static final String MONGO_ID_ATTR = "_id";

  private final boolean isUserDefinedId;
  private final IdGenerator idGenerator;
  private final String idAttributeName;
  private final Object idDefaultValue;
  private final FieldDescriptor idAttrDescriptor;

  public IdOperations(FieldDescriptor idAttrDescriptor) {
    // A null descriptor selects the _id attribute. A non-null one makes that field the id, named
    // by its JSON name.
    this.isUserDefinedId = idAttrDescriptor != null;
    this.idGenerator = new IdGenerator();

    if (!isUserDefinedId) {
      this.idAttributeName = MONGO_ID_ATTR;
      this.idDefaultValue = null;
      this.idAttrDescriptor = null;
    } else {
      this.idAttrDescriptor = idAttrDescriptor;
      this.idAttributeName = idAttrDescriptor.getJsonName();
      this.idDefaultValue = idAttrDescriptor.getDefaultValue();
    }
  }

  public IdGenerator getIdGenerator() {
    return idGenerator;
  }

  public String getIdAttributeName() {
    return idAttributeName;
  }

  public boolean isUserDefinedId() {
    return isUserDefinedId;
  }

  public FieldDescriptor getIdAttrDescriptor() {
    return idAttrDescriptor;
  }

  public Object getIdDefaultValue() {
    return idDefaultValue;
  }

  // Check if a id is present in the protobuf bean itself.
  public boolean isIdPresent(Message protobufMessage) {
    final Object id = protobufMessage.getField(getIdAttrDescriptor());
    // An id equal to the field's default value, e.g. 0 for a numeric id field, counts as absent.
    return id != null && !id.equals(getIdDefaultValue());
  }

  // resolves an _id for the given bean, if the bean has no id: null is returned
  public Object getId(Message protobufMessage) {   
    // Only a user-defined id is read. Without a descriptor this always returns null.
    if (isUserDefinedId() && protobufMessage.hasField(getIdAttrDescriptor())) {
      final Object id = protobufMessage.getField(getIdAttrDescriptor());
      return id;
    }

    return null;
  }

  // Add _id attribute to an incoming bean (insert)
  // Behavior is based on
  //  - presence of idAttrDescriptor and if present
  //  - presence of id value in the bean itself
  public Message addIdIfAbsent(Message protobufMessage) throws Exception {
    if (isUserDefinedId() && !isIdPresent(protobufMessage)) {
      final Object idDefault = getIdDefaultValue();
      // The generator is asked for a value of the default's Java class, so the new id matches the
      // field type.
      final Object newId = getIdGenerator().generate(idDefault.getClass());
      // Messages are immutable, so the id is set on a builder copy and a new message is returned.
      final Message.Builder builder = ProtobufUtils.modifyMessage(protobufMessage);
      builder.setField(getIdAttrDescriptor(), newId);
      Message msgWithId = builder.build();
      return msgWithId;
    }

    return protobufMessage;
  }
}
