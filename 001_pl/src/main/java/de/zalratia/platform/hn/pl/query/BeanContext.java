/*
 * A plain holder that pairs a protobuf message descriptor with a field path string and a field
 * descriptor. Values are stored exactly as passed, with no null or consistency checks, and are
 * only exposed through getters.
 */
package de.zalratia.platform.hn.pl.query;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;

public class BeanContext {

  private Descriptors.Descriptor beanDescriptor;
  private String fieldPath;
  private Descriptors.FieldDescriptor fieldDescriptor;

  public BeanContext(Descriptor beanDescriptor, String path, FieldDescriptor fieldDescriptor) {
    super();
    this.beanDescriptor = beanDescriptor;
    this.fieldPath = path;
    this.fieldDescriptor = fieldDescriptor;
  }

  public Descriptor getBeanDescriptor() {
    return beanDescriptor;
  }

  public String getFieldPath() {
    return fieldPath;
  }

  public FieldDescriptor getFieldDescriptor() {
    return fieldDescriptor;
  }

}
