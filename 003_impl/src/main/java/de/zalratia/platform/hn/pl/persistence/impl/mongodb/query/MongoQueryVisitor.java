/*
 * Turns a parsed RSQL query tree into a MongoDB filter, checking each selector against a protobuf
 * message type. AND and OR nodes recurse into their children with the same root descriptor and
 * join the results with Filters.and or Filters.or, so the tree's nesting carries over into the
 * filter. A comparison resolves its dotted selector to a JSON path and field descriptor, picks the
 * translation from the supplied SupportedOps, converts the string arguments to typed values and
 * lets that operation build the Bson. An unknown field or operator ends in an
 * InvalidQueryException.
 */
package de.zalratia.platform.hn.pl.persistence.impl.mongodb.query;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.mongodb.client.model.Filters;

import cz.jirutka.rsql.parser.ast.AndNode;
import cz.jirutka.rsql.parser.ast.ComparisonNode;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.OrNode;
import cz.jirutka.rsql.parser.ast.RSQLVisitor;

import de.zalratia.platform.hn.pl.persistence.impl.mongodb.util.MongoDbUtils;
import de.zalratia.platform.hn.pl.query.InvalidQueryException;

import java.util.LinkedList;
import java.util.List;

import org.bson.conversions.Bson;

public class MongoQueryVisitor implements RSQLVisitor<Bson, Descriptor> {

	/**
	 * Operators that this visitor supports.
	 */
	private final SupportedOps supportedComparisonOps;


	public MongoQueryVisitor(SupportedOps supportedComparisonOps) {
		this.supportedComparisonOps = supportedComparisonOps;
	}


	protected SupportedOps getSupportedComparisonOps() {
		return supportedComparisonOps;
	}


	@Override
	public Bson visit(AndNode node, Descriptor typeDescriptor) {
		List<Bson> subQueries = new LinkedList<>();

		// make a query for each sub node contained
		for (final Node n : node) {
			// Children get the root descriptor rather than a nested one, because every selector is
			// resolved from the top-level message type.
			Bson subQuery = n.accept(this, typeDescriptor);
			subQueries.add(subQuery);
		}

		// combine these queries using AND
		Bson andQuery = Filters.and(subQueries);
		return andQuery;
	}


	@Override
	public Bson visit(OrNode node, Descriptor typeDescriptor) {
		List<Bson> subQueries = new LinkedList<>();

		// make a query for each sub node contained
		for (final Node n : node) {
			Bson subQuery = n.accept(this, typeDescriptor);
			subQueries.add(subQuery);
		}

		// combine these queries using OR
		Bson orQuery = Filters.or(subQueries);
		return orQuery;
	}


	@Override
	public Bson visit(ComparisonNode node, Descriptor typeDescriptor) {
		ComparisonOperator comparisonOperator = node.getOperator();
		List<String> args = node.getArguments();
		
		String fieldName = node.getSelector();
		// For "address.city" this yields the JSON path built from each part's JSON name, plus the
		// descriptor of the city field; the result is null when any part cannot be found.
		SelectorDescription selectorDescription = SelectorDescription.getDescriptorForFieldName(fieldName, typeDescriptor);
		if(selectorDescription == null) {
			throw new InvalidQueryException("Field '"+ fieldName + "' is not valid for type " + typeDescriptor.getName()); 
		}
		
		FieldDescriptor fd = selectorDescription.getProtbufDescriptor();

		ProtoToMongoTranslationOp opTranslation = getSupportedComparisonOps().forComparisonOperator(comparisonOperator);
		if (opTranslation == null) {
			throw new InvalidQueryException("Operator " + node.getOperator() + " could not be turned into a MongoDB query");
		}


		List<Object> convertedArgs = new LinkedList<>();
		for (String stringArg : args) {

			Object mongoValue = stringArg;
			// Unary operations such as =exists= keep the raw string, since their argument states a
			// condition rather than a value of the field's type.
			if (!opTranslation.isUnaryOperation()) {
				mongoValue = MongoDbUtils.convertStringToMongoValue(fd, stringArg);
			}
			convertedArgs.add(mongoValue);
		}

		Bson mongoQuery = opTranslation.translate(selectorDescription, convertedArgs);

		return mongoQuery;
	}

}
