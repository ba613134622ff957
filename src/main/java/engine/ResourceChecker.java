package engine;

import common.ChainedHashMap;
import common.ObjectList;

import engine.detail.MemoryBudget;
import engine.detail.NameIndex;
import engine.detail.ResourceTable;
import engine.detail.Variant;

/**
 * Script virtual machine: loads a compiled script (.cs) and runs its functions.
 *
 * File form: an engine.detail.ResourceTable (an int length, then that many bytes XOR-keyed with
 * the decimal text of the length):
 *   names          text pool: function, global and member names, text constants
 *   nameGroups     structs, each {name, member...}, drawn from the table's second name list
 *   shortArrays[i] head of function i: {name (index into names), parameters, locals}
 *   intArrays[i]   code of function i
 * Functions are named with their argument count appended: Main_0 is Main without arguments.
 *
 * Instructions: one int each, opcode in the low 8 bits, operand a = word >> 8. INT and CALL take
 * one more word.
 *   0 INT (v)      push the number v              1 STR a    push names[a]
 *   2..20          Variant operators (applyBinary, 10 and 15 applyUnary) on a copy of the left
 *   21 NULL        22 BOOL a      push null / a != 0
 *   23 LOAD a      24 STORE a     local a (through a reference); STORE pops
 *   25 GLOAD a     26 GSTORE a    global names[a]
 *   27 JMP a       28 JF a        jump to word a; JF pops and jumps when not isTrue()
 *   29 CALL a (n)  pop n arguments, call names[a], push its value (null for no value)
 *   30 RET a       a != 0 returns the popped value, else no value
 *   31 POP
 *   32 NEW a       push a new array; a >= 0 binds it to struct a with its members null
 *   33 GET         pop index and array, push the element (a text index names a member)
 *   34 SET         pop value, index and array, store into the element (the array grows)
 *   35 APPEND      pop value, append it to the array on top
 *   36 INSERT      pop value and index, insert into the array on top
 *   37 REMOVE      pop index and array, push the removed element
 *   38 REF a       39 GREF a      push a reference to local a / global names[a]
 *   40 YIELD       the thread goes on at the next tick
 * Script functions get copies of their arguments (a reference stays one). Calls the script
 * doesn't define go to the bridge's natives with the pushed values themselves: a variable as it
 * is, a REF for a by-reference result.
 * A loaded scene runs Main_0 as its thread, one slice per tick() until it yields; an immediate
 * checker is called directly and run() finishes what its call left. One call stack serves all.
 */
public final class ResourceChecker {
    /** Global variables, name to Variant; Settings reads and writes them. */
    public static final ChainedHashMap resources = new ChainedHashMap();

    private static final ObjectList live = new ObjectList();
    private static final ObjectList callStack = new ObjectList();
    private static final ObjectList structs = new ObjectList();
    private static final MemoryBudget tables = new MemoryBudget();
    private static final Variant PENDING = new Variant();
    private static int running;

    private static final int ACTIVE = 1;
    private static final int SUSPENDED = 2;
    private static final int RELEASED = 3;

    private final ScriptBridge bridge;
    private final int[] position;
    private final boolean immediate;
    private int state;
    private String path;
    private String[] names;
    private int[][] code;
    private short[][] heads;
    private int[] structIds;
    private int[] memberCounts;
    private ChainedHashMap functions;
    private Task main;

    static {
        MemoryManager.register(tables);
    }

    private ResourceChecker(ScriptBridge bridge, int a, int b, int c, boolean immediate) {
        this.bridge = bridge;
        this.position = new int[] { a, b, c };
        this.immediate = immediate;
    }

    public static ResourceChecker create(ScriptBridge bridge, int a, int b, int c, boolean immediate) {
        ResourceChecker checker = new ResourceChecker(bridge, a, b, c, immediate);
        if (!immediate) {
            live.add(checker);
        }
        return checker;
    }

    /** Copies the value: callers reuse one scratch Variant. */
    public static void put(String key, Variant value) {
        Variant stored = (Variant) resources.get(key);
        if (stored == null) {
            resources.put(key, new Variant(value));
        } else {
            stored.assign(value);
        }
    }

    /** The global's own Variant, or null when absent. */
    public static Variant lookup(String key) {
        return (Variant) resources.get(key);
    }

    public static void unload(String key) {
        resources.remove(key);
    }

