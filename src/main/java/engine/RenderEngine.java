/*
 * Records drawing commands into named spaces ahead of a frame and replays them later against an
 * AdaEGL20 context, using fixed pools so that no objects are allocated per frame. Callers first
 * run resetRenderState, then choose spaces with selectSpace and call the queue methods; each one
 * fills the next pooled RenderCommand and appends it to currentSpace. renderFrame then walks six
 * layer lists in pairs, rendering each root RenderSpace, which replays its command chunks through
 * executeCommands and then renders its children. Draw calls made during replay become RenderItem
 * snapshots in activeQueue, and drawOpaqueList sorts and redraws them. renderInvoke runs a script
 * function in a temporary nested space and renders it at once.
 */
package engine;

import adapter.AdaEGL20;

import ext.Frustum;
import ext.Matrix;
import ext.Vector3;

public final class RenderEngine {

    /**
     * Set only while a top-level renderInvoke is running and null otherwise, so saveViewMatrix and
     * getSavedViewMatrix do something only inside such a call.
     */
    private static AdaEGL20 currentEgl;
    /**
     * Set by renderFrame for the length of one frame and cleared at its end; renderInvoke and
     * opcode 100 call into it, so both need a frame in progress.
     */
    private static ScriptBridge currentRenderer;
    /**
     * Handed out in order through commandCount, which only resetRenderState sets back to zero;
     * each queue call takes the next slot without a bounds check.
     */
    private static engine.detail.RenderCommand[] commandPool = new engine.detail.RenderCommand[2048];
    /**
     * Snapshots taken during replay. renderFrame sets renderItemCount to zero at the start of each
     * layer pair, so each pair reuses the 512 slots.
     */
    private static RenderItem[] renderItemPool;
    /**
     * Entry 0 is the base queue for items drawn outside any model space; resetFrame starts
     * listIndex at 1, so nested model queues take entries 1 and up.
     */
    private static common.ObjectList[] listPool;
    /**
     * Command chunks of up to 64 commands each, handed out through chunkIndex by
     * RenderSpace.beginCommandBuffer.
     */
    private static common.ObjectList[] chunkPool;
    private static RenderSpace[] spaceNodePool;
    /**
     * Cameras handed out through modelIndex by RenderSpace.getOrCreateModel and reset there before
     * use.
     */
    private static extend.Camera[] modelPool;
    private static Frustum frustum = new Frustum();
    /**
     * Filled by saveViewMatrix or getSavedViewMatrix; opcodes 50 and 65 write it back to the
     * context after a draw that saved it.
     */
    private static Matrix savedViewMatrix = new Matrix();
    private static String currentGroup;
    /**
     * The list that the queueDraw family appends RenderItems to; pushQueue and popQueue swap it
     * while an outermost model space renders.
     */
    private static common.ObjectList activeQueue;
    private static String[] invokeNames;
    /**
     * Set from each RenderItem during replay and copied into new items by capture, so a draw
     * queued from inside another item's replay keeps that item's command.
     */
    private static ResourceChecker currentCommand;
    private static int commandCount;
    private static int renderItemCount;
    private static int listIndex;
    private static int chunkIndex;
    private static int spaceNodeIndex;
    /**
     * Counts nested renderInvoke calls and selects which invokeNames entry names the temporary
     * space; the first level uses "invoke1".
     */
    private static int invokeDepth;
    private static int modelIndex;
    private static int currentLayer;
    private static int matrixIndex;
    /**
     * Index of the top entry in stateStack. pushState increments it before writing, so slot 0 is
     * written by no push and reads as Java's default 0.
     */
    private static int stackTop;
    private static String currentTag;
    private static RenderSpace currentSpace;
    /**
     * Six layer lists of RenderSpaces. Even indices hold the 3D passes and odd indices the
     * orthographic overlays, and index 0 of each list is its "default" root.
     */
    private static common.ObjectList[] layerLists;
    /**
     * One map per layer from a space name to the matrix stored by opcode 95; resetFrame clears all
     * of them at the start of every frame.
     */
    private static common.ChainedHashMap[] layerMatrixMaps;
    /**
     * Backing storage for storeMatrix, handed out through matrixIndex, which resetFrame sets back
     * to zero.
     */
    private static Matrix[] matrixPool;
    /**
     * Read by RenderItem.capture through peekState, so every snapshot records the state on top at
     * the time of the draw.
     */
    private static int[] stateStack;
    private static common.OrderPredicate comparator;
    private static engine.detail.Variant[] renderArgs;
    private static Vector3 center;
    /**
     * True during the 3D half of each layer pair and switched off while drawOpaqueList replays
     * items.
     */
    private static boolean opaquePass;
    /**
     * True during the overlay half; checkFrustum then skips culling, and opcode 6 is ignored.
     */
    private static boolean overlayPass;
    /**
     * True while a top-level renderInvoke runs; RenderSpace.render then skips its push/pop of the
     * matrix and opcode 6 is ignored.
     */
    private static boolean nestedRender;
    /**
     * Cleared before a model or animation draw in executeCommands and set by saveViewMatrix, which
     * shows whether that draw saved a matrix that must be restored.
     */
    private static boolean viewMatrixSaved;
    private static float[] defaultColor = {1, 1, 1, 1};
    private static engine.detail.Color clearColor;
    private static engine.detail.Color colorState;
    /**
     * Holds x, y, width and height from the latest opcode 5, after scaling by the view-model
     * matrix; a zero width and height mean the mask was turned off.
     */
    private static float[] clipRect;

    // Preallocated pools, reused every frame
    static {
        int i;
        for (i = 0; i < commandPool.length; i++) {
            commandPool[i] = new engine.detail.RenderCommand();
        }
        // The size passed is the pool length times a per-entry figure, for example 2048 * 64 =
        // 131072 for the command pool.
        MemoryManager.allocate(commandPool.length * 64);
        renderItemPool = new RenderItem[512];
        for (i = 0; i < renderItemPool.length; i++) {
            renderItemPool[i] = new RenderItem();
        }
        MemoryManager.allocate(renderItemPool.length * 256);
        listPool = new common.ObjectList[8];
        for (i = 0; i < listPool.length; i++) {
            listPool[i] = new common.ObjectList();
        }
        MemoryManager.allocate(listPool.length * 512);
        chunkPool = new common.ObjectList[64];
        for (i = 0; i < chunkPool.length; i++) {
            chunkPool[i] = new common.ObjectList();
        }
        MemoryManager.allocate(chunkPool.length * 256);
        spaceNodePool = new RenderSpace[64];
        for (i = 0; i < spaceNodePool.length; i++) {
            spaceNodePool[i] = new RenderSpace();
        }
        MemoryManager.allocate(chunkPool.length * 512);
        modelPool = new extend.Camera[64];
        for (i = 0; i < modelPool.length; i++) {
            modelPool[i] = new extend.Camera();
        }
        MemoryManager.allocate(chunkPool.length * 128);
        layerLists = new common.ObjectList[6];
        for (i = 0; i < layerLists.length; i++) {
            layerLists[i] = new common.ObjectList();
        }
        layerMatrixMaps = new common.ChainedHashMap[6];
        for (i = 0; i < layerMatrixMaps.length; i++) {
            layerMatrixMaps[i] = new common.ChainedHashMap();
        }
        matrixPool = new Matrix[64];
        for (i = 0; i < matrixPool.length; i++) {
            matrixPool[i] = new Matrix();
        }
        MemoryManager.allocate(matrixPool.length * 16 * 5);
        // 64 slots. pushState writes from index 1 upward and does not check the upper end.
        stateStack = new int[64];
        comparator = new ParticleComparator();
        renderArgs = new engine.detail.Variant[]{new engine.detail.Variant()};
        // Produces "invoke0" to "invoke6"; renderInvoke increments invokeDepth before the lookup,
        // so its first level uses "invoke1".
        invokeNames = new String[7];
        for (i = 0; i < invokeNames.length; i++) {
            invokeNames[i] = "invoke" + i;
        }
        clearColor = new engine.detail.Color(0, 0, 0, 100);
        center = new Vector3();
        colorState = new engine.detail.Color();
        clipRect = new float[4];
    }


