/*
 * A dynamically typed script value made of a type tag, an int and an object payload. Operators
 * arrive as integer opcodes, whose symbols operatorSymbol lists for error messages. applyUnary and
 * applyBinary change this value in place, and comparisons turn the result into a boolean. Array
 * operations first convert a non-array into an empty array, dropping its old content. For arrays,
 * intValue is -1 or the value given to initArray, and resolve uses it as an index into a NameIndex
 * list to look up fields by name.
 */
package engine.detail;

import common.BlendState;
import common.ObjectList;

import engine.EngineException;

/**
 * 数据对象
 */
public final class Variant {

    // 0 null, 1 boolean, 2 number, 3 string, 4 object, 5 array, 6 reference
    private int type;
    /**
     * Holds 0/1 for booleans and the number for numbers. For arrays it holds the name-index id,
     * and it is reset to 0 when switching to a string, object or reference.
     */
    private int intValue;
    /**
     * String, object, ObjectList of Variants, or the referenced Variant, depending on type.
     */
    private Object payload;

    public Variant() {
    }

    public Variant(int value) {
        setNumber(value);
    }

    public Variant(ObjectList value) {
        setArray(value);
    }

    /**
     * Copies the fields, so array, string and object payloads are shared rather than duplicated.
     */
    public Variant(Variant value) {
        assign(value);
    }

    public Variant(String value) {
        setString(value);
    }

    public Variant(boolean value) {
        setBoolean(value);
    }

    /**
     * Opcodes 12 and 15 both print "-": applyBinary uses 12 for subtraction and applyUnary uses 15
     * for negation.
     */
    private static String operatorSymbol(int opcode) {
        switch (opcode) {
            case 11:
                return "+";
            case 12:
            case 15:
                return "-";
            case 13:
                return "*";
            case 14:
                return "/";
            case 16:
                return "%";
            case 9:
                return "&&";
            case 8:
                return "||";
            case 10:
                return "!";
            case 4:
                return "==";
            case 7:
                return "!=";
            case 2:
                return ">";
            case 6:
                return ">=";
            case 5:
                return "<=";
            case 3:
                return "<";
            case 18:
                return "&";
            case 17:
                return "|";
            case 19:
                return "<<";
            case 20:
                return ">>";
            default:
                return "unknow";
        }
    }

    /**
     * Uses each element's toString, so nested arrays recurse and null elements print jsnull, e.g.
     * [1,true,jsnull].
     */
    private String formatArray() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('[');
        ObjectList list = (ObjectList) payload;
        int n = list.size();
        for (int i = 0; i < n; i++) {
            buffer.append(list.get(i).toString());
            if (i < n - 1) {
                buffer.append(',');
            }
        }
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Resolves an element of this array by position or, for a string index, by field name through
     * the bound NameIndex. Returns null when this is not an array or the position is negative or
     * at or past the end.
     */
    public Variant resolve(Variant index, ObjectList nameIndexes) {
        Variant resolved = null;
        if (type == 5) {
            ObjectList list = (ObjectList) payload;
            int resolvedIndex;
            if (index.type == 3) {
                // The id comes from this array's intValue; -1, as set by setArray, means no struct
                // is bound yet.
                int nameIndexId = intValue;
                if (nameIndexId < 0) {
                    throw new EngineException(4, "No yet bind struct :" + index.getString());
                }
                NameIndex nameIndex = (NameIndex) nameIndexes.get(nameIndexId);
                resolvedIndex = nameIndex.indexOf((String) index.payload);
            } else {
                resolvedIndex = index.intValue;
            }
            if (resolvedIndex < 0 || resolvedIndex >= list.size()) {
                resolved = null;
            } else {
                resolved = (Variant) list.get(resolvedIndex);
            }
        }
        return resolved;
    }

    public void applyUnary(int opcode) {
        // "!" flips a boolean and turns null into true, opcode 15 negates a number, and every
        // other case throws.
        if (opcode == 10 && type == 1) {
            intValue = intValue == 0 ? 1 : 0;
        } else if (opcode == 10 && type == 0) {
            type = 1;
            intValue = 1;
        } else if (opcode == 15 && type == 2) {
            intValue = -intValue;
        } else {
            throw new EngineException(3, "Invalid operation " + operatorSymbol(opcode));
        }
    }

    public void setArray(ObjectList newvalue) {
        if (newvalue == null) {
            setNull();
        } else {
            // An array that is already an array keeps its existing name-index binding.
            if (type != 5) {
                type = 5;
                intValue = -1;
            }
            payload = newvalue;
        }
    }

    public void assign(Variant newvalue) {
        if (newvalue != null) {
            type = newvalue.type;
            intValue = newvalue.intValue;
            payload = newvalue.payload;
        } else {
            setNull();
        }
    }

