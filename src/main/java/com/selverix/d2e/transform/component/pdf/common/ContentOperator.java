/*
 * Keeps one shared table of named operators, filled while the static constants below are
 * initialized, and hands out the shared instance when a caller looks up a token. Each register
 * call creates an operator with its kind and operand count and stores it in CACHE as both key and
 * value. A caller fills a reusable OperatorKey with bytes from its own buffer and calls intern.
 * Intern returns the registered operator with the same bytes, or else builds a new operator with
 * no name, kind -1 and operand count 0. Operators are compared, hashed and written only through
 * their byte form, so a registered and an interned operator with equal bytes behave alike apart
 * from kind, count and toString.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * An operator of a content stream or of a PostScript calculator function.
 */
public class ContentOperator implements Comparable {
    private static final DebugContext debugContext = Debug.getDC(
            "com.selverix.d2e.transform.component.pdf.common.y");

    /**
     * Must stay declared above the operator constants: static initializers run in textual order,
     * and each register call puts into this map, so moving it below them would leave it null on
     * the first put. Keys and values are the same registered instances, and lookups use an
     * OperatorKey.
     */
    private static HashMap CACHE = new HashMap(200);

    /**
     * Kind codes returned by getKind for registered operators; operators built by intern for
     * unknown bytes report -1, which matches none of these.
     */
    public static final int KIND_PATH_PAINTING = 0;
    public static final int KIND_PATH_CONSTRUCTION = 1;
    public static final int KIND_COLOR = 2;
    public static final int KIND_TEXT_STATE = 3;
    public static final int KIND_TEXT_POSITIONING = 4;
    public static final int KIND_GRAPHICS_STATE = 5;
    public static final int KIND_CLIPPING = 6;
    public static final int KIND_SPECIAL = 7;
    public static final int KIND_OTHER = 8;
    public static final int KIND_FUNCTION = 9;

    /**
     * Registered through the two-argument register, so getOperandCount reports 0 for it; the same
     * holds for every constant below that passes no count.
     */
    public static final ContentOperator SET_LINE_DASH = register("d", KIND_GRAPHICS_STATE);

    /**
     * The third argument is the count later returned by getOperandCount, here 2.
     */
    public static final ContentOperator SET_GLYPH_WIDTH =
            register("d0", KIND_SPECIAL, 2);

    public static final ContentOperator SET_GLYPH_WIDTH_BBOX =
            register("d1", KIND_SPECIAL, 6);

    public static final ContentOperator SET_GRAPHICS_STATE = register("gs", KIND_SPECIAL);

    public static final ContentOperator SET_FLATNESS = register("i", KIND_OTHER);

    public static final ContentOperator SET_LINE_JOIN = register("j", KIND_GRAPHICS_STATE);

    public static final ContentOperator SET_LINE_CAP = register("J", KIND_GRAPHICS_STATE, 1);

    public static final ContentOperator SET_MITER_LIMIT = register("M", KIND_GRAPHICS_STATE);

    public static final ContentOperator SET_RENDERING_INTENT = register("ri", KIND_OTHER);

    public static final ContentOperator SET_LINE_WIDTH = register("w", KIND_GRAPHICS_STATE, 1);

    public static final ContentOperator SAVE_STATE = register("q", KIND_GRAPHICS_STATE);

    public static final ContentOperator RESTORE_STATE = register("Q", KIND_GRAPHICS_STATE);

    /**
     * The six operands are the a b c d e f values of a matrix, the same order Matrix keeps in its
     * array.
     */
    public static final ContentOperator CONCAT_MATRIX = register("cm", KIND_GRAPHICS_STATE, 6);

    public static final ContentOperator SET_GRAY_FILL = register("g", KIND_COLOR, 1);

    public static final ContentOperator SET_GRAY_STROKE = register("G", KIND_COLOR, 1);

    public static final ContentOperator SET_CMYK_FILL = register("k", KIND_COLOR, 4);

    public static final ContentOperator SET_CMYK_STROKE = register("K", KIND_COLOR, 4);

    public static final ContentOperator SET_RGB_FILL = register("rg", KIND_COLOR, 3);

    public static final ContentOperator SET_RGB_STROKE = register("RG", KIND_COLOR, 3);

    public static final ContentOperator SET_COLOR_FILL = register("sc", KIND_COLOR);