    /**
     * Starts a new recording. Counters must be zeroed before addSpace runs, because addSpace takes
     * a node from spaceNodePool and init takes a command list from chunkPool. Each layer gets a
     * root space named "default" at index 0, which selectSpace and renderFrame rely on.
     */
    public static void resetRenderState() {
        // These counters are reset before addSpace runs, so the six root spaces take spaceNodePool
        // entries 0 to 5 and chunkPool entries 0 to 5.
        commandCount = 0;
        chunkIndex = 0;
        modelIndex = 0;
        spaceNodeIndex = 0;
        currentSpace = null;
        int i = 0;
        while (true) {
            common.ObjectList[] lists = layerLists;
            if (i < lists.length) {
                // The list is cleared before the root is added, so the duplicate check in addSpace
                // cannot reject "default".
                lists[i].clear();
                addSpace(i, null, "default");
                i++;
            } else {
                // Recording starts in the root of layer 0. lists still points at layerLists here,
                // so this is that layer's "default" node.
                currentSpace = (RenderSpace) lists[0].get(0);
                currentGroup = "default";
                currentTag = null;
                currentLayer = 0;
                invokeDepth = 0;
                stackTop = 0;
                return;
            }
        }
    }

    /**
     * Prepares a replay without touching the recorded commands. Stored matrices and matrix slots
     * are released, and activeQueue goes back to the base list.
     */
    private static void resetFrame() {
        int i = 0;
        while (true) {
            common.ChainedHashMap[] maps = layerMatrixMaps;
            if (i < maps.length) {
                maps[i].clear();
                i++;
            } else {
                matrixIndex = 0;
                // Entry 0 is the base queue now assigned to activeQueue, so pushQueue hands out
                // entries from 1 upward.
                listIndex = 1;
                activeQueue = listPool[0];
                return;
            }
        }
    }

    /**
     * Returns null on odd (overlay) layers when the space has no model yet, because
     * getOrCreateModel creates models only on even layers.
     */
    public static extend.Camera getCurrentModel() {
        return currentSpace.getOrCreateModel();
    }

    public static void pushState(int state) {
        int[] stack = stateStack;
        // Pre-increment: the first push from stackTop 0 writes slot 1.
        int top = stackTop + 1;
        stackTop = top;
        stack[top] = state;
    }

