/*
 * Describes the FDL Boolean type to the rest of the parser through one shared singleton, INSTANCE.
 * It maps booleans to each target: warehouse columns, generated source type names, Kotlin JSON
 * getters, Avro and ORC schemas, and literal text per language. It also turns input into Boolean
 * objects, whether from parsed FDL literals or from Jackson JSON nodes. The filter predicates and
 * Avro consumers it builds read values that arrive as Boolean objects.
 */
package io.seltatro.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.seltatro.antlr.FeatureDLParser;

import java.util.Set;
import java.util.UUID;
import java.util.function.DoubleConsumer;
import java.util.function.Predicate;

import org.apache.avro.Schema;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.orc.TypeDescription;

class BoolType extends ParserType {

    /**
     * Callers share this one instance, and getOpChecker uses it to parse its operand.
     */
    public static final ParserType INSTANCE = new BoolType();

    /**
     * The private constructor keeps INSTANCE the only instance.
     */
    private BoolType() {
    }

    @Override
    public String getWarehouseType(WarehouseDialect dialect) {
        return "boolean";
    }

    @Override
    public String getName() {
        return "Boolean";
    }

    @Override
    public String getTypeReference(Language l, boolean boxed) {
        switch (l) {
            case JAVA:
                // An unboxed Java reference is the primitive; a boxed one falls through to the
                // KOTLIN case and gets "Boolean".
                if (!boxed) {
                    return "boolean";
                } // else represent as "Boolean"
            case KOTLIN:
                return "Boolean";
            case SWIFT:
                return "Bool";
            case RUBY:
            case YARD:
                return "Boolean";
            default:
                return "boolean";
        }
    }

