package de.zalratia.platform.hn.pl.persistence.impl.mongodb.refs;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.MongoStorelet;
import de.zalratia.platform.hn.pl.persistence.impl.util.Assert;

/**
 * Describes a reference to objects persisted by another storelet, plus read, update and create
 * rights. Identity rests on the storelet alone, so instances with different rights count as equal
 * map keys.
 */
public class ReferenceInfo {

	private MongoStorelet<?,?> referredStorelet;
	private boolean canRead, canUpdate, canCreate;

	/**
	 * Copies only the storelet; the rights of the new instance start as false and the null
	 * assertion is not applied.
	 */
	public ReferenceInfo(ReferenceInfo other) {
		referredStorelet = other.getReferredStorelet();
	}

	public ReferenceInfo(MongoStorelet<? extends Message, ? extends Message> referredStorelet) {
		Assert.assertNotNull("storelet must not be null", referredStorelet);

		this.referredStorelet = referredStorelet;
	}

	/**
	 * @return the storelet responsible for persisting the referred objects
	 */
	public MongoStorelet<? extends Message, ? extends Message> getReferredStorelet() {
		return referredStorelet;
	}

	/**
	 * @return the Protobuf message descriptor of the type of the referred object
	 */
	public Descriptor getReferenceMessageType() {
		return getReferredStorelet().getMessageDescriptor();
	}

	/**
	 * @return the Protobuf field descriptor of the referred objects' id
	 */
	public FieldDescriptor getIdAttrDescriptor() {
		return getReferredStorelet().getIdAttrDescriptor();
	}

	/**
	 * @return The id of the referred objects
	 */
	public String getId() {
		return getReferredStorelet().getId();
	}

	/**
	 * @param canDo right to read the object in the reference?
	 * @return this reference info
	 */
	public ReferenceInfo canRead(boolean canDo) {
		canRead = canDo;
		return this;
	}

	/**
	 * @return if this reference can be read
	 */
	public boolean isCanRead() {
		return canRead;
	}

	/**
	 * Defines if a reference can be created.
	 *
	 * @return this reference info
	 */
	public ReferenceInfo canCreate(boolean canDo) {
		canCreate = canDo;
		return this;
	}

	/**
	 * @see #canCreate(boolean)
	 */
	public boolean isCanCreate() {
		return canCreate;
	}

	/**
	 * Defines if a reference can be updated.
	 *
	 * @return this reference info
	 */
	public ReferenceInfo canUpdate(boolean canDo) {
		canUpdate = canDo;
		return this;
	}

	/**
	 * @see #canUpdate(boolean)
	 */
	public boolean isCanUpdate() {
		return canUpdate;
	}

	/**
	 * Must stay consistent with equals, which also compares the storelet only.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((referredStorelet == null) ? 0 : referredStorelet.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReferenceInfo other = (ReferenceInfo) obj;
		if (referredStorelet == null) {
			if (other.referredStorelet != null)
				return false;
		} else if (!referredStorelet.equals(other.referredStorelet))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints the storelet's id rather than the storelet itself.
		return "ReferenceInfo ["
				+ (referredStorelet != null ? "referredStorelet="
						+ referredStorelet.getId() + ", " : "") + "canRead="
				+ canRead + ", canUpdate=" + canUpdate + ", canCreate="
				+ canCreate + "]";
	}

}
