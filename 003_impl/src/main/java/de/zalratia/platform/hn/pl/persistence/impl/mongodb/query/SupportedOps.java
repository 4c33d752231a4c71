/*
 * Holds the set of RSQL comparison operators that the MongoDB query translation understands, each
 * mapped to a ProtoToMongoTranslationOp. That operation builds a Filters expression from the
 * field's JSON name and the already converted arguments. defaults() supplies nine operators for
 * equality, ordering, set membership and existence, and extendWith builds a new set holding those
 * plus more. MongoQueryVisitor calls forComparisonOperator once per comparison node.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.query;

import com.mongodb.client.model.Filters;

import cz.jirutka.rsql.parser.ast.ComparisonOperator;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.query.ProtoToMongoTranslationOp.Context;
import de.zalratia.platform.hn.pl.query.SupportedComparisonOps;
import de.zalratia.platform.hn.pl.query.TranslationOp;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.bson.conversions.Bson;

public class SupportedOps extends SupportedComparisonOps<Context, Bson> {
	
	
	public SupportedOps(Iterable<TranslationOp<Context, Bson>> ops) {
		super(ops);
	}
	
	
	@Override
	public ProtoToMongoTranslationOp forComparisonOperator(ComparisonOperator cop) {
		// The cast means every registered operation must be a ProtoToMongoTranslationOp, even
		// though the constructor accepts any TranslationOp with the same type parameters. A null
		// result passes through the cast, and the visitor then reports the operator as
		// unsupported.
		return (ProtoToMongoTranslationOp) super.forComparisonOperator(cop);
	}
	
	
	public SupportedOps extendWith( Iterable<TranslationOp<Context, Bson>> ops ) {
		// The registered operations are copied into a fresh list and the new ones are appended
		// after them, so the receiver's own list is left untouched.
		List<TranslationOp<Context, Bson>> newOps = new LinkedList<>(getRegisteredTranslationOperations());
		ops.forEach(o -> newOps.add(o));
		return new SupportedOps(newOps);
	}
	

	public static SupportedOps defaults() {

		SupportedOps ops = new SupportedOps(
				Arrays.asList(
					new ProtoToMongoTranslationOp("==") {
		
						@Override
						public Bson translate(Context context, List<Object> args) {
							String jsonFieldName = context.getJsonFieldName();
		
							Optional<Object> optValue = args.stream().findFirst();
							// Single-value operators use only the first argument and ignore any
							// others. An empty list makes Optional.get throw
							// NoSuchElementException.
							Object value = optValue.get();
		
							return Filters.eq(jsonFieldName, value);
						}
		
					},
					new ProtoToMongoTranslationOp("!=") {
		
						@Override
						public Bson translate(Context context, List<Object> args) {
							String jsonFieldName = context.getJsonFieldName();
		
							Optional<Object> optValue = args.stream().findFirst();
							Object value = optValue.get();
		
							return Filters.ne(jsonFieldName, value);
						}
		
					},
					new ProtoToMongoTranslationOp("=gt=", ">") {
		
						@Override
						public Bson translate(Context context, List<Object> args) {
							String jsonFieldName = context.getJsonFieldName();
		
							Optional<Object> optValue = args.stream().findFirst();
							Object value = optValue.get();
		
							return Filters.gt(jsonFieldName, value);
						}
		
					},
					new ProtoToMongoTranslationOp("=ge=", ">=") {
		
						@Override
						public Bson translate(Context context, List<Object> args) {
							String jsonFieldName = context.getJsonFieldName();
		
							Optional<Object> optValue = args.stream().findFirst();
							Object value = optValue.get();
		
							return Filters.gte(jsonFieldName, value);
						}
		
					},
					new ProtoToMongoTranslationOp("=lt=", "<") {
		
						@Override
						public Bson translate(Context context, List<Object> args) {
							String jsonFieldName = context.getJsonFieldName();
		
							Optional<Object> optValue = args.stream().findFirst();
							Object value = optValue.get();
		
							return Filters.lt(jsonFieldName, value);
						}
		
					},
					new ProtoToMongoTranslationOp("=le=", "<=") {
		
						@Override
						public Bson translate(Context context, List<Object> args) {
							String jsonFieldName = context.getJsonFieldName();
		
							Optional<Object> optValue = args.stream().findFirst();
							Object value = optValue.get();
		
							return Filters.lte(jsonFieldName, value);
						}
		
					},
					new ProtoToMongoTranslationOp("=in=") {
		
						@Override
						public Bson translate(Context context, List<Object> args) {
							String jsonFieldName = context.getJsonFieldName();
		
							// All converted arguments go into $in, so a=in=(1,2,3) matches
							// documents whose field equals any one of them.
							return Filters.in(jsonFieldName, args);
						}
		
		
						/**
						 * This operator expects MULTIPLE args.
						 */
						public boolean hasMultiValueArgs() {
							return true;
						}
		
					},
					new ProtoToMongoTranslationOp("=not=") {
		
						@Override
						public Bson translate(Context context, List<Object> args) {
							String jsonFieldName = context.getJsonFieldName();
		
							// =not= becomes $nin over every argument, so the field must match none
							// of them.
							return Filters.nin(jsonFieldName, args);
						}
		
		
						/**
						 * This operator expects MULTIPLE args.
						 */
						public boolean hasMultiValueArgs() {
							return true;
						}
		
					},
					new ProtoToMongoTranslationOp("=exists=") {
		
						@Override
						public Bson translate(Context context, List<Object> args) {
							String jsonFieldName = context.getJsonFieldName();
							
							String arg = (String) args.get(0);
							// Only a case-insensitive "true" requires the field to exist: "TRUE"
							// gives exists true, while "false" or any other text gives exists
							// false.
							boolean mustExist = "true".equalsIgnoreCase(arg);
		
							return Filters.exists(jsonFieldName, mustExist);
						}
		
		
						/**
						 * This operator's argument is passed on unconverted.
						 */
						@Override
						public boolean isUnaryOperation() {
							// Returning true makes MongoQueryVisitor skip the type conversion, so
							// args.get(0) above is still a String and the cast holds.
							return true;
						}
		
					}
				)
		);
		
		return ops;
	}


}
