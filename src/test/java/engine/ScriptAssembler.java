/*
 * Turns a text listing into compiled script files. assemble strips each line's ";" comment outside
 * quotes and splits off the first word. A "file" line flushes the current Unit and starts a new
 * one; every other line goes to that Unit. A Unit collects a shared string pool, struct groups,
 * and one body and header per function. Inside a file, "func" must come before the instructions,
 * "var" lines and labels it owns, and "end" closes it by resolving jump targets. toBytes
 * serializes everything, passes the payload through BlendState.decode and prefixes its length;
 * main writes each result into a folder.
 */
package engine;

import common.BlendState;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles a script listing into compiled scripts (the file form ResourceChecker describes).
 * Listing lines, ";" starts a comment:
 *   file NAME.cs              starts a compiled file
 *   struct NAME m1,m2         a struct and its members
 *   func NAME_N p1 .. pN      a function and its parameters; "var x y" adds locals; "end" closes
 *   label:                    a jump target; "ret" returns no value, "retv" the value on top
 *   MNEMONIC [operand]        operands: int number, str "text", bool true|false, a local for
 *                             load/store/ref, a global for gload/gstore/gref, a function for call
 *                             (its argument count is the name's suffix), a label for jmp/jf,
 *                             an optional struct for new
 * Run main(listing, folder) to write the files; ScriptListingTest checks the shipped ones.
 */
public final class ScriptAssembler {
    /**
     * An opcode is the index of its mnemonic here, so "add" is 11, "load" 23 and "ret" 30. "retv"
     * has no entry and is encoded as ret with an operand of 1.
     */
    private static final String[] MNEMONICS = { "int", "str", "gt", "lt", "eq", "le", "ge", "ne", "or", "and",
            "not", "add", "sub", "mul", "div", "neg", "mod", "bor", "band", "shl", "shr", "null", "bool", "load",
            "store", "gload", "gstore", "jmp", "jf", "call", "ret", "pop", "new", "get", "set", "append", "insert",
            "remove", "ref", "gref", "yield" };

    /**
     * args[0] is the listing path and args[1] the output folder; each file is written under its
     * listing name, replacing any existing file.
     */
    public static void main(String[] args) throws IOException {
        String listing = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
        for (Map.Entry<String, byte[]> file : assemble(listing).entrySet()) {
            Files.write(new File(args[1], file.getKey()).toPath(), file.getValue());
        }
    }

    /** File name to compiled bytes, in listing order. */
    public static Map<String, byte[]> assemble(String listing) {
        // LinkedHashMap keeps the files in listing order, which ScriptListingTest checks through
        // the key list. A repeated file name replaces the earlier bytes but keeps its first
        // position.
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        // Stays null until the first "file" line, so any other line before it fails with a
        // NullPointerException at unit.line.
        Unit unit = null;
        // With "\r\n" line endings the leftover "\r" is removed by the trim below.
        for (String raw : listing.split("\n")) {
            String line = stripComment(raw).trim();
            if (line.isEmpty()) {
                continue;
            }
            // Only the first word is split off; the rest keeps its inner spaces, so a str operand
            // such as "a b" stays whole.
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("file")) {
                // The previous file is complete once the next "file" line appears; the last one is
                // flushed after the loop.
                if (unit != null) {
                    files.put(unit.file, unit.toBytes());
                }
                unit = new Unit(parts[1]);
            } else {
                // rest is null for bare words such as "ret" or "end", and trimmed otherwise.
                unit.line(parts[0], parts.length > 1 ? parts[1].trim() : null);
            }
        }
        if (unit != null) {
            files.put(unit.file, unit.toBytes());
        }
        return files;
    }

    /**
     * Flips a quoted flag at each double quote not preceded by a backslash, and cuts at the first
     * ";" outside quotes. For example, str "a;b" ;note becomes str "a;b" followed by a space.
     */
    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && (i == 0 || line.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    /**
     * One compiled file. Function names, string literals and global names share the names pool and
     * are referred to by pool index. codes and heads hold one entry per function. code, locals,
     * labels, jumps and params describe the function being assembled and are replaced at each
     * "func".
     */
    private static final class Unit {
        final String file;
        /**
         * Entries are only ever appended, so an index, once handed out, stays valid.
         */
        final List<String> names = new ArrayList<String>();
        final List<String> words = new ArrayList<String>();
        final List<List<String>> structs = new ArrayList<List<String>>();
        final List<int[]> codes = new ArrayList<int[]>();
        /**
         * Each entry is {function name index, parameter count, local count}; the third value stays
         * 0 until "end".
         */
        final List<short[]> heads = new ArrayList<short[]>();
        List<Integer> code;
        List<String> locals;
        /**
         * Maps a label to the code index of the next word emitted after it.
         */
        Map<String, Integer> labels;
        /**
         * Maps the code index of each jmp/jf word to the label it names. These are resolved at
         * "end", so a jump may name a label defined later.
         */
        Map<Integer, String> jumps;
        int params;

        Unit(String file) {
            this.file = file;
        }

        /**
         * Returns text's position in the pool and appends it on first use. Given a pool
         * ["main_0"], "hi" is added and 1 is returned; a second "hi" also returns 1.
         */
        int name(String text) {
            if (!names.contains(text)) {
                names.add(text);
            }
            return names.indexOf(text);
        }

        void line(String head, String rest) {
            if (head.equals("struct")) {
                // "struct Point x,y" gives the group ["Point", "x", "y"]; new looks the struct up
                // by position 0. A struct line with no member list fails at parts[1].
                String[] parts = rest.split("\\s+", 2);
                List<String> group = new ArrayList<String>();
                group.add(parts[0]);
                for (String member : parts[1].split(",")) {
                    group.add(member.trim());
                }
                structs.add(group);
            } else if (head.equals("func")) {
                // "func f_2 a b" takes params = 2 from the name's suffix and starts locals as [a,
                // b]. The check below rejects a line whose parameter list does not match the
                // suffix.
                String[] parts = rest.split("\\s+");
                params = arity(parts[0]);
                code = new ArrayList<Integer>();
                locals = new ArrayList<String>();
                labels = new HashMap<String, Integer>();
                jumps = new HashMap<Integer, String>();
                for (int i = 1; i < parts.length; i++) {
                    locals.add(parts[i]);
                }
                if (locals.size() != params) {
                    throw new IllegalArgumentException(parts[0] + " lists " + locals.size() + " parameters");
                }
                // The header is added now, so the function name enters the pool before any string
                // used in its body.
                heads.add(new short[] { (short) name(parts[0]), (short) params, 0 });
            } else if (head.equals("var")) {
                // Locals follow the parameters in one list, and a local's slot is its position
                // there: after "func f_1 a" and "var x y", x is slot 1.
                for (String local : rest.split("\\s+")) {
                    locals.add(local);
                }
            } else if (head.equals("end")) {
                // The target label's code index is OR-ed above each jump word. A jf at index 4
                // aimed at a label on index 9 becomes 9 << 8 | 28 = 2332. A jump to an undefined
                // label fails on unboxing the null lookup.
                int[] words = new int[code.size()];
                for (int i = 0; i < words.length; i++) {
                    String label = jumps.get(i);
                    words[i] = label == null ? code.get(i) : (labels.get(label) << 8) | code.get(i);
                }
                codes.add(words);
                // The count includes the parameters, because locals started with them.
                heads.get(heads.size() - 1)[2] = (short) locals.size();
            } else if (head.endsWith(":")) {
                // Labels are reset at each "func", so a label name only has to be unique within
                // one function.
                labels.put(head.substring(0, head.length() - 1), code.size());
            } else {
                instruction(head, rest);
            }
        }

        void instruction(String mnemonic, String operand) {
            // An unknown mnemonic leaves op at -1, which the check below rejects.
            int op = mnemonic.equals("retv") ? 30 : -1;
            for (int i = 0; i < MNEMONICS.length; i++) {
                if (MNEMONICS[i].equals(mnemonic)) {
                    op = i;
                }
            }
            // a is the operand placed above the 8-bit opcode, so ret encodes as 30 and retv as 1
            // << 8 | 30 = 286.
            int a = mnemonic.equals("retv") ? 1 : 0;
            switch (mnemonic) {
                // An int takes two words, the opcode and then the full 32-bit value.
                // Integer.decode also accepts a sign and hex such as 0x10.
                case "int":
                    code.add(op);
                    code.add(Integer.decode(operand));
                    return;
                case "str":
                    // The surrounding quotes are stripped, then \" and \\ are unescaped before
                    // pooling. For example, "a\"b" pools a"b, and equal literals share one entry.
                    a = name(operand.substring(1, operand.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\"));
                    break;
                case "bool":
                    // Any operand other than "true", in any letter case, encodes 0.
                    a = Boolean.parseBoolean(operand) ? 1 : 0;
                    break;
                case "load":
                case "store":
                case "ref":
                    // indexOf returns -1 for an undeclared local, which the check below rejects.
                    a = locals.indexOf(operand);
                    break;
                case "gload":
                case "gstore":
                case "gref":
                    // Globals are named by pool index in the same pool as strings and functions.
                    a = name(operand);
                    break;
                case "call":
                    // Two words: the opcode with the function's name index above it, then the
                    // argument count from the name's suffix. "call draw_3" gives 3.
                    code.add(op | (name(operand) << 8));
                    code.add(arity(operand));
                    return;
                case "jmp":
                case "jf":
                    // The word is emitted with operand 0; the target index is OR-ed in at "end".
                    jumps.put(code.size(), operand);
                    break;
                case "new":
                    // a becomes the struct's position in structs, and with duplicate names the
                    // last match wins. A bare "new" keeps -1, which the check allows, so the word
                    // becomes -1 << 8 | 32, with all upper bits set.
                    a = -1;
                    for (int i = 0; operand != null && i < structs.size(); i++) {
                        if (structs.get(i).get(0).equals(operand)) {
                            a = i;
                        }
                    }
                    break;
                default:
                    break;
            }
            // Because && binds tighter than ||, this rejects an unknown mnemonic or any negative
            // operand, except a bare "new".
            if (op < 0 || a < 0 && !(mnemonic.equals("new") && operand == null)) {
                throw new IllegalArgumentException("Bad line: " + mnemonic + " " + operand);
            }
            // A one-word instruction has the opcode in the low 8 bits and the operand above it:
            // "load x" with x in slot 2 gives 2 << 8 | 23 = 535.
            code.add(op | (a << 8));
        }

        /**
         * Parses the text after the last underscore, so "move_to_2" gives 2. A name without an
         * underscore is parsed whole, and anything non-numeric throws NumberFormatException.
         */
        static int arity(String function) {
            return Integer.parseInt(function.substring(function.lastIndexOf('_') + 1));
        }

        /**
         * The layout, big-endian: the pool count and strings, the member-word count and words,
         * each struct group as word indexes, each function body as int words, and then the
         * headers. Strings use writeUTF, which writes a 2-byte length followed by modified UTF-8.
         */
        byte[] toBytes() {
            try {
                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(payload);
                out.writeShort(names.size());
                for (String name : names) {
                    out.writeUTF(name);
                }
                // Every distinct word from all struct groups, including struct names, listed once.
                // Each group then refers to its words by index here, so structs that share member
                // names share entries.
                List<String> members = new ArrayList<String>();
                for (List<String> group : structs) {
                    for (String word : group) {
                        if (!members.contains(word)) {
                            members.add(word);
                        }
                    }
                }
                out.writeShort(members.size());
                for (String word : members) {
                    out.writeUTF(word);
                }
                out.writeShort(structs.size());
                for (List<String> group : structs) {
                    out.writeShort(group.size());
                    for (String word : group) {
                        out.writeShort(members.indexOf(word));
                    }
                }
                out.writeShort(codes.size());
                for (int[] words : codes) {
                    out.writeShort(words.length);
                    for (int word : words) {
                        out.writeInt(word);
                    }
                }
                out.writeShort(heads.size());
                for (short[] head : heads) {
                    // Each header writes its length, always 3, before its values.
                    out.writeShort(head.length);
                    for (short value : head) {
                        out.writeShort(value);
                    }
                }
                byte[] bytes = payload.toByteArray();
                // The payload is keyed with the text of its own length; the XOR is its own inverse.
                BlendState.decode(bytes, String.valueOf(bytes.length).getBytes());
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                DataOutputStream fileOut = new DataOutputStream(file);
                // The length written here is the number whose decimal text keyed the payload; a
                // 120-byte payload, for example, is keyed with "120".
                fileOut.writeInt(bytes.length);
                fileOut.write(bytes);
                return file.toByteArray();
            } catch (IOException e) {
                // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
                // 65535 encoded bytes. It surfaces here unchecked, so assemble declares no
                // exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