    @Override
    public String getKotlinJsonGetter(boolean nullable, String name) {
        // With name "x" the nullable getter is `.jsonObject["x"]?.jsonPrimitive?.booleanOrNull`
        // and the non-nullable one `.jsonObject["x"]!!.jsonPrimitive.boolean`; an empty name reads
        // the current element.
        String nameIndex = name.isEmpty() ? "" : ".jsonObject[\"" + name + "\"]?";
        if (nullable) {
            return nameIndex + ".jsonPrimitive?.booleanOrNull";
        } else {
            return (name.isEmpty() ? "" : ".jsonObject[\"" + name + "\"]!!") +
                    ".jsonPrimitive.boolean";
        }
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    @Override
    public Object pojoFromLiteral(FeatureDLParser.ValueContext value) throws ParseError {
        FeatureDLParser.BooleanValueContext bv = value.booleanValue();
        if (bv == null) {
            // The error carries the literal's parse context, so it can point at the offending
            // value.
            throw new ParseError("Expecting a boolean.", value);
        }
        // parseBoolean gives true only for the text "true", ignoring case; any other text gives
        // false.
        return Boolean.parseBoolean(bv.getText());
    }

    @Override
    public Class<?> pojoClass() {
        return Boolean.TYPE;
    }

    @Override
    public boolean isAssignableFrom(Object o) {
        // A boxed Boolean matches through the Boolean.class comparison.
        return o.getClass() == Boolean.TYPE || o.getClass() == Boolean.class;
    }

    @Override
    public Object pojoFromJackson(JsonNode value) throws ParseErrorNoContext {
        // Only JSON true and false get through; the string "true" and numbers such as 1 are
        // rejected.
        if (!value.isBoolean())
            throw new ParseErrorNoContext("Cannot cast " + value.toString() + " to a boolean");
        return value.asBoolean();
    }

    @Override
    public Object defaultPojo() {
        return Boolean.FALSE;
    }

    @Override
    public String pojoParser(String ref) {
        // Emits Java source for a generated JSON reader. On a true or false token it assigns ref
        // and advances the parser past the token. On any other token it throws, naming the field
        // held in the generated code's _name variable.
        return "if (_parser.getCurrentToken() == JsonToken.VALUE_TRUE ) {\n" +
                ref + " = true; _parser.nextToken(); }\n" +
                "else if (_parser.getCurrentToken() == JsonToken.VALUE_FALSE ) {\n" +
                ref + " = false; _parser.nextToken(); }\n" +
                "else\n" +
                " throw new ApiException(\"Expecting a boolean for \" + _name);\n";
    }

    @Override
    protected JsonNode avroType(ObjectMapper m, Set<String> definedNames) {
        // An Avro primitive type is written as a bare JSON string, so this yields the text node
        // "boolean".
        return m.valueToTree("boolean");
    }

    @Override
    public String emitLiteralFromPojo(Object pojo, Language language) throws ParseErrorNoContext {
        // A null or non-Boolean value is rejected before any language is checked.
        if (pojo == null || !(pojo instanceof Boolean)) {
            throw new ParseErrorNoContext("Expecting a boolean");
        } else if (Boolean.TRUE.equals(pojo)) {
            // Every listed language uses the same keyword; any other language is treated as an
            // internal error.
            switch (language) {
                case JAVA:
                case KOTLIN:
                case SWIFT:
                case RUBY:
                case YARD:
                case TYPESCRIPT:
                case JAVASCRIPT:
                case GRAPHQL:
                    return "true";
                default:
                    throw new RuntimeException("Internal Error");
            }
        } else {
            switch (language) {
                case JAVA:
                case KOTLIN:
                case SWIFT:
                case RUBY:
                case YARD:
                case TYPESCRIPT:
                case JAVASCRIPT:
                case GRAPHQL:
                    return "false";
                default:
                    throw new RuntimeException("Internal Error");
            }
        }
    }

    @Override
    public String emitJsonGenerator(String valueExpr) {
        return "_gen.writeBoolean(" + valueExpr + ");";
    }

    @Override
    public Predicate<Object> getOpChecker(UUID id, String[] path, PathRules.FilterOp op,
            JsonNode operand) throws ParseErrorNoContext {
        // Converting the operand first means a non-boolean operand, such as the JSON string
        // "true", throws before any predicate is built. The returned predicates unbox their
        // argument, so they expect Boolean values.
        final boolean arg = (boolean) BoolType.INSTANCE.pojoFromJackson(operand);
        switch (op) {
            case EQ:
                return o -> (boolean) o == arg;
            case NE:
                return o -> (boolean) o != arg;
            default:
                throw new ParseErrorNoContext("Unhandled operation " + op.toString() +
                        " for data type " + getName());
        }
    }

    @Override
    public ObjectNode getPathSpec() {
        final ObjectNode root = Parser.m_mapper.createObjectNode();
        root.put("type", "field");
        root.put("aggType", "none");
        try {
            // getInterfaceType declares a checked ParseErrorNoContext, which this method cannot
            // throw, so it is rethrown unchecked.
            root.set("interfaceType", getInterfaceType(null));
        } catch (ParseErrorNoContext e) {
            throw new RuntimeException("Parser Internal Error E003", e);
        }
        return root;
    }

    @Override
    public AvroConsumer avroConsumer(String[] path, DoubleConsumer consumer,
            Schema schema) throws ParseErrorNoContext {
        // Turns each boolean into a number for a numeric consumer: true sends 1.0 and false sends
        // 0.0.
        return o -> {
            if ((boolean) o) {
                consumer.accept(1.0);
            } else {
                consumer.accept(0.0);
            }
        };
    }

    @Override
    public AvroOrcTranslator makeAvroOrcTranslator(Schema avroType) {
        // A union schema, for example a nullable boolean, is handed to the translator of
        // getNullableType().
        if (avroType.isUnion()) {
            return getNullableType().makeAvroOrcTranslator(avroType);
        } else {
            return new AvroOrcTranslator() {
                @Override
                public TypeDescription getType() {
                    return TypeDescription.createBoolean();
                }

                @Override
                public void accept(int row, ColumnVector cv, Object value) {
                    Boolean aVal = (Boolean) value;
                    LongColumnVector bv = (LongColumnVector) cv;
                    // ORC keeps booleans in a LongColumnVector, so true is stored as 1 and false
                    // as 0 in the row's slot.
                    bv.vector[row] = (aVal ? 1 : 0);
                }
            };
        }
    }
}
