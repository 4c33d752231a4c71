package de.zalratia.platform.hn.pl.persistence.impl.mongodb.query;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.Timestamp;

import de.zalratia.platform.hn.pl.query.TranslationOp;

import java.util.List;

import org.bson.conversions.Bson;

/**
 * Base for operators that turn a selector and its converted arguments into a MongoDB filter. The
 * representations are the RSQL symbols it answers to, e.g. "=gt=" and ">".
 */
public abstract class ProtoToMongoTranslationOp extends TranslationOp<ProtoToMongoTranslationOp.Context, Bson> {

	public ProtoToMongoTranslationOp(String... representations) {
		super(representations);
	}

	/**
	 * A {@code Context} object holds relevant information from which a query
	 * operator's {@link ProtoToMongoTranslationOp#translate(Context, List)} method
	 * can be implemented.
	 */
	public static class Context {
		private SelectorDescription selectorDescription;

		public Context(SelectorDescription d) {
			this.selectorDescription = d;
		}


		/**
		 * Get the name of the attribute as used by MongoDB / in JSON.
		 */
		public String getJsonFieldName() {
			return selectorDescription.getJsonFieldName();
		}
		
		public FieldDescriptor getProtobufFieldDescriptor(){
			return selectorDescription.getProtbufDescriptor();
		}
		
		public Type getProtobufFieldType() {
			return getProtobufFieldDescriptor().getType();
		}

		public Descriptor getFieldMessageType() {
			return getProtobufFieldDescriptor().getMessageType();
		}

		public boolean isDateField() {
			// The type check must come first, because protobuf's getMessageType throws for fields
			// that are not messages.
			return getProtobufFieldType() == Type.MESSAGE && getFieldMessageType().equals(Timestamp.getDescriptor());
		}
	}
	

	public Bson translate(SelectorDescription d,  List<Object> args) {
		// Wraps the selector so operators see both the JSON path and the protobuf field type.
		return translate(new Context(d), args);
	}
	
}