    public static final ContentOperator SET_COLOR_STROKE = register("SC", KIND_COLOR, 1);

    public static final ContentOperator SET_PATTERN_FILL =
            register("scn", KIND_COLOR);

    public static final ContentOperator SET_PATTERN_STROKE =
            register("SCN", KIND_COLOR);

    public static final ContentOperator SET_COLOR_SPACE_FILL =
            register("cs", KIND_COLOR, 1);

    public static final ContentOperator SET_COLOR_SPACE_STROKE =
            register("CS", KIND_COLOR, 1);

    public static final ContentOperator SET_CHAR_SPACING =
            register("Tc", KIND_TEXT_STATE, 1);

    public static final ContentOperator SET_FONT = register("Tf", KIND_SPECIAL, 2);

    public static final ContentOperator SET_TEXT_LEADING =
            register("TL", KIND_TEXT_STATE, 1);

    public static final ContentOperator SET_TEXT_RENDER_MODE =
            register("Tr", KIND_TEXT_STATE, 1);

    public static final ContentOperator SET_TEXT_RISE = register("Ts", KIND_TEXT_STATE, 1);

    public static final ContentOperator SET_WORD_SPACING = register("Tw", KIND_TEXT_STATE, 1);

    public static final ContentOperator SET_HORIZ_SCALING =
            register("Tz", KIND_TEXT_STATE, 1);

    public static final ContentOperator SHOW_TEXT = register("Tj", KIND_SPECIAL, 1);

    public static final ContentOperator SHOW_TEXT_ARRAY = register("TJ", KIND_SPECIAL, 1);

    public static final ContentOperator MOVE_SHOW_TEXT = register("'", KIND_SPECIAL);

    public static final ContentOperator MOVE_SET_SHOW_TEXT =
            register("\"", KIND_SPECIAL);

    public static final ContentOperator MOVE_TEXT = register("Td", KIND_TEXT_POSITIONING, 2);

    public static final ContentOperator MOVE_TEXT_SET_LEADING =
            register("TD", KIND_TEXT_POSITIONING, 2);

    public static final ContentOperator SET_TEXT_MATRIX =
            register("Tm", KIND_TEXT_POSITIONING, 6);

    public static final ContentOperator NEXT_LINE = register("T*", KIND_TEXT_POSITIONING);

    public static final ContentOperator BEGIN_TEXT = register("BT", KIND_TEXT_POSITIONING);

    public static final ContentOperator CURVE_TO = register("c", KIND_PATH_CONSTRUCTION, 6);

    public static final ContentOperator CLOSE_PATH = register("h", KIND_PATH_CONSTRUCTION);

    public static final ContentOperator LINE_TO = register("l", KIND_PATH_CONSTRUCTION, 2);

    public static final ContentOperator MOVE_TO = register("m", KIND_PATH_CONSTRUCTION, 2);

    public static final ContentOperator RECTANGLE = register("re", KIND_PATH_CONSTRUCTION, 4);

    public static final ContentOperator CURVE_TO_V = register("v", KIND_PATH_CONSTRUCTION, 4);

    public static final ContentOperator CURVE_TO_Y = register("y", KIND_PATH_CONSTRUCTION, 4);

    public static final ContentOperator FILL = register("f", KIND_PATH_PAINTING);

    public static final ContentOperator FILL_OBSOLETE = register("F", KIND_PATH_PAINTING);

    public static final ContentOperator FILL_EVEN_ODD = register("f*", KIND_PATH_PAINTING);

    public static final ContentOperator END_PATH = register("n", KIND_PATH_PAINTING);

    public static final ContentOperator CLOSE_STROKE = register("s", KIND_PATH_PAINTING);

    public static final ContentOperator STROKE = register("S", KIND_PATH_PAINTING);

    public static final ContentOperator CLOSE_FILL_STROKE = register("b", KIND_PATH_PAINTING);

    public static final ContentOperator CLOSE_FILL_STROKE_EO =
            register("b*", KIND_PATH_PAINTING);

    public static final ContentOperator FILL_STROKE = register("B", KIND_PATH_PAINTING);

    public static final ContentOperator FILL_STROKE_EO = register("B*", KIND_PATH_PAINTING);

    public static final ContentOperator CLIP = register("W", KIND_CLIPPING);