    public void load(String path) {
        ResourceTable table = (ResourceTable) tables.find(path);
        if (table == null) {
            table = ResourceTable.load(path);
            tables.add(table);
        }
        this.path = path;
        names = table.names;
        code = table.intArrays;
        heads = table.shortArrays;
        functions = new ChainedHashMap();
        for (int i = 0; i < heads.length; i++) {
            functions.put(names[heads[i][0]], Integer.valueOf(i));
        }
        // Struct ids are shared by every script; a later definition of a name replaces the earlier.
        String[][] groups = table.nameGroups;
        structIds = new int[groups.length];
        memberCounts = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            StringBuffer csv = new StringBuffer();
            for (int j = 1; j < groups[i].length; j++) {
                csv.append(j > 1 ? "," : "").append(groups[i][j]);
            }
            NameIndex struct = new NameIndex(groups[i][0], csv.toString());
            int id = structs.indexOf(groups[i][0]);
            if (id < 0) {
                id = structs.size();
                structs.add(struct);
            } else {
                structs.set(id, struct);
            }
            structIds[i] = id;
            memberCounts[i] = groups[i].length - 1;
        }
        state = ACTIVE;
        Integer entry = (Integer) functions.get("Main_0");
        if (!immediate && entry != null) {
            main = new Task(entry.intValue(), null);
        }
    }

    /**
     * Runs the function to its end and returns its value, null for none. A function that yields
     * goes on as this checker's thread when it has none.
     */
    public Variant call(String name, Variant[] args) {
        Integer fn = (Integer) functions.get(name);
        if (fn == null) {
            Variant value = bridge.dispatchFunction(this, name, args != null ? args : new Variant[0]);
            return value != null ? new Variant(value) : null;
        }
        if (running == 0) {
            callStack.clear();
        }
        Task task = new Task(fn.intValue(), args);
        Variant value = execute(task);
        if (value != PENDING) {
            return value;
        }
        if (main == null && state != RELEASED) {
            main = task;
        } else if (state == ACTIVE) {
            throw new EngineException(4, "Yield out of thread " + task.frames.get(0));
        }
        return null;
    }

    /** Finishes the thread the last call left. */
    public void run() {
        while (main != null && state == ACTIVE) {
            resumeMain();
        }
    }

    public boolean isActive() {
        return state == ACTIVE;
    }

    public void suspend() {
        state = SUSPENDED;
    }

    public boolean isSuspended() {
        return state == SUSPENDED;
    }

    public void resume() {
        state = ACTIVE;
    }

    public void release() {
        state = RELEASED;
        main = null;
        live.remove(this);
    }

    /** The current scene of the current state may take input. */
    public boolean isForeground() {
        return state == ACTIVE && bridge.currentScene == this && bridge.host.getCurrentState() == bridge;
    }

    public int[] getPosition() {
        return position;
    }

    /** Runs every active scene's thread until it yields. */
    public static void tick() {
        if (running == 0) {
            callStack.clear();
        }
        ResourceChecker[] scenes = new ResourceChecker[live.size()];
        for (int i = 0; i < scenes.length; i++) {
            scenes[i] = (ResourceChecker) live.get(i);
        }
        for (int i = 0; i < scenes.length; i++) {
            if (scenes[i].state == ACTIVE && scenes[i].main != null) {
                scenes[i].resumeMain();
            }
        }
    }

    /** Releases every scene and drops the loaded scripts, so the next load reads the files again. */
    public static void clearAll() {
        while (live.size() > 0) {
            ((ResourceChecker) live.get(live.size() - 1)).release();
        }
        tables.clear();
    }

    /** The frames of the running functions, outermost first; kept as they were after an exception. */
    public static ObjectList getCallStack() {
        return callStack;
    }

    public static boolean isInUse(String path) {
        for (int i = 0; i < live.size(); i++) {
            if (path.equals(((ResourceChecker) live.get(i)).path)) {
                return true;
            }
        }
        return false;
    }

    public static int getActiveCount() {
        int n = 0;
        for (int i = 0; i < live.size(); i++) {
            if (((ResourceChecker) live.get(i)).isActive()) {
                n++;
            }
        }
        return n;
    }

    public static int getTotalCount() {
        return live.size();
    }

    /** Runs this checker's thread one slice; a thread that ends or fails is gone. */
    private void resumeMain() {
        Task task = main;
        Variant value = null;
        try {
            value = execute(task);
        } finally {
            if (value != PENDING && main == task) {
                main = null;
            }
        }
    }

    /**
     * Runs the task until its first function returns (its value) or it yields or this checker
     * stops (PENDING). The call stack is left as it is when an exception passes.
     */
    private Variant execute(Task task) {
        int base = callStack.size();
        for (int i = 0; i < task.frames.size(); i++) {
            Frame frame = (Frame) task.frames.get(i);
            frame.depth = callStack.size();
            callStack.push(frame);
        }
        running++;
        try {
            Variant value = interpret(task);
            while (callStack.size() > base) {
                callStack.pop();
            }
            return value;
        } finally {
            running--;
        }
    }

    private Variant interpret(Task task) {
        ObjectList stack = task.stack;
        Frame frame = (Frame) task.frames.peekLast();
        int[] words = code[frame.fn];
        while (true) {
            int word = words[frame.pc++];
            int a = word >> 8;
            int op = word & 0xff;
            switch (op) {
                case 0:
                    stack.push(new Variant(words[frame.pc++]));
                    break;
                case 1:
                    stack.push(new Variant(names[a]));
                    break;
                case 10:
                case 15: {
                    Variant value = new Variant((Variant) stack.pop());
                    value.applyUnary(op);
                    stack.push(value);
                    break;
                }
                case 21:
                    stack.push(new Variant());
                    break;
                case 22:
                    stack.push(new Variant(a != 0));
                    break;
                case 23:
                    stack.push(frame.locals[a].resolve());
                    break;
                case 24:
                    frame.locals[a].resolve().assign((Variant) stack.pop());
                    break;
                case 25: {
                    Variant value = lookup(names[a]);
                    stack.push(value != null ? value : new Variant());
                    break;
                }
                case 26:
                    put(names[a], (Variant) stack.pop());
                    break;
                case 27:
                    frame.pc = a;
                    break;
                case 28:
                    if (!((Variant) stack.pop()).isTrue()) {
                        frame.pc = a;
                    }
                    break;
                case 29: {
                    Variant[] args = new Variant[words[frame.pc++]];
                    for (int i = args.length - 1; i >= 0; i--) {
                        args[i] = (Variant) stack.pop();
                    }
                    Integer fn = (Integer) functions.get(names[a]);
                    if (fn != null) {
                        frame = new Frame(fn.intValue(), args);
                        frame.depth = callStack.size();
                        callStack.push(frame);
                        task.frames.push(frame);
                        words = code[frame.fn];
                        break;
                    }
                    // The bridge returns its one shared result: copied before anything else runs.
                    Variant value = bridge.dispatchFunction(this, names[a], args);
                    stack.push(value != null ? new Variant(value) : new Variant());
                    if (state != ACTIVE) {
                        return PENDING;
                    }
                    break;
                }
                case 30: {
                    Variant value = a != 0 ? new Variant((Variant) stack.pop()) : null;
                    task.frames.pop();
                    while (callStack.size() > frame.depth) {
                        callStack.pop();
                    }
                    if (task.frames.size() == 0) {
                        return value;
                    }
                    frame = (Frame) task.frames.peekLast();
                    words = code[frame.fn];
                    stack.push(value != null ? value : new Variant());
                    break;
                }
                case 31:
                    stack.pop();
                    break;
                case 32: {
                    Variant array = new Variant(new ObjectList());
                    if (a >= 0) {
                        array.initArray(structIds[a]);
                        for (int i = 0; i < memberCounts[a]; i++) {
                            array.getArray().add(new Variant());
                        }
                    }
                    stack.push(array);
                    break;
                }
                case 33: {
                    Variant index = (Variant) stack.pop();
                    Variant element = ((Variant) stack.pop()).resolve(index, structs);
                    stack.push(element != null ? element : new Variant());
                    break;
                }
                case 34: {
                    Variant value = (Variant) stack.pop();
                    Variant index = (Variant) stack.pop();
                    Variant array = (Variant) stack.pop();
                    if (index.getType() == 3) {
                        array.resolve(index, structs).assign(value);
                    } else {
                        array.setAt(index, value);
                    }
                    break;
                }
                case 35: {
                    Variant value = (Variant) stack.pop();
                    ((Variant) stack.peekLast()).append(value);
                    break;
                }
                case 36: {
                    Variant value = (Variant) stack.pop();
                    Variant index = (Variant) stack.pop();
                    ((Variant) stack.peekLast()).putAt(index, value);
                    break;
                }
                case 37: {
                    Variant index = (Variant) stack.pop();
                    Variant element = ((Variant) stack.pop()).getAt(index);
                    stack.push(element != null ? element : new Variant());
                    break;
                }
                case 38: {
                    Variant ref = new Variant();
                    ref.setRef(frame.locals[a]);
                    stack.push(ref);
                    break;
                }
                case 39: {
                    if (lookup(names[a]) == null) {
                        put(names[a], new Variant());
                    }
                    Variant ref = new Variant();
                    ref.setRef(lookup(names[a]));
                    stack.push(ref);
                    break;
                }
                case 40:
                    return PENDING;
                default: {
                    Variant right = (Variant) stack.pop();
                    Variant left = new Variant((Variant) stack.pop());
                    left.applyBinary(right, op);
                    stack.push(left);
                    break;
                }
            }
        }
    }

    /** A thread of this checker: its frames, innermost last, and its operand stack. */
    private final class Task {
        final ObjectList frames = new ObjectList();
        final ObjectList stack = new ObjectList();

        Task(int fn, Variant[] args) {
            frames.push(new Frame(fn, args));
        }
    }

    private final class Frame {
        final int fn;
        final Variant[] locals;
        int pc;
        int depth;

        /** Arguments are copied into the first locals; a reference argument stays a reference. */
        Frame(int fn, Variant[] args) {
            this.fn = fn;
            locals = new Variant[heads[fn][2]];
            for (int i = 0; i < locals.length; i++) {
                locals[i] = new Variant(args != null && i < args.length && i < heads[fn][1] ? args[i] : null);
            }
        }

        @Override
        public String toString() {
            return path + ":" + names[heads[fn][0]];
        }
    }
}
