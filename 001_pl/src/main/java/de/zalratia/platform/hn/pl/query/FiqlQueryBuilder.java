/*
 * Builds FIQL-style query strings from protobuf field descriptors. The static factories create
 * AtomicQuery leaves (field, operator, arguments) and CompoundQuery nodes that join their children
 * with ; for AND or , for OR. EqualSubDocumentQuery expands a comparison against a message into
 * one condition per sub-field. Rendering is a recursive walk in which every compound asks its
 * children for their strings with WITH_BRACES, so only nested compounds of two or more get
 * parentheses. An instance holds one root query, which must be set before toQueryString is called.
 */
package de.zalratia.platform.hn.pl.query;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor.Type;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FiqlQueryBuilder {

  // Literals
  public static String AND = ";";
  public static String OR = ",";

  /**
   * Tells a node whether it is nested inside another compound; only CompoundQuery acts on it, and
   * atomic leaves ignore it.
   */
  public static enum Embed {
    WITH_BRACES,
    AS_IS;
  }

  /**
   * Message arguments go to a sub-document comparison with no ignored fields. Any other value
   * becomes one infix condition with a type check, so a scalar on a message field throws
   * IllegalArgumentException.
   */
  public static Query eq(FieldDescriptor f, Object arg) {
    if (arg instanceof Message) {
      return eq(f, (Message) arg, new FieldDescriptor[0]);
    }
    return new AtomicQuery(Operator.EQ, f, Arrays.asList(arg), true);
  }

  public static Query eq(FieldDescriptor f, Message msg, FieldDescriptor... ignoreFields) {
    return new EqualSubDocumentQuery(f, msg, ignoreFields);
  }

  public static Query neq(FieldDescriptor f, Object arg) {
    return new AtomicQuery(Operator.NEQ, f, Arrays.asList(arg), true);
  }

  public static Query le(FieldDescriptor f, Object arg) {
    return new AtomicQuery(Operator.LE, f, Arrays.asList(arg), true);
  }

  public static Query lt(FieldDescriptor f, Object arg) {
    return new AtomicQuery(Operator.LT, f, Arrays.asList(arg), true);
  }

  public static Query gt(FieldDescriptor f, Object arg) {
    return new AtomicQuery(Operator.GT, f, Arrays.asList(arg), true);
  }

  public static Query ge(FieldDescriptor f, Object arg) {
    return new AtomicQuery(Operator.GE, f, Arrays.asList(arg), true);
  }

  /**
   * Prefix form: all arguments are rendered in parentheses, e.g. status=in=('A','B'), and each
   * must match the field's message-or-not kind.
   */
  public static Query in(FieldDescriptor f, List<?> args) {
    return new AtomicQuery(Operator.IN, f, args, false);
  }

  public static Query not(FieldDescriptor f, List<?> args) {
    return new AtomicQuery(Operator.NOT, f, args, false);
  }

  /**
   * The type check is off because the argument is the String true even on message fields. Quoting
   * still follows the field type, giving name=exists=(true), or ('true') for a string field.
   */
  public static Query mustExist(FieldDescriptor f) {
    return new AtomicQuery(Operator.EXISTS, f, Arrays.asList("true"), false, false);
  }

  public static Query mustNotExist(FieldDescriptor f) {
    return new AtomicQuery(Operator.EXISTS, f, Arrays.asList("false"), false, false);
  }

  /**
   * Custom operator token: op renders a parenthesised argument list, while infix renders only the
   * first argument after the token.
   */
  public static Query op(String operator, FieldDescriptor f, List<?> args) {
    return new AtomicQuery(operator, f, args, false);
  }

  public static Query infix(String operator, FieldDescriptor f, Object arg) {
    return new AtomicQuery(operator, f, Arrays.asList(arg), true);
  }

  /**
   * All queries passed must use fields of the same message type, otherwise
   * IllegalArgumentException is thrown.
   */
  public static Query and(Query... queries) {
    return new CompoundQuery(AND, queries);
  }

  public static Query and(List<Query> queries) {
    return new CompoundQuery(AND, queries.toArray(new Query[0]));
  }

  public static Query or(Query... queries) {
    return new CompoundQuery(OR, queries);
  }

  public static Query or(List<Query> queries) {
    return new CompoundQuery(OR, queries.toArray(new Query[0]));
  }

  // Some base queries
  public interface Query {
    public default String toQueryString() {
      return toQueryString(Embed.AS_IS);
    }

    public String toQueryString(FiqlQueryBuilder.Embed embed);

    public FieldDescriptor getField();

    public default Descriptor getType() {
      return getField().getContainingType();
    }

    public Query or(Query... queries);

    public Query and(Query... queries);
  }

  /**
   * Fluent chaining: x.or(a, b) wraps the arguments in one compound and joins it to this query,
   * rendering at top level as x==1,(a==2,b==3).
   */
  protected static abstract class AbstractQuery implements Query {
    @Override
    public Query or(Query... queries) {
      return or(this, queries);
    }

    protected Query or(Query context, Query[] queries) {
      // A null or empty argument list yields null instead of a query, so chained callers must
      // handle null.
      if (queries == null || queries.length == 0) {
        return null;
      }

      Query appended = new CompoundQuery(OR, queries);
      if (context != null) {
        appended = new CompoundQuery(OR, context, appended);
      }
      return appended;
    }

    @Override
    public Query and(Query... queries) {
      return and(this, queries);
    }

    protected Query and(Query context, Query[] queries) {
      // There is no empty check here: zero queries give a compound with no type, and joining that
      // to a typed context throws IllegalArgumentException.
      Query appended = new CompoundQuery(AND, queries);
      if (context != null) {
        appended = new CompoundQuery(AND, context, appended);
      }
      return appended;
    }
  }

  protected static class AtomicQuery extends AbstractQuery {
    private final String operator;
    private final String fieldNameContext;
    private final FieldDescriptor field;
    private final List<?> args;

    private final boolean isInfix;

    public AtomicQuery(String operator, FieldDescriptor field, List<?> args, boolean isInfix) {
      this(operator, "", field, args, isInfix, true);
    }

    public AtomicQuery(String operator, FieldDescriptor field, List<?> args, boolean isInfix,
        boolean argsMustMatchFieldType) {
      this(operator, "", field, args, isInfix, argsMustMatchFieldType);
    }

    public AtomicQuery(String operator, String fieldNameContext, FieldDescriptor field,
        List<?> args, boolean isInfix, boolean argsMustMatchFieldType) {
      this.operator = operator;
      // The context is the enclosing message field's name, and the dot is appended here so
      // rendering is plain concatenation, e.g. address and city give address.city.
      this.fieldNameContext = fieldNameContext.isEmpty() ? "" : fieldNameContext + ".";
      this.field = field;
      this.args = args;
      this.isInfix = isInfix;

      if (!argsMustMatchFieldType) {
        // if not required, skip argument check...
        return;
      }

      // arguments must match the field types
      // in this case either all arguments are of type Message or they are not
      boolean comparesMessages = (field.getType() == Type.MESSAGE);
      for (Object arg : args) {
        boolean isMessage = arg instanceof Message;

        if (!comparesMessages && isMessage) {
          throw new IllegalArgumentException(
              "Cannot have an argument of type " + Message.class.getName());
        }
        if (comparesMessages && !isMessage) {
          throw new IllegalArgumentException(
              "Must have an argument of type " + Message.class.getName());
        }
      }
    }

    @Override
    public FieldDescriptor getField() {
      return field;
    }

    /**
     * Quoting follows the field's declared type, not the argument's class. Numeric, bool and other
     * types stay unquoted, e.g. 42 stays 42. For BYTES, val must be a ByteString.
     */
    protected String valueStringRep(Object val) {
      String stringRep = String.valueOf(val);
      switch (field.getType()) {
      case STRING:
        // Backslashes and single quotes are escaped before quoting, e.g. O'Brien becomes
        // 'O\'Brien' and C:\ becomes 'C:\\'.
        stringRep = stringRep.replace("\\", "\\\\").replace("'", "\\'");
        stringRep = "'" + stringRep + "'";
        break;
      case BYTES:
        // raw bytes are put into the query Base64 encoded
        String bytesAsString = Base64.getEncoder().encodeToString(((ByteString) val).toByteArray());
        stringRep = "'" + bytesAsString + "'";
        break;
      default:
        break;
      }
      return stringRep;
    }

    @Override
    public String toQueryString(Embed ignore) {
      String query = fieldNameContext + field.getName() + operator;
      if (isInfix) {
        // Infix renders only the first argument, e.g. age=gt=30.
        query += valueStringRep(args.get(0));
      } else {
        query += "(" + args.stream()
            .map((arg) -> valueStringRep(arg))
            .collect(Collectors.joining(",")) + ")";
      }
      return query;
    }

    @Override
    public String toString() {
      return toQueryString();
    }
  }

  /**
   * Joins children with one separator. All children must share a containing message type, which is
   * recorded for getType so a compound can itself be nested and checked.
   */
  protected static class CompoundQuery extends AbstractQuery {
    private final String separator;
    private final List<Query> queries;
    private final boolean needsBraces;
    private final Descriptor usesFieldsOf;

    public CompoundQuery(String sep, Query... queries) {
      Objects.requireNonNull(queries, "queries mut not be null");
      this.queries = Arrays.asList(queries);
      this.separator = sep;
      this.needsBraces = queries.length > 1;
      Descriptor homeType = null;
      for (Query q : queries) {
        Descriptor d = q.getType();
        if (homeType == null) {
          homeType = d;
        } else if (homeType != d) {
          throw new IllegalArgumentException("Fields are not member of the same type");
        }
      }
      this.usesFieldsOf = homeType;
    }

    @Override
    public FieldDescriptor getField() {
      // There is no single field, so the interface's default getType, which goes through getField,
      // is overridden to return the shared type.
      return null;
    }

    @Override
    public Descriptor getType() {
      return usesFieldsOf;
    }

    public boolean needsBraces() {
      return needsBraces;
    }

    @Override
    public String toQueryString(Embed embed) {
      // Only a nested compound with two or more children gets parentheses; and(a, or(b, c))
      // renders as a==1;(b==2,c==3).
      boolean needBraces = needsBraces() && embed == Embed.WITH_BRACES;

      String pre = needBraces ? "(" : "";
      String post = needBraces ? ")" : "";

      return pre + queries.stream()
          .map((q) -> q.toQueryString(Embed.WITH_BRACES))
          .collect(Collectors.joining(separator))
          + post;
    }

    @Override
    public String toString() {
      return toQueryString();
    }
  }

  /**
   * getType comes from the outer field's containing type, so this query combines with queries on
   * sibling fields.
   */
  public static class EqualSubDocumentQuery extends AbstractQuery {
    private final FieldDescriptor field;
    private final Message arg;
    private final List<FieldDescriptor> ignoreFieldList;

    public EqualSubDocumentQuery(FieldDescriptor field, Message arg,
        FieldDescriptor... ignoreFields) {
      this.field = field;
      this.arg = arg;
      this.ignoreFieldList = Arrays.asList(ignoreFields);
    }

    @Override
    public FieldDescriptor getField() {
      return this.field;
    }

    /**
     * Rebuilt on every call. Each field of the sub-message becomes a condition prefixed with this
     * field's name: set fields must be equal (each element of a repeated field must be present),
     * unset or empty fields must not exist, and ignored fields are skipped.
     */
    protected Query createQuery() {
      // build a side document query
      List<Query> subQueries = new ArrayList<>();
      for (FieldDescriptor f : arg.getDescriptorForType().getFields()) {
        if (ignoreFieldList.contains(f)) {
          continue;
        }
        // Example: with city set to X and zip unset, field address gives
        // address.city=='X';address.zip=exists=false.
        if (f.isRepeated() ? arg.getRepeatedFieldCount(f) == 0 : !arg.hasField(f)) {
          // filter all "unset" fields
          subQueries.add(
              new AtomicQuery(Operator.EXISTS, field.getName(), f, Arrays.asList("false"), false,
                  false));
          continue;
        }
        // A repeated field yields one EQ per element, so tags a and b give
        // address.tags=='a';address.tags=='b'.
        for (Object value : f.isRepeated() ? (List<?>) arg.getField(f) : Arrays.asList(arg.getField(f))) {
          subQueries
              .add(new AtomicQuery(Operator.EQ, field.getName(), f, Arrays.asList(value),
                  true, true));
        }
      }

      // If every field is ignored, the compound is empty and renders as an empty string.
      Query subDocQuery = new CompoundQuery(AND, subQueries.toArray(new Query[0]));
      return subDocQuery;
    }

    @Override
    public String toQueryString(Embed embed) {
      return createQuery().toQueryString(embed);
    }
  }

  // -------------------------------------------------------------------------------------
  // QUERY CONTENT
  // -------------------------------------------------------------------------------------

  private Query query;

  /**
   * getContext and setContext are aliases for this root query.
   */
  public Query getQuery() {
    return this.query;
  }

  protected void setQuery(Query query) {
    this.query = query;
  }

  public Query getContext() {
    return this.getQuery();
  }

  public void setContext(Query q) {
    setQuery(q);
  }

  /**
   * Renders the root with AS_IS so the outermost compound has no parentheses; it fails if no query
   * was set.
   */
  public String toQueryString() {
    return query.toQueryString();
  }

  // -------------------------------------------------------------------------------------
  // OPERATOR INTERFACE
  // -------------------------------------------------------------------------------------
  public interface Operator {
    public final static String EQ = "==";
    public final static String NEQ = "!=";
    public final static String LT = "=lt=";
    public final static String LE = "=le=";
    public final static String GT = "=gt=";
    public final static String GE = "=ge=";
    public final static String NOT = "=not=";
    public final static String IN = "=in=";
    public final static String EXISTS = "=exists=";
  }
}