    public static final ContentOperator CLIP_EO = register("W*", KIND_CLIPPING);

    public static final ContentOperator BEGIN_MARKED_CONTENT =
            register("BMC", KIND_OTHER);

    public static final ContentOperator BEGIN_MARKED_CONTENT_PROPS =
            register("BDC", KIND_OTHER);

    public static final ContentOperator END_MARKED_CONTENT =
            register("EMC", KIND_OTHER);

    public static final ContentOperator MARKED_POINT = register("MP", KIND_OTHER);

    public static final ContentOperator MARKED_POINT_PROPS =
            register("DP", KIND_OTHER);

    public static final ContentOperator SHADE = register("sh", KIND_SPECIAL);

    public static final ContentOperator END_TEXT = register("ET", KIND_SPECIAL);

    public static final ContentOperator BEGIN_INLINE_IMAGE =
            register("BI", KIND_OTHER);

    public static final ContentOperator END_INLINE_IMAGE =
            register("EI", KIND_OTHER);

    public static final ContentOperator INLINE_IMAGE_DATA =
            register("ID", KIND_SPECIAL);

    public static final ContentOperator DO_XOBJECT = register("Do", KIND_SPECIAL, 1);

    // file structure keywords
    public static final ContentOperator XREF_KEYWORD = register("xref", KIND_OTHER);

    /**
     * Registered like any operator, so intern also returns these shared instances for
     * file-structure keywords, which hash and compare by bytes exactly like content operators.
     */
    public static final ContentOperator OBJ_KEYWORD = register("obj", KIND_OTHER);

    public static final ContentOperator ENDOBJ_KEYWORD =
            register("endobj", KIND_OTHER);

    /**
     * Nine bytes, so the constructor's shift keeps only the last four, giving this operator the
     * same hash as xref; the two stay distinct in CACHE because equals also compares lengths.
     */
    public static final ContentOperator STARTXREF_KEYWORD =
            register("startxref", KIND_OTHER);

    public static final ContentOperator TRAILER_KEYWORD =
            register("trailer", KIND_OTHER);

    /**
     * PostScript calculator function operators.
     */
    public static final ContentOperator PS_ABS = register("abs", KIND_FUNCTION);

    public static final ContentOperator PS_ADD = register("add", KIND_FUNCTION);

    public static final ContentOperator PS_ATAN = register("atan", KIND_FUNCTION);

    public static final ContentOperator PS_CEILING = register("ceiling", KIND_FUNCTION);

    public static final ContentOperator PS_COS = register("cos", KIND_FUNCTION);

    public static final ContentOperator PS_CVI = register("cvi", KIND_FUNCTION);

    public static final ContentOperator PS_CVR = register("cvr", KIND_FUNCTION);

    public static final ContentOperator PS_DIV = register("div", KIND_FUNCTION);

    public static final ContentOperator PS_EXP = register("exp", KIND_FUNCTION);

    public static final ContentOperator PS_FLOOR = register("floor", KIND_FUNCTION);

    public static final ContentOperator PS_IDIV = register("idiv", KIND_FUNCTION);

    public static final ContentOperator PS_LN = register("ln", KIND_FUNCTION);

    public static final ContentOperator PS_LOG = register("log", KIND_FUNCTION);

    public static final ContentOperator PS_MOD = register("mod", KIND_FUNCTION);

    public static final ContentOperator PS_MUL = register("mul", KIND_FUNCTION);

    public static final ContentOperator PS_NEG = register("neg", KIND_FUNCTION);

    public static final ContentOperator PS_ROUND = register("round", KIND_FUNCTION);

    public static final ContentOperator PS_SIN = register("sin", KIND_FUNCTION);

    public static final ContentOperator PS_SQRT = register("sqrt", KIND_FUNCTION);

    public static final ContentOperator PS_SUB = register("sub", KIND_FUNCTION);

    public static final ContentOperator PS_TRUNCATE = register("truncate", KIND_FUNCTION);

    public static final ContentOperator PS_AND = register("and", KIND_FUNCTION);

    public static final ContentOperator PS_BITSHIFT = register("bitshift", KIND_FUNCTION);

    public static final ContentOperator PS_EQ = register("eq", KIND_FUNCTION);

    /**
     * Registered as KIND_FUNCTION operators, so interning the tokens true or false yields PS_TRUE
     * or PS_FALSE rather than a new unregistered operator.
     */
    public static final ContentOperator PS_FALSE = register("false", KIND_FUNCTION);