    /**
     * Checks cases in order: boolean logic, number arithmetic and comparison, equality, null left,
     * null right, then string concatenation, and throws otherwise. Both booleans with any opcode
     * other than 8 or 9 fall through to the later checks.
     */
    public void applyBinary(Variant rightOperand, int opcode) {
        // boolean
        if (type == 1 && rightOperand.type == 1) {
            if (opcode == 8) {
                intValue = (intValue != 0 || rightOperand.intValue != 0) ? 1 : 0;
                return;
            }
            if (opcode == 9) {
                intValue = (intValue != 0 && rightOperand.intValue != 0) ? 1 : 0;
                return;
            }
        }
        // number
        if (type == 2 && rightOperand.type == 2) {
            switch (opcode) {
                case 11:
                    intValue += rightOperand.intValue;
                    return;
                case 12:
                    intValue -= rightOperand.intValue;
                    return;
                case 13:
                    intValue *= rightOperand.intValue;
                    return;
                case 14:
                    // Java int division, so a zero right operand throws ArithmeticException;
                    // results of + - * wrap on overflow.
                    intValue /= rightOperand.intValue;
                    return;
                case 16:
                    intValue %= rightOperand.intValue;
                    return;
                case 18:
                    intValue = intValue & rightOperand.intValue;
                    return;
                case 17:
                    intValue = intValue | rightOperand.intValue;
                    return;
                case 19:
                    // Java uses only the low five bits of the shift count, so a shift of 33 acts
                    // as 1.
                    intValue <<= rightOperand.intValue;
                    return;
                case 20:
                    intValue >>= rightOperand.intValue;
                    return;
                case 2:
                    type = 1;
                    intValue = intValue > rightOperand.intValue ? 1 : 0;
                    return;
                case 6:
                    type = 1;
                    intValue = intValue >= rightOperand.intValue ? 1 : 0;
                    return;
                case 3:
                    type = 1;
                    intValue = intValue < rightOperand.intValue ? 1 : 0;
                    return;
                case 5:
                    type = 1;
                    intValue = intValue <= rightOperand.intValue ? 1 : 0;
                    return;
            }
        }

        // equal
        if (opcode == 4 || opcode == 7) {
            // Values of different types are unequal, so number 1 and boolean true differ;
            // references compare their target Variants through Variant.equals.
            boolean bEqual = type == rightOperand.type;
            if (bEqual) {
                if (type == 0) {
                    bEqual = true;
                } else {
                    if (type == 1 || type == 2) {
                        bEqual = intValue == rightOperand.intValue;
                    } else {
                        bEqual = payload.equals(rightOperand.payload);
                    }
                }
            }
            if (opcode == 7) {
                bEqual = !bEqual;
            }
            type = 1;
            intValue = bEqual ? 1 : 0;
            return;
        }

        // With a null left operand, arithmetic and || take the right operand (null + 5 gives 5),
        // while comparisons and && give false.
        if (type == 0) {
            switch (opcode) {
                case 11:
                case 12:
                case 13:
                case 14:
                case 16:
                case 8:
                    assign(rightOperand);
                    return;
                case 2:
                case 3:
                case 6:
                case 5:
                case 9:
                    setBoolean(false);
                    return;
            }
        }

        // With a null right operand, comparisons and && give false; every other opcode leaves this
        // value unchanged, so 5 + null stays 5.
        if (rightOperand.type == 0) {
            switch (opcode) {
                case 2:
                case 3:
                case 6:
                case 5:
                case 9:
                    setBoolean(false);
                    return;
                default:
                    return;
            }
        }

        // string add
        if (opcode == 11) {
            // Any remaining "+" concatenates the text forms, e.g. "a" + 1 gives "a1" and true +
            // "x" gives "truex".
            setString(toString() + rightOperand.toString());
            return;
        }
        String msg = "Invalid operation: " + typeName() + " " + operatorSymbol(opcode) + " " + rightOperand.typeName();
        throw new EngineException(3, msg);
    }

    /**
     * Pads with null Variants up to the index, then assigns into the existing element. For
     * example, size 2 and index 4 add three elements, so index 4 becomes valid.
     */
    public void setAt(Variant index, Variant newvalue) {
        if (type != 5) {
            type = 5;
            intValue = -1;
            payload = new ObjectList();
        }
        ObjectList list = (ObjectList) payload;
        int n = index.intValue - list.size();
        while ((n--) >= 0) {
            list.add(new Variant());
        }
        Variant curr = (Variant) list.get(index.intValue);
        curr.assign(newvalue);
    }

    public void setObject(Object object) {
        if (object == null) {
            this.setNull();
        } else {
            if (this.type != 4) {
                this.type = 4;
                this.intValue = 0;
            }
            this.payload = object;
        }
    }

    public void setString(String newvalue) {
        if (newvalue == null) {
            setNull();
        } else {
            if (type != 3) {
                type = 3;
                intValue = 0;
            }
            payload = newvalue;
        }
    }

