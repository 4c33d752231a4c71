package de.zalratia.platform.hn.pl.persistence.impl.mongodb.query;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;

/**
 * Pairs a dotted JSON path with the descriptor of the last field in that path.
 */
public class SelectorDescription {

	/**
	 * Field name for use in Mongo DB/Json/Javascript contexts. Derived from the
	 * protbufDescriptor field name.
	 */
	private String mongoFieldName;

	
	private FieldDescriptor protbufDescriptor;
	
	
	
	public SelectorDescription(String mongoFieldName, FieldDescriptor protbufDescriptor) {
		this.mongoFieldName = mongoFieldName;
		this.protbufDescriptor = protbufDescriptor;
	}
	
	public String getJsonFieldName() {
		return mongoFieldName;
	}
	
	public FieldDescriptor getProtbufDescriptor() {
		return protbufDescriptor;
	}
	
	
	/**
	 * Resolve the given doted field name against the given protocol buffer
	 * message type.
	 * <p>
	 * Each part of the doted name is looked up in the message type of the
	 * previous part. The result holds the doted JSON field name and the
	 * descriptor of the last field.
	 * 
	 * @param dotedProtoFieldName
	 *            name of the field as specified in the proto file, nested
	 *            fields separated by dots.
	 * 
	 * @return description of the field with the given doted field name. <code>null</code>, if a part cannot be resolved
	 */
	public static SelectorDescription getDescriptorForFieldName(String dotedProtoFieldName, Descriptor ofType) {
		// Built up part by part. For example, "patient.birth_date" becomes "patient.birthDate"
		// when patient is a message field.
		String mongoFieldName = "";
		
		// The dot is escaped because split takes a regex, where "." matches any character.
		String[] parts = dotedProtoFieldName.split("\\.");

		FieldDescriptor fieldDescriptor = null;
		for(String part : parts){
			if(null==ofType){
				// the previous part is not a message field, so it has no nested fields
				return null;
			}
			
			fieldDescriptor = ofType.findFieldByName(part); 
			
			if(fieldDescriptor == null){
				return null;
			}else{

		        String jsonFieldName = fieldDescriptor.getJsonName();
				
		        // The dot goes only between parts, never in front of the first.
		        if(!mongoFieldName.isEmpty()){
		        	mongoFieldName+=".";
		        }
				mongoFieldName += jsonFieldName;

				// Reset so that any part following a scalar field fails at the null check.
				ofType = null;
				if (fieldDescriptor.getType() == FieldDescriptor.Type.MESSAGE) {
					ofType = fieldDescriptor.getMessageType();
				}
			}
		}
		
		
		SelectorDescription d = new SelectorDescription(mongoFieldName, fieldDescriptor);
		return d;
	}
	
	
}