    public static final ContentOperator PS_GE = register("ge", KIND_FUNCTION);

    public static final ContentOperator PS_GT = register("gt", KIND_FUNCTION);

    public static final ContentOperator PS_LE = register("le", KIND_FUNCTION);

    public static final ContentOperator PS_LT = register("lt", KIND_FUNCTION);

    public static final ContentOperator PS_NE = register("ne", KIND_FUNCTION);

    public static final ContentOperator PS_NOT = register("not", KIND_FUNCTION);

    public static final ContentOperator PS_OR = register("or", KIND_FUNCTION);

    public static final ContentOperator PS_TRUE = register("true", KIND_FUNCTION);

    public static final ContentOperator PS_XOR = register("xor", KIND_FUNCTION);

    public static final ContentOperator PS_IF = register("if", KIND_FUNCTION);

    public static final ContentOperator PS_IFELSE = register("ifelse", KIND_FUNCTION);

    public static final ContentOperator PS_COPY = register("copy", KIND_FUNCTION);

    public static final ContentOperator PS_DUP = register("dup", KIND_FUNCTION);

    public static final ContentOperator PS_EXCH = register("exch", KIND_FUNCTION);

    public static final ContentOperator PS_INDEX = register("index", KIND_FUNCTION);

    public static final ContentOperator PS_POP = register("pop", KIND_FUNCTION);

    public static final ContentOperator PS_ROLL = register("roll", KIND_FUNCTION);

    /**
     * Raw bytes of the operator; for registered ones, the name encoded by PdfObject.toBytes.
     * Equality, ordering, hashing and output all work from this array.
     */
    private final byte[] bytes;
    /**
     * Null for operators made by intern, which is why toString falls back to decoding the bytes.
     */
    private final String name;
    /**
     * Computed once in the constructor with the same formula as OperatorKey.setBytes, so a key and
     * an operator with equal bytes get equal hashes.
     */
    private final int hash;
    private final int kind;
    private final int operandCount;

    /**
     * Return the registered operator matching the key, or a new
     * unregistered operator holding a copy of the key's bytes.
     */
    public static final ContentOperator intern(OperatorKey key) {
        ContentOperator obj = null;

        // The key's hash matches that of a registered operator with the same bytes, and
        // OperatorKey.equals accepts a ContentOperator of the same length and bytes, so the shared
        // instance comes back.
        if (null != (obj = (ContentOperator) CACHE.get(key))) {
            return obj;
        }

        // The key's buffer belongs to the caller and may be refilled for the next token, so only
        // its first length bytes are copied into a new array. The result is not put in CACHE, so
        // each miss yields a new instance.
        byte[] new_b = new byte[key.length];
        System.arraycopy(key.bytes, 0, new_b, 0, key.length);

        return new ContentOperator(new_b);
    }

    /**
     * The operator is stored as its own key; registering another operator with the same bytes
     * would replace that map entry, since equality is by bytes.
     */
    private static ContentOperator register(String opName, int opKind,
                                            int opCount) {
        ContentOperator obj = new ContentOperator(opName, opKind, opCount);
        CACHE.put(obj, obj);

        return obj;
    }

    /**
     * Operators registered this way report an operand count of 0.
     */
    private static ContentOperator register(String opName, int opKind) {
        return register(opName, opKind, 0);
    }

    private ContentOperator(String opName, int opKind, int opCount) {
        // The name becomes bytes through PdfObject.toBytes, which encodes it as ISO-8859-1.
        this(opName, PdfObject.toBytes(opName), opKind, opCount);
    }

    private ContentOperator(byte[] b) {
        // Unregistered form used by intern: no name, kind -1 and operand count 0.
        this(null, b, -1, 0);
    }

    private ContentOperator(String opName, byte[] b, int kind, int count) {
        name = opName;
        bytes = b;
        this.kind = kind;
        operandCount = count;

        int hashVal = 0;

        // Each byte is shifted in from the right, so names of up to four bytes pack exactly: cm
        // gives 0x63, then 0x636D. Longer names push their leading bytes out, so only the last
        // four count.
        for (int x = 0; x < bytes.length; x++) {
            hashVal = (hashVal << 8) | (0xff & bytes[x]);
        }

        hash = hashVal;
    }

