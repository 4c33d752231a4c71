package de.zalratia.platform.hn.pl.persistence.util;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;

import java.util.LinkedList;

/**
 * A path within an object graph defined by a composite bean (Protobuf message)
 */
public class Path extends LinkedList<FieldDescriptor> {

  /**
   * Get the field at the end of path
   * 
   * @return the last field in the path
   */
  public FieldDescriptor getDestinationField() {
    // An empty path has no destination, so null is returned instead of an index error.
    if (this.size() == 0) {
      return null;
    }
    return this.get(this.size() - 1);
  }

  public Descriptor getDestinationProtobufType() {
    FieldDescriptor d = this.getDestinationField();
    if (d == null) {
      return null;
    }
    // This is the message type that declares the last field, not the type of the field's own
    // value.
    return d.getContainingType();
  }
}
