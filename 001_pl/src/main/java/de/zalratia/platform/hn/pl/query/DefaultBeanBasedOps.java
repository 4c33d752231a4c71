/*
 * Supplies the default set of bean-side query operators: "==", "!=" and "=like=". Each one turns a
 * BeanContext plus an argument list into a Predicate that tests a message in memory. Every
 * comparison works on String.valueOf of both the field value, read through getFieldValue for the
 * context, and the argument, so 5 and "5" count as equal.
 */
package de.zalratia.platform.hn.pl.query;

import com.google.protobuf.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class DefaultBeanBasedOps<T extends Message> extends SupportedBeanBasedOps<T> {

  public DefaultBeanBasedOps(Iterable<TranslationOp<BeanContext, Predicate<T>>> ops) {
    super(ops);
  }

  public static <K extends Message> DefaultBeanBasedOps<K> defaults() {

    final TranslationOp<BeanContext, Predicate<K>> eqOp = new TranslationOp<BeanContext, Predicate<K>>("==") {

      @Override
      public Predicate<K> translate(BeanContext ctxt, List<Object> args) {
        // Only the first argument is used. An empty list makes optValue.get() throw
        // NoSuchElementException when translate runs, not when the predicate is tested.
        Optional<Object> optValue = args.stream().findFirst();
        String value = String.valueOf(optValue.get());

        // The argument is converted once per translate call. A null field value becomes the text
        // null, so == null matches it.
        Predicate<K> p = (K b) -> {
          String fieldValue = String.valueOf(getFieldValue(b, ctxt));
          return fieldValue.equals(value);
        };

        return p;
      }
    };

    final TranslationOp<BeanContext, Predicate<K>> neqOp = new TranslationOp<BeanContext, Predicate<K>>("!=") {
      @Override
      public Predicate<K> translate(BeanContext ctxt, List<Object> args) {

        Optional<Object> optValue = args.stream().findFirst();
        String value = String.valueOf(optValue.get());

        Predicate<K> p = (K b) -> {
          String fieldValue = String.valueOf(getFieldValue(b, ctxt));
          return !fieldValue.equals(value);
        };

        return p;
      }
    };

    final TranslationOp<BeanContext, Predicate<K>> likeOp = new TranslationOp<BeanContext, Predicate<K>>("=like=") {

      @Override
      public Predicate<K> translate(BeanContext ctxt, List<Object> args) {
        Optional<Object> optValue = args.stream().findFirst();
        String value = String.valueOf(optValue.get());

        Predicate<K> p = (K b) -> {
          // Only * is rewritten, to .*, and the rest of the argument keeps its regular-expression
          // meaning. Pattern.matches must match the whole value, so a*c matches abc and ac but not
          // abcd.
          String pattern = value.replace("*", ".*");
          Object fieldValue = getFieldValue(b, ctxt);
          boolean matches = Pattern.matches(pattern, String.valueOf(fieldValue));
          return matches;
        };

        return p;
      }
    };

    DefaultBeanBasedOps<K> ops = new DefaultBeanBasedOps<K>(Arrays.asList(eqOp, neqOp, likeOp));

    return ops;
  }
}