    /**
     * Orders by unsigned byte value, reversed: the result is +1 when the other operator has the
     * larger byte at the first difference, so larger bytes sort first. BT against ET returns +1,
     * placing ET before BT. When one name is a prefix of the other, the longer comes first: d
     * against d0 returns +1.
     */
    public final int compareTo(Object obj) throws ClassCastException {
        ContentOperator other = (ContentOperator) obj;

        for (int x = 0; x < bytes.length; x++) {
            if (other.bytes.length == x) {
                return -1;
            } else if ((0xff & other.bytes[x]) > (0xff & bytes[x])) {
                return +1;
            } else if ((0xff & other.bytes[x]) < (0xff & bytes[x])) {
                return -1;
            }
        }

        if (other.bytes.length > bytes.length) {
            return +1;
        }

        return 0;
    }

    /**
     * Handles three kinds of argument, each checked for length first and then compared byte for
     * byte.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof OperatorKey) {
            // Only the first key.length entries of the key's buffer are compared; the rest of that
            // buffer is ignored.
            OperatorKey key = (OperatorKey) o;

            if (key.length != bytes.length) {
                return false;
            }

            for (int x = 0; x < bytes.length; x++) {
                if (key.bytes[x] != bytes[x]) {
                    return false;
                }
            }

            return true;
        } else if (o instanceof String) {
            // Each char is reduced to its low eight bits, so the String Tj equals SHOW_TEXT; a
            // char above 0xFF is compared by its low byte only.
            String str = (String) o;

            if (str.length() != bytes.length) {
                return false;
            }

            for (int x=0; x < str.length(); x++) {
                if ((0xff & str.charAt(x)) != (0xff & bytes[x])) {
                    return false;
                }
            }

            return true;
        } else {
            // Any other argument is cast to ContentOperator, so an unrelated type raises
            // ClassCastException here.
            ContentOperator other = (ContentOperator) o;

            if (other.bytes.length != bytes.length) {
                return false;
            }

            for (int x = 0; x < bytes.length; x++) {
                if (other.bytes[x] != bytes[x]) {
                    return false;
                }
            }
        }

        return true;
    }

    public String toString() {
        if (name != null) {
            return name;
        }

        // Only operators made by intern reach this line; their bytes are decoded with the
        // platform's default charset.
        return new String(bytes);
    }

    /**
     * Writes the raw bytes with no separator, since ContentOperation writes the space after each
     * operand itself. Returns the byte count, for example 2 for Tj.
     */
    public int writeTo(OutputStream stream) throws IOException {
        stream.write(bytes);

        return bytes.length;
    }

    public int hashCode() {
        return hash;
    }

    /**
     * Returns -1 for operators built by intern.
     */
    public final int getKind() {
        return kind;
    }

    /**
     * Returns 0 for operators built by intern and for those registered without a count.
     */
    public final int getOperandCount() {
        return operandCount;
    }

    /**
     * A reusable lookup key over a byte buffer, compared against the
     * registered operators.
     */
    public static class OperatorKey {
        /**
         * Package-visible so intern can read the buffer and length directly. Only the first length
         * entries of bytes belong to the key.
         */
        int length;
        int hash;
        byte[] bytes;

        /**
         * Stores the caller's array itself, not a copy, so setBytes must be called again after the
         * buffer is refilled, or the stored hash no longer matches the bytes.
         */
        public void setBytes(byte[] b, int l) {
            bytes = b;
            length = l;

            int hashVal = 0;

            // Same shift-and-or formula as the ContentOperator constructor, limited to the first l
            // bytes, so a key over the bytes Tj hashes like SHOW_TEXT.
            for (int x = 0; x < l; x++) {
                hashVal = (hashVal << 8) | (0xff & b[x]);
            }

            hash = hashVal;
        }

        public int hashCode() {
            return hash;
        }

        /**
         * Matches only a ContentOperator with the same length and bytes; another OperatorKey, even
         * with equal bytes, is never equal.
         */
        public boolean equals(Object obj) {
            if (obj instanceof ContentOperator) {
                ContentOperator other = (ContentOperator) obj;

                if (length != other.bytes.length) {
                    return false;
                }

                for (int x = 0; x < length; x++) {
                    if (bytes[x] != other.bytes[x]) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }
    }
}