    /**
     * Each queue method follows the same pattern. It takes the next pooled command, sets an opcode
     * and its arguments, and appends the command to currentSpace; executeCommands later dispatches
     * on that opcode.
     */
    public static void queueCenter(int x, int y) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 91;
        command.arg0 = x;
        command.arg1 = y;
        currentSpace.addCommand(command);
    }

    public static void queueColorRgb(int red, int green, int blue) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 27;
        command.arg0 = 3;
        command.arg1 = red;
        command.arg2 = green;
        command.arg3 = blue;
        currentSpace.addCommand(command);
    }

    public static void queueMask(int x, int y, int width, int height) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 5;
        command.arg0 = x;
        command.arg1 = y;
        command.arg2 = width;
        command.arg3 = height;
        currentSpace.addCommand(command);
    }

    /**
     * On replay, the last three values are divided by 255 (255 gives 1.0), while the first two are
     * passed unchanged.
     */
    public static void queueLightParams(int shadeDistance, int flatLightHalf, int red, int green, int blue) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 76;
        command.arg0 = shadeDistance;
        command.arg1 = flatLightHalf;
        command.arg2 = red;
        command.arg3 = green;
        command.arg4 = blue;
        currentSpace.addCommand(command);
    }

    /**
     * The flag is stored inverted: unscaled true gives arg3 0, which is replayed as-is; false
     * gives 1, which is divided by 256, so 512 becomes a translation of 2.0.
     */
    public static void queueTranslate(int x, int y, int z, boolean unscaled) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 23;
        command.arg0 = x;
        command.arg1 = y;
        command.arg2 = z;
        command.arg3 = unscaled ? 0 : 1;
        currentSpace.addCommand(command);
    }

    /**
     * percent true gives arg3 0 and a replay factor of 0.01, so 150 means 1.5; false gives 1 and a
     * factor of 1/25600, so 25600 means 1.0.
     */
    public static void queueScale(int x, int y, int z, boolean percent) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 25;
        command.arg0 = x;
        command.arg1 = y;
        command.arg2 = z;
        command.arg3 = percent ? 0 : 1;
        currentSpace.addCommand(command);
    }

    /**
     * As with translate, unscaled false stores arg4 1, and the angle is divided by 256 on replay;
     * 23040 becomes 90.
     */
    public static void queueRotate(int angle, int x, int y, int z, boolean unscaled) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 24;
        command.arg0 = angle;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = z;
        command.arg4 = unscaled ? 0 : 1;
        currentSpace.addCommand(command);
    }

    /**
     * Replayed as ShapeRenderer.drawArc with these values. filled selects the other drawing mode.
     */
    public static void queueDrawArc(int cx, int cy, int radius, int startAngle, int sweepAngle, boolean filled) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 11;
        command.arg0 = cx;
        command.arg1 = cy;
        command.arg2 = radius;
        command.arg3 = startAngle;
        command.arg4 = sweepAngle;
        command.arg5 = filled ? 1 : 0;
        currentSpace.addCommand(command);
    }

    public static void queueTextStyle(int size, int slot, int spacing, int baseline) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 40;
        command.arg0 = size;
        command.arg1 = slot;
        command.arg2 = spacing;
        command.arg3 = baseline;
        currentSpace.addCommand(command);
    }

    public static void queueNumberPrint(int value, int x, int y, int anchor) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 42;
        command.arg0 = value;
        command.arg1 = x;
        command.arg2 = y;
        command.arg3 = anchor;
        currentSpace.addCommand(command);
    }

    /**
     * Adds a pooled node to the layer's list, and init also gives the node a fresh command chunk.
     * Throws EngineException with code 4 for a repeated name or for a parent on another layer.
     */
    private static void addSpace(int layer, RenderSpace parent, String name) {
        common.ObjectList list = layerLists[layer];
        int i = 0;
        while (i < list.size()) {
            // Names are matched by comparing their hashCode values; a match throws before any pool
            // entry is used.
            if (((RenderSpace) list.get(i)).groupName.hashCode() != name.hashCode()) {
                i++;
            } else {
                throw new EngineException(4, "Duplicate space name " + name);
            }
        }
        // A null parent makes a root; otherwise the parent must belong to the same layer.
        if (parent == null || parent.layer == layer) {
            RenderSpace[] nodes = spaceNodePool;
            int nodeIndex = spaceNodeIndex;
            spaceNodeIndex = nodeIndex + 1;
            RenderSpace node = nodes[nodeIndex];
            node.init(layer, parent, name);
            list.add(node);
            return;
        }
        throw new EngineException(4, "Invalid space layer " + layer);
    }

    /**
     * Makes the named space current for the following queue calls; the lookup compares hash codes,
     * as in addSpace.
     */
    public static void selectSpace(int layer, String name) {
        common.ObjectList list = layerLists[layer];
        int i = 0;
        while (i < list.size()) {
            RenderSpace node = (RenderSpace) list.get(i);
            if (node.groupName.hashCode() != name.hashCode()) {
                i++;
            } else {
                currentSpace = node;
                return;
            }
        }
        // If no name matches, recording falls back to the layer's "default" root at index 0.
        currentSpace = (RenderSpace) list.get(0);
    }

    public static void queueModelDraw(extend.SingleModel model, int arg0, int arg1, int arg2, int arg3, int arg4) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 65;
        command.target = model;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        command.arg3 = arg3;
        command.arg4 = arg4;
        currentSpace.addCommand(command);
    }

    public static void queueComplexDraw(extend.LodModel model, int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 60;
        command.target = model;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        command.arg3 = arg3;
        command.arg4 = arg4;
        command.arg5 = arg5;
        command.arg6 = arg6;
        command.arg7 = arg7;
        currentSpace.addCommand(command);
    }

    /**
     * Only the first matrix stored under a name in a frame is kept; later calls for the same name
     * are ignored until resetFrame clears the maps.
     */
    private static void storeMatrix(int layer, String name, Matrix matrix) {
        common.ChainedHashMap map = layerMatrixMaps[layer];
        if (((Matrix) map.get(name)) == null) {
            Matrix stored = matrixPool[matrixIndex];
            matrixIndex++;
            map.put(name, stored);
            // The values are copied into a pooled matrix, so later changes to the context's matrix
            // do not reach the stored one.
            stored.fromMatrix(matrix);
        }
    }

    public static void queueButtonDraw(extend.Button button, int arg0, int arg1) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 51;
        command.target = button;
        command.arg0 = arg0;
        command.arg1 = arg1;
        currentSpace.addCommand(command);
    }

    /**
     * Converts a mask rectangle into the coordinates of the current view-model matrix, using only
     * scale (m00, m11) and translation (m03, m13); rotation terms are ignored.
     */
    private static void updateClipRect(AdaEGL20 egl, float x, float y, float width, float height) {
        // A zero or negative size only clears width and height, so (x, y) keep the values of the
        // previous rectangle.
        if (width <= 0 || height <= 0) {
            clipRect[2] = 0;
            clipRect[3] = 0;
            return;
        }
        Matrix viewModelMatrix = egl.getViewModelMatrix();
        clipRect[0] = (x * viewModelMatrix.m00) + viewModelMatrix.m03;
        clipRect[1] = (y * viewModelMatrix.m11) + viewModelMatrix.m13;
        clipRect[2] = width * viewModelMatrix.m00;
        clipRect[3] = height * viewModelMatrix.m11;
    }

    /**
     * Unlike the queue* command methods, this and the queueDraw methods run during replay; they
     * snapshot the current context state into a RenderItem for sorted drawing later.
     */
    public static void queueDetailDraw(AdaEGL20 egl, engine.detail.Mesh modelObject, engine.detail.ScratchBuffer meshState, String[] names) {
        // Once all 512 items of the current layer pair are in use, further draws are dropped
        // without notice.
        if (renderItemCount >= renderItemPool.length) {
            return;
        }
        RenderItem[] items = renderItemPool;
        int index = renderItemCount;
        renderItemCount = index + 1;
        RenderItem item = items[index];
        item.capture(egl);
        item.kind = 2;
        item.target = modelObject;
        item.payload = meshState;
        item.extra = names;
        activeQueue.add(item);
    }

    /**
     * Two-part binding. The recorded opcode 95 stores the view-model matrix under name when the
     * parent replays, and the child space added here then loads that matrix when it renders.
     */
    public static void queueBindMatrix(String name) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 95;
        command.target = name;
        // The layer is stored in the command because storeMatrix runs during replay, when
        // currentSpace no longer points at this space.
        command.arg0 = currentSpace.layer;
        currentSpace.addCommand(command);
        // Throws if name already exists in this layer, after the command has already been queued.
        addSpace(currentSpace.layer, currentSpace, name);
    }

    public static void queueTextPrint(String text, int x, int y, int anchor) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 41;
        command.target = text;
        command.arg0 = x;
        command.arg1 = y;
        command.arg2 = anchor;
        currentSpace.addCommand(command);
    }

    public static void queueAnimationDraw(extend.FrameAnimation animation, int arg0, int arg1, int arg2, int arg3) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 50;
        command.target = animation;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        command.arg3 = arg3;
        currentSpace.addCommand(command);
    }

    public static void queueStyledTextDraw(extend.StyledText text, int arg0, int arg1, int arg2, int arg3) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 43;
        command.target = text;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        command.arg3 = arg3;
        currentSpace.addCommand(command);
    }

    public static void queueObjectDraw(Sprite sprite, int arg0, int arg1, int arg2) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 32;
        command.target = sprite;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        currentSpace.addCommand(command);
    }

    public static void queueObjectNumberDraw(Sprite sprite, int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 30;
        command.target = sprite;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        command.arg3 = arg3;
        command.arg4 = arg4;
        command.arg5 = arg5;
        currentSpace.addCommand(command);
    }

    public static void queueObjectTextDraw(Sprite sprite, String text, int arg0, int arg1, int arg2, int arg3) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 31;
        command.target = sprite;
        command.extra = text;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        command.arg3 = arg3;
        currentSpace.addCommand(command);
    }

    public static void queueTrack(extend.PickableSprite tracker, int arg0, int arg1, int arg2) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 93;
        command.target = tracker;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        currentSpace.addCommand(command);
    }

    public static void queueColorDraw(int intensity, int red, int green, int blue) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 75;
        command.arg0 = intensity;
        command.arg1 = red;
        command.arg2 = green;
        command.arg3 = blue;
        currentSpace.addCommand(command);
    }

    /**
     * The name and object are passed through untouched to the ScriptBridge's drawCustom when
     * opcode 100 replays.
     */
    public static void queueGenericCall(String name, Object obj, int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 100;
        command.target = name;
        command.extra = obj;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        command.arg3 = arg3;
        command.arg4 = arg4;
        command.arg5 = arg5;
        command.arg6 = arg6;
        currentSpace.addCommand(command);
    }

    public static void queuePushMatrix() {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 21;
        currentSpace.addCommand(command);
    }

    public static void queuePopMatrix() {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 22;
        currentSpace.addCommand(command);
    }

    public static void queueSetTopRender(boolean topRender) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 6;
        // Stored inverted: topRender true gives 0, and opcode 6 turns 0 back into true.
        command.arg0 = topRender ? 0 : 1;
        currentSpace.addCommand(command);
    }

    public static void queueSetAddBlend(boolean addBlend) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 7;
        command.arg0 = addBlend ? 1 : 0;
        currentSpace.addCommand(command);
    }

    public static void queueDefineMask() {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 2;
        currentSpace.addCommand(command);
    }

    public static void queueStartMask() {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 3;
        currentSpace.addCommand(command);
    }

    public static void queueStopMask() {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 4;
        currentSpace.addCommand(command);
    }

    /**
     * The list object itself is kept, not a copy, so it must still hold the points when the frame
     * replays.
     */
    public static void queueSubList(common.ObjectList list, boolean filled) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 13;
        command.target = list;
        command.arg0 = filled ? 1 : 0;
        currentSpace.addCommand(command);
    }

    public static void queueEmitterDraw(ParticleEmitter emitter, int arg0, int arg1, int arg2, int arg3) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 70;
        command.target = emitter;
        command.arg0 = arg0;
        command.arg1 = arg1;
        command.arg2 = arg2;
        command.arg3 = arg3;
        currentSpace.addCommand(command);
    }

    /**
     * Replayed as ShapeRenderer.drawLine from (x1, y1) to (x2, y2).
     */
    public static void queueDrawLine(int x1, int y1, int x2, int y2) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 12;
        command.arg0 = x1;
        command.arg1 = y1;
        command.arg2 = x2;
        command.arg3 = y2;
        currentSpace.addCommand(command);
    }

    /**
     * Replayed as ShapeRenderer.drawRect.
     */
    public static void queueDrawRect(int x, int y, int width, int height, boolean filled) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 10;
        command.arg0 = x;
        command.arg1 = y;
        command.arg2 = width;
        command.arg3 = height;
        command.arg4 = filled ? 1 : 0;
        currentSpace.addCommand(command);
    }

    public static void queueCaptureMatrices() {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 94;
        currentSpace.addCommand(command);
    }

    /**
     * Runs a script function that records into a temporary space and replays it right away, in the
     * middle of the current replay. The pool counters are then wound back, so the temporary
     * commands, chunks and nodes are reused by later calls.
     */
    public static void renderInvoke(AdaEGL20 egl, String functionName, engine.detail.Variant registerArray) {
        boolean isTopLevel = !nestedRender;
        RenderSpace previousSpace = currentSpace;
        int savedSpaceNodeIndex = spaceNodeIndex;
        int savedChunkIndex = chunkIndex;
        int savedCommandCount = commandCount;
        // The layer's space count is saved so that spaces bound during the call can be popped
        // afterwards.
        int savedSpaceCount = layerLists[previousSpace.layer].size();
        
        renderArgs[0].assign(registerArray);
        // The temporary node is not added to any layer list, so it can be seen only through
        // currentSpace during the call.
        currentSpace = spaceNodePool[spaceNodeIndex];
        spaceNodeIndex = spaceNodeIndex + 1;
        invokeDepth = invokeDepth + 1;
        // init takes a chunk from chunkPool; that chunk is returned by restoring chunkIndex below.
        currentSpace.init(previousSpace.layer, previousSpace, invokeNames[invokeDepth]);
        
        // Only the outermost call sets nestedRender and currentEgl; nested calls leave them as
        // they are and must not clear them on return.
        if (isTopLevel) {
            nestedRender = true;
            currentEgl = egl;
        }
        
        currentRenderer.callFunction(functionName, renderArgs);
        // A null space list means that child spaces bound during the call are not visited by this
        // render.
        currentSpace.render(egl, null);
        invokeDepth = invokeDepth - 1;
        
        if (isTopLevel) {
            nestedRender = false;
            currentEgl = null;
        }
        
        // Winding back commandCount lets the next recording overwrite the commands queued during
        // the call.
        commandCount = savedCommandCount;
        chunkIndex = savedChunkIndex;
        spaceNodeIndex = savedSpaceNodeIndex;
        currentSpace = previousSpace;
        // Spaces the call bound are dropped from the layer list with the nodes handed back.
        while (layerLists[previousSpace.layer].size() > savedSpaceCount) {
            layerLists[previousSpace.layer].pop();
        }
    }

    /**
     * Kind 1: replay calls emitter.renderParticles with the given frame.
     */
    public static void queueDraw(AdaEGL20 egl, ParticleEmitter emitter, int frame) {
        if (renderItemCount >= renderItemPool.length) {
            return;
        }
        RenderItem item = renderItemPool[renderItemCount];
        renderItemCount = renderItemCount + 1;
        item.capture(egl);
        item.kind = 1;
        item.target = emitter;
        item.paramA = frame;
        activeQueue.add(item);
    }

    /**
     * flipY mirrors the captured matrix along Y before storage, for this sprite draw and for the
     * text, value and clip draws below.
     */
    public static void queueDrawWithId(AdaEGL20 egl, Sprite sprite, int frame) {
        if (renderItemCount >= renderItemPool.length) {
            return;
        }
        RenderItem item = renderItemPool[renderItemCount];
        renderItemCount = renderItemCount + 1;
        item.capture(egl);
        item.flipY();
        item.kind = 4;
        item.target = sprite;
        item.paramA = frame;
        activeQueue.add(item);
    }

    public static void queueDrawText(AdaEGL20 egl, Buffer2 textRenderer, String text) {
        if (renderItemCount >= renderItemPool.length) {
            return;
        }
        RenderItem item = renderItemPool[renderItemCount];
        renderItemCount = renderItemCount + 1;
        item.capture(egl);
        item.flipY();
        item.kind = 5;
        item.target = textRenderer;
        // The renderer's state is snapshotted, and replay restores it before drawing, so changes
        // made after queuing do not affect this text.
        item.payload = textRenderer.snapshot();
        item.extra = text;
        activeQueue.add(item);
    }

    public static void queueDrawValue(AdaEGL20 egl, Buffer2 textRenderer, int value) {
        if (renderItemCount >= renderItemPool.length) {
            return;
        }
        RenderItem item = renderItemPool[renderItemCount];
        renderItemCount = renderItemCount + 1;
        item.capture(egl);
        item.flipY();
        item.kind = 6;
        item.target = textRenderer;
        item.payload = textRenderer.snapshot();
        item.paramA = value;
        activeQueue.add(item);
    }

    /**
     * Kind 3: replay calls drawClip with clip and time, with overlayPass forced on for that call
     * so checkFrustum does not cull.
     */
    public static void queueDrawClip(AdaEGL20 egl, Animation2 animation, int clip, int time, common.ObjectList tags) {
        if (renderItemCount >= renderItemPool.length) {
            return;
        }
        RenderItem item = renderItemPool[renderItemCount];
        renderItemCount = renderItemCount + 1;
        item.capture(egl);
        item.flipY();
        item.kind = 3;
        item.target = animation;
        item.payload = tags;
        item.paramA = clip;
        item.paramB = time;
        activeQueue.add(item);
    }

    /**
     * Replays the recorded spaces once. The color and depth clears are skipped when skipClear is
     * true, and scaleX and scaleY scale only the overlay halves. Each layer pair renders its 3D
     * root, drains the base queue, then renders its overlay root and drains the base queue again.
     */
    public static void renderFrame(AdaEGL20 egl, ScriptBridge renderer, float scaleX, float scaleY, boolean skipClear) {
        int i;
        currentRenderer = renderer;
        // Must come before any space renders, because RenderSpace.render reads the matrix maps and
        // pushQueue reads listIndex.
        resetFrame();
        
        egl.glClearColor(clearColor.red, clearColor.green, clearColor.blue, clearColor.alpha);
        egl.glDepthMask(true);
        
        // These clears run once per frame; later pairs clear with a separate call at the top of
        // the loop.
        if (!skipClear) {
            egl.glClear(16640);
            egl.glClear(1024);
        }
        
        colorState.setArray(defaultColor);
        center.set(0, 0, 0);
        egl.setCenter(0, 0);
        
        // Layers come in pairs: a 3D pass followed by an orthographic overlay pass
        for (i = 0; i < layerLists.length; i += 2) {
            // Every pair after the first clears again, so each 3D pass starts from a fresh depth
            // state while keeping the color already drawn.
            if (i > 0) {
                egl.glDepthMask(true);
                egl.glClear(256);
            }
            
            ShaderRegistry.useShader("default");
            egl.setTopRender(false);
            egl.glDepthMask(true);
            egl.glDisable(3042);
            egl.setAddBlend(false);
            egl.loadIdentity();
            egl.setColor(defaultColor);
            opaquePass = true;
            overlayPass = false;
            // The item pool is reused per pair; earlier pairs have already drained their queues,
            // so no live item refers to the reused slots.
            renderItemCount = 0;
            
            common.ObjectList spaces = layerLists[i + 0];
            // Rendering the root visits the whole layer, because render recurses into every node
            // in the list whose parent is the current node.
            RenderSpace rootSpace = (RenderSpace) spaces.get(0);
            rootSpace.render(egl, spaces);
            // Items queued outside every model space collect in the base queue, drawn after
            // each layer.
            if (listPool[0].size() > 0) {
                drawOpaqueList(egl, listPool[0]);
                listPool[0].reset();
            }
            
            ShaderRegistry.useShader("default");
            egl.setTopRender(true);
            egl.glDepthMask(false);
            egl.glEnable(3042);
            egl.setAddBlend(false);
            // The overlay half switches to an orthographic projection and applies scaleX and
            // scaleY to its identity matrix.
            egl.useOrthoProjection();
            egl.loadIdentity();
            egl.scale(scaleX, scaleY, 1);
            egl.setColor(defaultColor);
            opaquePass = false;
            overlayPass = true;
            
            spaces = layerLists[i + 1];
            rootSpace = (RenderSpace) spaces.get(0);
            rootSpace.render(egl, spaces);
            if (listPool[0].size() > 0) {
                drawOpaqueList(egl, listPool[0]);
                listPool[0].reset();
            }
        }
        
        egl.setColor(defaultColor);
        opaquePass = false;
        overlayPass = true;
        // Clearing these means calls made after the frame, such as opcode 100, would find no
        // renderer.
        currentRenderer = null;
        currentCommand = null;
    }

    /**
     * Draws the items collected by one model space, sorted with ParticleComparator. Items are
     * drawn with depth writes off, blending on and opaquePass false. Afterwards the even-layer
     * state from renderFrame is restored: depth writes on, blending off, center at the origin.
     */
    private static void drawOpaqueList(AdaEGL20 egl, common.ObjectList renderItems) {
        egl.setTopRender(false);
        egl.glDepthMask(false);
        egl.glEnable(3042);
        egl.setAddBlend(false);
        egl.setCenter(0, 0);
        // Sorting happens before replay, so the order of the queue changes; the list is only
        // emptied later by the caller or by reset in pushQueue.
        renderItems.mergeSort(0, renderItems.size(), comparator);
        // The cache starts at the origin with add-blend false, matching the setCenter(0, 0) and
        // setAddBlend(false) above. Replay then calls setCenter and setAddBlend only when an item
        // differs from the previous one.
        RenderItem.resetCachedCenter();
        // Kept false during replay so code that checks isOpaquePass can tell a sorted item replay
        // from direct drawing.
        opaquePass = false;
        
        int i = 0;
        while (i < renderItems.size()) {
            ((RenderItem) renderItems.get(i)).replay(egl);
            i++;
        }
        
        // Brings back the flags of a 3D half. popQueue can also call this method during an overlay
        // pass, but overlayPass is not changed here.
        opaquePass = true;
        egl.setAddBlend(false);
        egl.setColor(defaultColor);
        egl.glDisable(3042);
        egl.glDepthMask(true);
        egl.setCenter(0, 0);
    }

    public static boolean isOpaquePass() {
        return opaquePass;
    }

    public static boolean isOverlayPass() {
        return overlayPass;
    }

    /**
     * The alpha byte is always set to 100, whatever the caller wants.
     */
    public static void setClearColor(int red, int green, int blue) {
        clearColor.setBytes(red, green, blue, 100);
    }

    public static void queueSetGroup(String group) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 90;
        command.target = group;
        currentSpace.addCommand(command);
    }

    public static void queueSetTag(String tag) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 80;
        command.target = tag;
        currentSpace.addCommand(command);
    }

    public static void queueSetLayer(int layer) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 81;
        command.arg0 = layer;
        currentSpace.addCommand(command);
    }

    public static void queueBillboard(boolean full, boolean keepScale) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 92;
        command.arg0 = full ? 1 : 0;
        command.arg1 = keepScale ? 1 : 0;
        currentSpace.addCommand(command);
    }

    public static void queueSetAlpha(int alphaPercent) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 28;
        command.arg0 = alphaPercent;
        currentSpace.addCommand(command);
    }

    public static void queueTextureOffset(int x, int y) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 77;
        command.arg0 = x;
        command.arg1 = y;
        currentSpace.addCommand(command);
    }

    /**
     * Shares the opcode with queueColorRgb. arg0 1 makes replay read the color from a Settings
     * slot.
     */
    public static void queueColorSlot(int slot) {
        int index = commandCount;
        commandCount = index + 1;
        engine.detail.RenderCommand command = commandPool[index];
        command.opcode = 27;
        command.arg0 = 1;
        command.arg1 = slot;
        currentSpace.addCommand(command);
    }

    public static String getCurrentTag() {
        return currentTag;
    }

    public static int getCurrentLayer() {
        return currentLayer;
    }

    /**
     * Returns 0 before any push, because slot 0 is never written.
     */
    public static int peekState() {
        return stateStack[stackTop];
    }

    /**
     * There is no lower-bound check, so calls must be paired with pushState.
     */
    public static void popState() {
        stackTop--;
    }

    /**
     * Maps the current pointer position through the matrix stored for the current space's name, if
     * one was stored this frame. Returns false and leaves (x, y, 0) unchanged when no matrix
     * exists.
     */
    public static boolean projectPointer(Vector3 outPos) {
        Matrix matrix = (Matrix) layerMatrixMaps[currentSpace.layer].get(currentSpace.groupName);
        outPos.set(InputQueue.getCurrentX(), InputQueue.getCurrentY(), 0);
        if (matrix != null) {
            // m33 is zeroed to mark the stored matrix as already inverted
            if (matrix.m33 == 1) {
                matrix.invert();
                matrix.m33 = 0;
            }
            // A second call in the same frame skips the inversion, because m33 is already 0.
            matrix.transform(outPos);
            return true;
        }
        return false;
    }

    /**
     * In an overlay pass every location counts as visible; otherwise the test uses the frustum
     * that RenderSpace.render built from the projection matrix.
     */
    public static boolean checkFrustum(Vector3 location, float radius) {
        if (isOverlayPass()) {
            return true;
        }
        return frustum.check(location, radius);
    }

    public static boolean isNestedRender() {
        return nestedRender;
    }

    public static ResourceChecker getCurrentCommand() {
        return currentCommand;
    }

    /**
     * A null argument is ignored, so this setter cannot clear the field; RenderItem.replay assigns
     * the field directly, and that can set it to null.
     */
    public static void setCurrentCommand(ResourceChecker command) {
        if (command != null) {
            currentCommand = command;
        }
    }

    /**
     * Does nothing outside renderInvoke. Inside it, viewMatrixSaved tells opcodes 50 and 65 to
     * restore this matrix after their draw.
     */
    public static void saveViewMatrix() {
        AdaEGL20 egl = currentEgl;
        if (egl == null) {
            return;
        }
        savedViewMatrix.fromMatrix(egl.getViewModelMatrix());
        viewMatrixSaved = true;
    }

    /**
     * Overlay passes copy the view-model matrix and 3D passes copy the model matrix. Both reuse
     * the same object, so the result is overwritten by the next call.
     */
    public static Matrix getSavedViewMatrix() {
        if (currentEgl != null) {
            if (isOverlayPass()) {
                savedViewMatrix.fromMatrix(currentEgl.getViewModelMatrix());
                return savedViewMatrix;
            }
            savedViewMatrix.fromMatrix(currentEgl.getModelMatrix());
            return savedViewMatrix;
        }
        return null;
    }

    /**
     * Returns the shared array itself, so later opcode 5 replays change what the caller holds.
     */
    public static float[] getClipRect() {
        return clipRect;
    }

    // Replays one queued command list against the GL state
    private static void executeCommands(AdaEGL20 egl, common.ObjectList commandList) {
        int commandIndex = 0;
        while (commandIndex < commandList.size()) {
            engine.detail.RenderCommand cmd = (engine.detail.RenderCommand) commandList.get(commandIndex);
            switch (cmd.opcode) {
                // Unknown opcodes are skipped, although their target is still cleared below.
                default:
                    break;
                case 2:
                    egl.defineMask();
                    break;
                case 3:
                    egl.startMask();
                    break;
                case 4:
                    egl.stopMask();
                    break;
                // One command both sets the stencil region and turns it on. A negative width or
                // height turns masking off instead, while a zero size still defines an empty mask.
                case 5:
                    updateClipRect(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                    if (cmd.arg2 >= 0 && cmd.arg3 >= 0) {
                        egl.defineMask();
                        extend.ShapeRenderer.drawRect(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, 6);
                        egl.startMask();
                        break;
                    } else {
                        egl.stopMask();
                        break;
                    }
                // Only direct 3D replay honors this; overlay passes and nested renders keep their
                // current top-render setting.
                case 6:
                    if (!isOverlayPass() && !isNestedRender()) {
                        boolean topRender = false;
                        if (cmd.arg0 == 0) {
                            topRender = true;
                        }
                        egl.setTopRender(topRender);
                        break;
                    }
                    break;
                case 7:
                    boolean addBlend = false;
                    if (cmd.arg0 == 1) {
                        addBlend = true;
                    }
                    egl.setAddBlend(addBlend);
                    break;
                case 10:
                {
                    // The filled flag picks between two drawing modes: arg4 0 gives mode 2, and
                    // any other value gives mode 6.
                    extend.ShapeRenderer.drawRect(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4 == 0 ? 2 : 6);
                    break;
                }
                case 11:
                {
                    extend.ShapeRenderer.drawArc(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5 == 0 ? 3 : 6);
                    break;
                }
                case 12:
                {
                    extend.ShapeRenderer.drawLine(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                    break;
                }
                case 13:
                {
                    common.ObjectList customList = (common.ObjectList) cmd.target;
                    extend.ShapeRenderer.drawPolyline(egl, customList, cmd.arg0 != 0 ? 4 : 2);
                    break;
                }
                case 21:
                {
                    egl.pushMatrix();
                    break;
                }
                case 22:
                {
                    egl.popMatrix();
                    break;
                }
                case 23:
                {
                    // arg3 1 means the values are in 1/256 units, so 128 gives 0.5; arg3 0 passes
                    // them through.
                    if (cmd.arg3 == 1) {
                        egl.translate(cmd.arg0 * 0.00390625f, cmd.arg1 * 0.00390625f, cmd.arg2 * 0.00390625f);
                        break;
                    } else {
                        egl.translate(cmd.arg0, cmd.arg1, cmd.arg2);
                        break;
                    }
                }
                case 24:
                {
                    // The rotation axis is never scaled; only the angle is divided by 256 when
                    // arg4 is 1.
                    float angle = cmd.arg4 == 1 ? cmd.arg0 * 0.00390625f : cmd.arg0;
                    egl.rotate(angle, cmd.arg1, cmd.arg2, cmd.arg3);
                    break;
                }
                case 25:
                {
                    // 1/25600 units when arg3 is 1, so 12800 gives 0.5; percentages otherwise, so
                    // 50 gives 0.5.
                    if (cmd.arg3 == 1) {
                        egl.scale(cmd.arg0 * 0.0000390625f, cmd.arg1 * 0.0000390625f, cmd.arg2 * 0.0000390625f);
                        break;
                    } else {
                        egl.scale(cmd.arg0 * 0.01f, cmd.arg1 * 0.01f, cmd.arg2 * 0.01f);
                        break;
                    }
                }
                case 27:
                {
                    // The current color is read first so the alpha set by an earlier opcode 28 is
                    // kept when only the RGB changes.
                    colorState.readFrom(egl);
                    // arg0 3 carries byte RGB, so 128 gives about 0.502; any other value, such as
                    // the 1 from queueColorSlot, reads the RGB from Settings slot arg1.
                    if (cmd.arg0 == 3) {
                        float r = cmd.arg1 * 0.003921569f;
                        float g = cmd.arg2 * 0.003921569f;
                        float b = cmd.arg3 * 0.003921569f;
                        colorState.set(r, g, b, colorState.alpha);
                    } else {
                        engine.detail.Color paletteColor = Settings.getSlot(cmd.arg1);
                        colorState.set(paletteColor.red, paletteColor.green, paletteColor.blue, colorState.alpha);
                    }
                    colorState.writeTo(egl);
                    break;
                }
                case 28:
                {
                    colorState.readFrom(egl);
                    // Only alpha changes: 50 gives 0.5 and the RGB stays as it was.
                    colorState.alpha = cmd.arg0 * 0.01f;
                    colorState.writeTo(egl);
                    break;
                }
                case 30:
                {
                    Sprite sprite = (Sprite) cmd.target;
                    sprite.drawNumber(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5);
                    break;
                }
                case 31:
                {
                    Sprite sprite = (Sprite) cmd.target;
                    sprite.drawText(egl, (String) cmd.extra, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                    break;
                }
                case 32:
                {
                    Sprite sprite = (Sprite) cmd.target;
                    sprite.drawFrameAt(egl, cmd.arg0, cmd.arg1, cmd.arg2);
                    break;
                }
                case 40:
                {
                    Buffer2.getInstance().configure(cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                    break;
                }
                case 41:
                {
                    Buffer2.getInstance().drawString(egl, (String) cmd.target, cmd.arg0, cmd.arg1, cmd.arg2);
                    break;
                }
                case 42:
                {
                    Buffer2.getInstance().drawNumber(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                    break;
                }
                case 43:
                {
                    ((extend.StyledText) cmd.target).draw(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                    break;
                }
                case 50:
                {
                    // Cleared so that only a saveViewMatrix call made during this draw causes the
                    // restore.
                    viewMatrixSaved = false;
                    ((extend.FrameAnimation) cmd.target).draw(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                    if (viewMatrixSaved) {
                        egl.setViewModelMatrix(savedViewMatrix);
                    }
                    break;
                }
                case 51:
                {
                    ((extend.Button) cmd.target).draw(egl, cmd.arg0, cmd.arg1);
                    break;
                }
                case 60:
                {
                    ((extend.LodModel) cmd.target).draw(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4, cmd.arg5, cmd.arg6, cmd.arg7);
                    break;
                }
                case 65:
                {
                    viewMatrixSaved = false;
                    ((extend.SingleModel) cmd.target).draw(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3, cmd.arg4);
                    if (viewMatrixSaved) {
                        egl.setViewModelMatrix(savedViewMatrix);
                    }
                    break;
                }
                case 70:
                {
                    ((ParticleEmitter) cmd.target).renderAt(egl, cmd.arg0, cmd.arg1, cmd.arg2, cmd.arg3);
                    break;
                }
                case 75:
                {
                    // Intensity is in units of 1/10000, so 10000 gives 1.0; the other three are
                    // bytes divided by 255.
                    float intensity = cmd.arg0 * 0.0001f;
                    float p1 = cmd.arg1 * 0.003921569f;
                    float p2 = cmd.arg2 * 0.003921569f;
                    float p3 = cmd.arg3 * 0.003921569f;
                    engine.detail.ShaderBatchRenderer.setVec4Arg(egl, intensity, p1, p2, p3);
                    break;
                }
                case 76:
                {
                    engine.detail.ShaderBatchRenderer.setLightParams(egl, cmd.arg0, cmd.arg1, cmd.arg2 * 0.003921569f, cmd.arg3 * 0.003921569f, cmd.arg4 * 0.003921569f);
                    break;
                }
                case 77:
                {
                    // Thousandths: 1000 gives an offset of 1.0.
                    float offsetX = cmd.arg0 * 0.001f;
                    float offsetY = cmd.arg1 * 0.001f;
                    engine.detail.ShaderBatchRenderer.setVec2Arg(egl, offsetX, offsetY);
                    break;
                }
                case 80:
                {
                    currentTag = (String) cmd.target;
                    break;
                }
                case 81:
                {
                    currentLayer = cmd.arg0;
                    break;
                }
                case 90:
                {
                    // The group is also recorded by RenderItem.capture and used as the shader name
                    // when the item replays.
                    currentGroup = (String) cmd.target;
                    ShaderRegistry.useShader(currentGroup);
                    break;
                }
                case 91:
                {
                    // Kept in the engine's center so RenderItem.capture can copy it, as well as
                    // being applied to the context.
                    center.set(cmd.arg0, cmd.arg1, 0);
                    egl.setCenter(cmd.arg0, cmd.arg1);
                    break;
                }
                case 92:
                {
                    common.BlendState.billboard(egl, cmd.arg0 == 1, cmd.arg1 == 1);
                    break;
                }
                case 93:
                {
                    ((extend.PickableSprite) cmd.target).track(egl, cmd.arg0, cmd.arg1, cmd.arg2);
                    break;
                }
                case 94:
                {
                    extend.NavMesh.captureMatrices(egl);
                    break;
                }
                case 95:
                {
                    // Stored under the layer recorded by queueBindMatrix, so the child space bound
                    // under the same name loads this matrix when it renders.
                    storeMatrix(cmd.arg0, (String) cmd.target, egl.getViewModelMatrix());
                    break;
                }
                case 100:
                {
                    // currentRenderer is set only for the length of renderFrame.
                    currentRenderer.drawCustom(egl, cmd);
                    break;
                }
            }
            // Drops the object reference once the command has run, so a pooled command does not
            // keep it after this replay.
            cmd.target = null;
            commandIndex = commandIndex + 1;
        }
    }

    /**
     * A snapshot of the context state at the moment of a draw during replay, plus what to draw, so
     * the draw can be sorted and redone later with the same state.
     */
    public static class RenderItem {
        public int kind;
        public Object target;
        public Object payload;
        public Object extra;
        public int paramA;
        public int paramB;
        public int stackIndex;
        public boolean addBlend;
        public int topRenderOff;
        public String group;
        public Vector3 center = new Vector3();
        public Matrix viewMatrix = new Matrix();
        public float[] color = new float[4];
        public float[] offset = new float[2];
        public ResourceChecker command;
        /**
         * Shared by all items while drawOpaqueList replays a list, so replay can skip setCenter
         * and setAddBlend calls that match the previous item.
         */
        public static Vector3 cachedCenter = new Vector3();
        public static boolean cachedAddBlend;

        public static void resetCachedCenter() {
            cachedCenter.set(0, 0, 0);
            cachedAddBlend = false;
        }

        /**
         * Copies the group, center, view matrix, color, top-render flag, state stack top,
         * add-blend flag, texture offset and current command from the engine and context at queue
         * time.
         */
        public void capture(AdaEGL20 egl) {
            group = RenderEngine.currentGroup;
            center.set(RenderEngine.center);
            viewMatrix.fromMatrix(egl.getViewModelMatrix());
            float[] tmp = egl.getColor();
            color[0] = tmp[0];
            color[1] = tmp[1];
            color[2] = tmp[2];
            color[3] = tmp[3];
            // Inverted encoding: 0 means top render was on, and replay then turns it on for this
            // item and off again afterwards.
            topRenderOff = egl.isTopRender() ? 0 : 1;
            stackIndex = peekState();
            addBlend = egl.isAddBlend();
            float[] tmp2 = engine.detail.ShaderBatchRenderer.getVec2Arg(egl);
            offset[0] = tmp2[0];
            offset[1] = tmp2[1];
            command = getCurrentCommand();
        }

        /**
         * Negates the second column of the matrix, which mirrors Y in the item's transform.
         */
        public void flipY() {
            this.viewMatrix.m01 = -this.viewMatrix.m01;
            this.viewMatrix.m11 = -this.viewMatrix.m11;
            this.viewMatrix.m21 = -this.viewMatrix.m21;
        }

        /**
         * Restores the captured state, draws according to kind, then undoes the texture offset and
         * top-render changes so the next item starts clean.
         */
        public void replay(AdaEGL20 egl) {
            ShaderRegistry.useShader(group);
            // Only x and y are compared and cached; the z of the center is not passed to
            // setCenter.
            boolean changeCenter = (center.x == cachedCenter.x && center.y == cachedCenter.y) ? false : true;
            if (changeCenter) {
                cachedCenter.x = center.x;
                cachedCenter.y = center.y;
                egl.setCenter(center.x, center.y);
            }
            egl.setViewModelMatrix(viewMatrix);
            egl.setColor(color);
            // An offset of (0, 0) is treated as no offset: nothing is set, and nothing is reset
            // after the draw.
            boolean changeOffset = (offset[0] == 0 && offset[1] == 0) ? false : true;
            if (changeOffset) {
                engine.detail.ShaderBatchRenderer.setVec2Arg(egl, offset[0], offset[1]);
            }
            if (addBlend != cachedAddBlend) {
                egl.setAddBlend(addBlend);
                cachedAddBlend = addBlend;
            }
            // Turned back off after the draw, so top render never leaks from one item to the next.
            if (topRenderOff == 0) {
                egl.setTopRender(true);
            }
            // Lets code run from this draw see the command that was current when the item was
            // queued.
            RenderEngine.currentCommand = command;
            switch (kind) {
                case 0:
                    CompositeEffect effect = (CompositeEffect) target;
                    effect.drawFrame(egl, paramA, paramB, (common.ObjectList) payload);
                    break;
                case 1:
                    ParticleEmitter emitter = (ParticleEmitter) target;
                    emitter.renderParticles(egl, paramA);
                    break;
                case 2:
                {
                    engine.detail.Mesh modelObject = (engine.detail.Mesh) target;
                    engine.detail.ScratchBuffer meshState = (engine.detail.ScratchBuffer) payload;
                    String[] names = (String[]) extra;
                    // Meshes without the blend flag write depth just for their own draw, inside
                    // the depth-write-off state that drawOpaqueList sets.
                    boolean depthWrite = !modelObject.hasBlendFlag();
                    if (depthWrite) {
                        egl.glDepthMask(true);
                    }
                    modelObject.drawPass(egl, meshState, names, false);
                    if (depthWrite) {
                        egl.glDepthMask(false);
                    }
                    break;
                }
                case 3:
                    Animation2 clipGroup = (Animation2) target;
                    // Makes checkFrustum return true during the clip draw, so its parts are not
                    // culled, and then sets the flag back to false.
                    overlayPass = true;
                    clipGroup.drawClip(egl, paramA, paramB, (common.ObjectList) payload);
                    overlayPass = false;
                    break;
                case 4:
                    Sprite sprite = (Sprite) target;
                    sprite.drawFrame(egl, paramA);
                    break;
                case 5:
                {
                    Buffer2 textRenderer = (Buffer2) target;
                    // Puts back the snapshot taken when the item was queued before drawing.
                    textRenderer.restore((byte[]) payload);
                    textRenderer.drawText(egl, (String) extra);
                    break;
                }
                case 6:
                {
                    Buffer2 textRenderer = (Buffer2) target;
                    textRenderer.restore((byte[]) payload);
                    textRenderer.drawValue(egl, paramA);
                    break;
                }
                default:
                    break;
            }
            // Clears the reference once the item is drawn; the engine's currentCommand still holds
            // it until the next replay or setter call.
            command = null;
            if (topRenderOff == 0) {
                egl.setTopRender(false);
            }
            if (changeOffset) {
                engine.detail.ShaderBatchRenderer.setVec2Arg(egl, 0, 0);
            }
        }
    }

    /**
     * A named node in one layer's space tree. Its commands are kept in chunks of 64 taken from
     * chunkPool. Child spaces are found by scanning the layer list for nodes whose parent is this
     * one.
     */
    public static class RenderSpace {
        /**
         * The chunks from chunkPool holding this space's commands, in recording order; init
         * empties the list before taking a fresh first chunk.
         */
        public common.ObjectList chunks = new common.ObjectList();
        public String groupName;
        /**
         * The queue pushQueue gave this space, and previousQueue is the one it replaced; popQueue
         * drains the first and restores the second.
         */
        public common.ObjectList innerQueue;
        public common.ObjectList previousQueue;
        public RenderSpace parent;
        public common.ObjectList commandQueue;
        public int layer;
        public extend.Camera model;

        public RenderSpace() {
        }

        /**
         * Walks only the ancestors, so a space's own model is not counted; the first ancestor that
         * has a model wins.
         */
        private extend.Camera findModel() {
            for (RenderSpace parent = this.parent; parent != null; parent = parent.parent) {
                extend.Camera m = parent.model;
                if (m != null) {
                    return m;
                }
            }
            return null;
        }

        /**
         * Only even (3D) layers get a model; on odd layers this returns the current field, null
         * unless set in some other way.
         */
        public extend.Camera getOrCreateModel() {
            if (model == null && layer % 2 == 0) {
                model = RenderEngine.modelPool[RenderEngine.modelIndex++];
                model.reset();
            }
            return model;
        }

        /**
         * Must run before any addCommand, because it sets up the first chunk that commandQueue
         * points at.
         */
        public void init(int layer, RenderSpace parent, String groupName) {
            this.parent = parent;
            this.layer = layer;
            this.groupName = groupName;
            this.chunks.clear();
            this.model = null;
            beginCommandBuffer();
        }

        /**
         * Order matters: the stored matrix is loaded, the queue is pushed, the frustum is rebuilt,
         * this space's commands replay, then the children render, and finally the queue is
         * drained. Children therefore see matrices stored by their parent's opcode 95.
         */
        public void render(AdaEGL20 egl, common.ObjectList spaceList) {
            if (!isNestedRender()) {
                egl.pushMatrix();
            }
            // Set only for spaces whose name was bound with queueBindMatrix and whose matrix was
            // stored this frame; other spaces inherit the current matrix.
            Matrix viewMatrix = (Matrix) layerMatrixMaps[layer].get(groupName);
            if (viewMatrix != null) {
                egl.setViewModelMatrix(viewMatrix);
            }
            pushQueue(egl);
            // Rebuilt after pushQueue, because model.apply can change the projection that
            // checkFrustum tests against.
            frustum.fromMatrix(egl.getProjectionMatrix());
            int i = 0;
            while (i < chunks.size()) {
                executeCommands(egl, (common.ObjectList) chunks.get(i));
                i++;
            }
            // Children are found by scanning the whole layer list, so each render costs time in
            // proportion to the number of spaces in that layer.
            if (spaceList != null) {
                int k = 0;
                while (k < spaceList.size()) {
                    RenderSpace child = (RenderSpace) spaceList.get(k);
                    if (child.parent == this) {
                        child.render(egl, spaceList);
                    }
                    k++;
                }
            }
            popQueue(egl);
            if (!isNestedRender()) {
                egl.popMatrix();
            }
        }

        /**
         * Takes the next chunk without a bounds check, clears it and appends it to this space's
         * chunk list.
         */
        private void beginCommandBuffer() {
            commandQueue = chunkPool[chunkIndex++];
            commandQueue.clear();
            chunks.add(commandQueue);
        }

        public void addCommand(engine.detail.RenderCommand cmd) {
            // A chunk holds at most 64 commands. When one is full, a new chunk starts and takes
            // another list from chunkPool.
            if (commandQueue.size() >= 64) {
                beginCommandBuffer();
            }
            commandQueue.add(cmd);
        }

        // Only the outermost space with a model collects render items for sorting
        private void pushQueue(AdaEGL20 egl) {
            // Starts a separate queue only for a space with a model and no ancestor model, so
            // draws in nested model spaces join their outermost model space's queue.
            if (model != null && findModel() == null) {
                innerQueue = listPool[listIndex++];
                innerQueue.reset();
                previousQueue = activeQueue;
                activeQueue = innerQueue;
                model.apply(egl);
            }
        }

        /**
         * The same test as pushQueue, so the pair stays balanced while neither the model field nor
         * any ancestor's model changes between the two calls.
         */
        private void popQueue(AdaEGL20 egl) {
            if (model != null && findModel() == null) {
                if (innerQueue.size() > 0) {
                    RenderEngine.drawOpaqueList(egl, innerQueue);
                }
                // Hands the list back to the pool, so the next sibling model space reuses the same
                // entry.
                listIndex--;
                activeQueue = previousQueue;
            }
        }
    }
}