    public void setBoolean(boolean newvalue) {
        if (type != 1) {
            type = 1;
            payload = null;
        }
        intValue = newvalue ? 1 : 0;
    }

    /**
     * Null counts as false and booleans give their value; every other type throws.
     */
    public boolean isTrue() {
        boolean ret = false;
        if (type == 1) {
            ret = intValue != 0;
        } else if (type != 0) {
            throw new EngineException(2, "Condition not boolean");
        }
        return ret;
    }

    /**
     * Stores a copy but returns the argument itself, so later changes to the argument do not reach
     * the stored element.
     */
    public Variant append(Variant newvalue) {
        if (type != 5) {
            type = 5;
            intValue = -1;
            payload = new ObjectList();
        }
        ObjectList list = (ObjectList) payload;
        list.add(new Variant(newvalue));
        return newvalue;
    }

    /**
     * Inserts a copy at the index through ObjectList.insert and returns the argument.
     */
    public Variant putAt(Variant index, Variant newvalue) {
        if (type != 5) {
            type = 5;
            intValue = -1;
            payload = new ObjectList();
        }
        ObjectList list = (ObjectList) payload;
        list.insert(index.intValue, new Variant(newvalue));
        return newvalue;
    }

    public void setNumber(int newvalue) {
        if (type != 2) {
            type = 2;
            payload = null;
        }
        intValue = newvalue;
    }

    public boolean getBoolean() {
        return (type == 1 && intValue != 0);
    }

    public int getInt() {
        return intValue;
    }

    public Variant getAt(Variant index) {
        if (type == 5) {
            return (Variant) ((ObjectList) payload).removeAt(index.intValue);
        }
        return null;
    }

    /**
     * Sets intValue to n without adding elements; an existing array keeps its list.
     */
    public void initArray(int n) {
        if (type != 5) {
            type = 5;
            payload = new ObjectList();
        }
        intValue = n;
    }

    public String getString() {
        return (String) payload;
    }

    /**
     * Flattens one level by pointing at the target of a reference. The type is already 6 before
     * the self check, so the error leaves this value as a reference.
     */
    public void setRef(Variant refs) {
        if (type != 6) {
            type = 6;
            intValue = 0;
        }
        if (refs.type == 6) {
            refs = (Variant) refs.payload;
        }
        if (refs == this) {
            throw new EngineException(4, "Self refer error");
        }
        payload = refs;
    }

    public Object getObject() {
        return payload;
    }

    /**
     * Matches hashCode: the same type, then the int for booleans and numbers, or payload equality
     * otherwise.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Variant)) {
            return false;
        }
        Variant v = (Variant) object;
        if (type != v.type) {
            return false;
        } else if (type == 0) {
            return true;
        } else if (type == 1 || type == 2) {
            return intValue == v.intValue;
        }
        return payload.equals(v.payload);
    }

    /**
     * Converts a non-array into an empty unbound array, so the returned list is never null.
     */
    public ObjectList getArray() {
        if (type != 5) {
            type = 5;
            payload = new ObjectList();
            intValue = -1;
        }
        return (ObjectList) payload;
    }

    /**
     * Follows one reference level; any other type returns itself.
     */
    public Variant resolve() {
        if (type == 6) {
            return (Variant) payload;
        }
        return this;
    }

    /**
     * Gives a string's length, an array's element count, or BlendState.numberLength for numbers,
     * and 0 otherwise.
     */
    public int size() {
        switch (type) {
            case 3:
                return ((String) payload).length();
            case 5:
                return ((ObjectList) payload).size();
            case 2:
                return BlendState.numberLength(intValue);
            default:
                return 0;
        }
    }

    @Override
    public int hashCode() {
        switch (type) {
            case 0:
                return 0;
            case 1:
            case 2:
                return intValue;
            default:
                return payload.hashCode();
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Unknown tags fall back to "object".
     */
    public String typeName() {
        switch (type) {
            case 2:
                return "number";
            case 3:
                return "string";
            case 1:
                return "boolean";
            case 5:
                return "arrays";
            case 6:
                return "refers";
            case 4:
                return "object";
            case 0:
                return "null";
        }
        return "object";
    }

    public void setNull() {
        type = 0;
        intValue = 0;
        payload = null;
    }

    @Override
    public String toString() {
        // Null prints "jsnull"; strings, objects and references print their payload's toString.
        String ret = "jsnull";
        if (type != 0) {
            switch (type) {
                case 2:
                    ret = String.valueOf(intValue);
                    break;
                case 1:
                    ret = intValue != 0 ? "true" : "false";
                    break;
                case 5:
                    ret = formatArray();
                    break;
                default:
                    ret = payload.toString();
                    break;
            }
        }
        return ret;
    }
}
