/*
 * Connects the script runtime to the engine. dispatchFunction picks a built-in script call by the
 * hash of its name and maps it onto render-queue commands, platform support views, storage, audio,
 * input, navigation and resource objects, writing any return value into one reused Variant.
 * drawCustom handles the generic commands the dispatcher queues by name, such as the preload
 * requests. The bridge also holds the current ResourceChecker scene, driven through loadScene,
 * pauseScene, resumeScene, releaseScene and callFunction; the sort callback uses callFunction to
 * compare elements through a script function. Downloaded bytes from the host are turned into text,
 * JSON or XML variant trees, saved files or unpacked folders. Static scratch lists, a buffer and a
 * vector are shared by every instance and refilled by later calls.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import common.Base64;
import common.BlendState;
import common.IntStack;
import common.ObjectList;
import common.ChainedHashMap;

import engine.detail.RenderCommand;
import engine.detail.Slot;
import engine.detail.Variant;
import engine.detail.VideoMemory;

import ext.Matrix;
import ext.Vector3;

import extend.Button;
import extend.DataStore;
import extend.DataTable;
import extend.FrameAnimation;
import extend.LodModel;
import extend.Camera;
import extend.PickableSprite;
import extend.NavMesh;
import extend.SingleModel;
import extend.StyledText;
import extend.TimedEffect;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

import shader.EffectShader;

public class ScriptBridge {
    /**
     * Shared by every ScriptBridge. The key-listing case hands this list out as its result unless
     * the script asks for a fresh list, so a later call of that case clears and refills the list
     * an earlier caller was given.
     */
    public static ObjectList reusableList;
    /**
     * Cleared and refilled by renderToResult, renderWithoutScale and the button-bounds case, each
     * of which then sets it as the result array; a result from one of them shares this list with
     * the next.
     */
    public static ObjectList scratchList;
    /**
     * Receives the raw integers written by Animation2.render before BlendState.toList turns them
     * into scratchList entries.
     */
    public static IntStack scratchBuffer;
    /**
     * Written by the matrix scale, translation and rotation cases and by the pointer projection
     * cases, each of which reads it straight back into the result or a script list.
     */
    public static Vector3 scratchVector;
    /**
     * Null until loadScene first runs; pauseScene, resumeScene and releaseScene check for null,
     * and callFunction treats null as having no active scene.
     */
    protected ResourceChecker currentScene;
    /**
     * The same Variant object is returned by every dispatch case that yields a value, so a caller
     * keeping a returned Variant across another call holds the object the next case writes into.
     */
    protected Variant result = new Variant();
    protected GameEngine host;
    
    static {
        // Runs once when the class loads, so the scratch objects exist before any instance or
        // static case uses them.
        reusableList = new ObjectList();
        scratchList = new ObjectList();
        scratchBuffer = new IntStack();

        scratchVector = new Vector3();
    }
    
    /**
     * The host supplies properties, download content, screen metrics, scale factors and the
     * platform support object used throughout dispatchFunction.
     */
    public ScriptBridge(final GameEngine host) {
        this.host = host;
    }
    
    public final String lookupValue(final String name) {
        return host.getProperty(name);
    }
    
    /**
     * Returns the host's answer unchanged; one dispatch case exposes it to scripts as a boolean.
     */
    public final boolean platformRequest(final String url) {
        return host.platformRequest(url);
    }
    
    /**
     * The arguments reach ResourceChecker.create in the order px, pz, py. The new checker is
     * stored in currentScene before load(name) runs, so currentScene already refers to it during
     * loading.
     */
    public final void loadScene(final String name, final int px, final int pz, final int py) {
        // The running scene is released before currentScene is replaced by the new one.
        releaseScene();
        (this.currentScene = ResourceChecker.create(this, px, pz, py, false)).load(name);
    }
    
    /**
     * Only an active scene is suspended; with no scene, or one that is not active, the call does
     * nothing.
     */
    public final void pauseScene() {
        if (this.currentScene != null && this.currentScene.isActive()) {
            this.currentScene.suspend();
        }
    }
    
    /**
     * Only a suspended scene is resumed; with no scene, or one in any other state, the call does
     * nothing.
     */
    public final void resumeScene() {
        if (this.currentScene != null && this.currentScene.isSuspended()) {
            this.currentScene.resume();
        }
    }
    
    /**
     * Needs an active scene; otherwise throw null raises a NullPointerException. The sort
     * comparator and the case that calls a script function by name both go through here, so they
     * fail the same way outside an active scene.
     */
    public final Variant callFunction(final String name, final Variant[] parameters) {
        if (this.currentScene == null || !this.currentScene.isActive()) {
            throw null;
        }
        return this.currentScene.call(name, parameters);
    }
    
    /**
     * currentScene keeps pointing at the released object afterwards, so later lifecycle calls go
     * by that object's own state.
     */
    public final void releaseScene() {
        if (this.currentScene != null) {
            this.currentScene.release();
        }
    }
    
    /**
     * Extracts the field that mask covers when it starts at bit index. For example, value=44
     * (101100), index=2, mask=7 gives (44 & 28) >> 2 = 3. The result stays in 0..mask only
     * while the field is below bit 31, because >> sign-extends. Java also takes the shift count
     * mod 32.
     */
    private int getBits(final int value,final int index,final int mask){
        return (value&(mask<<index))>>index;
    }
    
    /**
     * Clears the field, then ORs in bits. bits is not masked, so it must fit within mask or
     * it spills into the neighbouring bits. For example, value=44, index=2, mask=7, bits=5 gives
     * (44 & ~28) | 20 = 32 | 20 = 52.
     */
    private int setBits(final int value,final int index,final int mask,final int bits){
        return (value&~(mask<<index))|(bits<<index);
    }

    /**
     * Elements keep their source order and each is converted by its JSON kind; a JSON null becomes
     * an empty Variant so positions stay aligned. Example: [1, null, "x"] gives a list of 1, an
     * empty Variant and "x".
     */
    private Variant fromJsonArray(final JsonArray array) throws IOException {
        final ObjectList list = new ObjectList();
        for (int i = 0; i < array.size(); ++i) {
            final JsonElement element = array.get(i);
            if (element.isJsonPrimitive()) {
                list.add(this.fromJsonPrimitive(element.getAsJsonPrimitive()));
            }
            if (element.isJsonObject()) {
                list.add(this.fromJsonObject(element.getAsJsonObject()));
            }
            if (element.isJsonArray()) {
                list.add(this.fromJsonArray(element.getAsJsonArray()));
            }
            if (element.isJsonNull()) {
                list.add(new Variant());
            }
        }
        return new Variant(list);
    }
    
    /**
     * Each member becomes a two-element list of key and converted value, and all pairs are
     * gathered in one list in the order Gson's entrySet yields them. Example: {"a":1,"b":[true]}
     * gives [["a",1],["b",[true]]].
     */
    private Variant fromJsonObject(final JsonObject json) throws IOException {
        final Iterator<Map.Entry<String, JsonElement>> iterator = json.entrySet().iterator();
        final ObjectList list = new ObjectList();
        while (iterator.hasNext()) {
            final Map.Entry<String, JsonElement> entry = iterator.next();
            final ObjectList pair = new ObjectList();
            pair.add(new Variant(entry.getKey()));
            final JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) {
                pair.add(this.fromJsonPrimitive(value.getAsJsonPrimitive()));
            }
            if (value.isJsonObject()) {
                pair.add(this.fromJsonObject(value.getAsJsonObject()));
            }
            if (value.isJsonArray()) {
                pair.add(this.fromJsonArray(value.getAsJsonArray()));
            }
            if (value.isJsonNull()) {
                pair.add(new Variant());
            }
            list.add(new Variant(pair));
        }
        return new Variant(list);
    }
    
    /**
     * Numbers are read with getAsInt, so 2.5 comes back as 2. A primitive that is none of the
     * three kinds gives an empty Variant.
     */
    private Variant fromJsonPrimitive(final JsonPrimitive primitive) throws IOException {
        if (primitive.isBoolean()) {
            return new Variant(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            return new Variant(primitive.getAsInt());
        }
        if (primitive.isString()) {
            return new Variant(primitive.getAsString());
        }
        return new Variant();
    }
    
    /**
     * Builds [name], [name, text] or [name, [child, ...]] recursively. Attributes are not read,
     * and when an element has child elements any text beside them is dropped. Example:
     * <r><a>x</a><b/></r> gives ["r", [["a","x"],["b"]]].
     */
    private Variant fromXmlElement(final Element element) {
        final ObjectList list = new ObjectList();
        list.add(new Variant(element.getName()));
        final List children = element.elements();
        Variant variant = null;
        // With no child elements and no content at all, the list holds only the name, so the
        // caller finds no second entry.
        if (children.size() == 0) {
            if (element.hasContent()) {
                variant = new Variant(element.getText());
                list.add(variant);
            }
        }
        else {
            final ObjectList childList = new ObjectList();
            for (int i = 0; i < children.size(); ++i) {
                childList.add(this.fromXmlElement((Element)children.get(i)));
            }
            variant = new Variant(childList);
            list.add(variant);
        }
        return new Variant(list);
    }
    
    /**
     * Pads the list with empty Variants until indices n, n+1 and n+2 exist, then stores each
     * component with Math.round. Example: a list of size 1 and n=2 gains four entries to reach
     * size 5; components 1.6, -0.5 and 2.4 are stored as 2, 0 and 2.
     */
    private void writeVector(final Vector3 vector, final ObjectList list, final int n) {
        while (list.size() < n + 3) {
            list.add(new Variant());
        }
        ((Variant) list.get(n + 0)).setNumber(Math.round(vector.x));
        ((Variant) list.get(n + 1)).setNumber(Math.round(vector.y));
        ((Variant) list.get(n + 2)).setNumber(Math.round(vector.z));
    }
    
    /**
     * A negative frame uses the animation's current frame and a negative time its current time;
     * otherwise time is multiplied by 100, so 12 becomes 1200. The last argument is true exactly
     * when a time was given. An empty render sets result to null instead of an empty array.
     */
    private void renderToResult(final extend.Animation2 anim, final int frame, final int time) {
        final IntStack scratchBuffer = ScriptBridge.scratchBuffer;
        final ObjectList scratchList = ScriptBridge.scratchList;
        scratchBuffer.clear();
        scratchList.clear();
        anim.render(scratchBuffer, (frame < 0) ? anim.frame : frame, (time < 0) ? anim.time : (100 * time), time >= 0);
        if (scratchBuffer.size() > 0) {
            BlendState.toList(scratchBuffer, scratchList);
            this.result.setArray(scratchList);
        }
        else {
            this.result.setNull();
        }
    }
    
    public void drawCustom(final AdaEGL20 gl, final RenderCommand command) {
        // Commands are matched by the String.hashCode() of their name, as in dispatchFunction. A
        // name queued through RenderEngine.queueGenericCall needs a case here with its exact hash,
        // or it throws EngineException 3.
        switch (((String) command.target).hashCode()) {
            // Draws the table's image at the table's own current frame, with arg0 to arg4 passed
            // through; the stretched case below uses the same arguments without a frame.
            case -1128444550: {
                final DataTable dataTable = (DataTable) command.extra;
                Sprite.drawScaled(gl, dataTable.getImage(), dataTable.frame, command.arg0, command.arg1, command.arg2, command.arg3, command.arg4);
                break;
            }
            case -987316338: {
                Sprite.drawStretched(gl, ((DataTable) command.extra).getImage(), command.arg0, command.arg1, command.arg2, command.arg3, command.arg4);
                break;
            }
            case 1833080277: {
                ((Module) command.extra).preload(gl);
                break;
            }
            case 1579395282: {
                ((Sprite) command.extra).preload(gl);
                break;
            }
            case 1456047995: {
                ((Animation2) command.extra).preload(gl, command.arg0, null);
                break;
            }
            case -1062216066: {
                ((CompositeEffect) command.extra).preload(gl, command.arg0, null);
                break;
            }
            default:
                throw new EngineException(3, "Don't find customDraw: " + command.target);
        }
    }

    /**
     * Returns whatever AdaResource.setFileContent reports; any exception is printed to standard
     * output and reported as false, so callers never see it thrown.
     */
    public static boolean saveFile(final byte[] data, final String path) {
        try {
            return AdaResource.setFileContent(path, data, false);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
            return false;
        }
    }

    /**
     * Behaves like renderToResult, including the 100-times time scaling and the null result for
     * empty output, except that render gets no flag saying whether a time was given.
     */
    private void renderWithoutScale(final extend.Animation2 anim, final int frame, final int time) {
        final IntStack scratchBuffer = ScriptBridge.scratchBuffer;
        final ObjectList scratchList = ScriptBridge.scratchList;
        scratchBuffer.clear();
        scratchList.clear();
        anim.render(scratchBuffer, (frame < 0) ? anim.frame : frame, (time < 0) ? anim.time : (100 * time));
        if (scratchBuffer.size() > 0) {
            BlendState.toList(scratchBuffer, scratchList);
            this.result.setArray(scratchList);
        }
        else {
            this.result.setNull();
        }
    }

    /**
     * The download bytes are written to the fixed name "download.zip" in resource storage and
     * unpacked from there into targetDir. The finally block deletes that file whether or not
     * unpacking worked, and any exception along the way turns the result into false.
     */
    private boolean unzipDownload(final String targetDir) {
         boolean unzipped = true;
       try{
            AdaResource.setFileContent("download.zip", this.host.getDownloadContent(), false);
            BlendState.unzip("download.zip", targetDir);
            }
            catch(Exception ex){
                unzipped = false;
                ex.printStackTrace(System.out);
            }
            finally {
                AdaResource.deleteFile("download.zip");
            }
      return unzipped;
    }

    /**
     * An unknown charset name or any other failure prints the exception and returns null, which
     * the text case stores in result.
     */
    private String decodeText(final String charset) {
        String text = null;
       try{
            text = new String(this.host.getDownloadContent(), charset);
            }
            catch(Exception ex){
                ex.printStackTrace(System.out);
                text = null;
            }
      return text;
    }

    /**
     * Puts a backslash before each listed character so split and replaceAll treat the string
     * literally. Example: "a.b" becomes "a\.b". Characters outside the bracketed class pass
     * through unchanged.
     */
    private String escapeRegex(final String text) {
        return text.replaceAll("([\\\\|\\(\\)\\{\\}\\,\\.\\+\\-\\$\\[\\]\\^\\*\\?])", "\\\\$1");
    }

    /**
     * The top level must be a JSON object. A top-level array, malformed text or empty content
     * fails inside the try, so the exception is printed and null is returned.
     */
    private Variant parseJsonText(final String charset) {
        try {
            return this.fromJsonObject(new Gson().fromJson(new InputStreamReader(new ByteArrayInputStream(this.host.getDownloadContent()), charset), JsonObject.class));
        }
        catch (Exception ex) {
            ex.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * The root element's name is dropped: the value at index 1 of its converted list, such as the
     * list of its children, is returned as a new Variant. A root with neither children nor text
     * has no index 1, so the get throws and null is returned.
     */
    private Variant parseXmlText(final String charset) {
        try {
            final InputSource inputSource = new InputSource(new ByteArrayInputStream(this.host.getDownloadContent()));
            inputSource.setEncoding(charset);
            SAXReader saxReader = new SAXReader();
            try {
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the parser does not know these features
            }
            ObjectList array = ((Variant)this.fromXmlElement(saxReader.read(inputSource).getRootElement()).getArray().get(1)).getArray();
            return new Variant(array);
        } catch (Exception ex){
            ex.printStackTrace(System.out);
            return null;
        }
    }

    // Runs the built-in script function whose name has the given hash; unknown names go to the platform.
    public Variant dispatchFunction(final ResourceChecker scene, final String name, final Variant[] array) {
        // Cases ending in break, and those returning this.result directly, hand back the shared
        // result; cases returning null give the script no value. Arguments are read by position
        // with no length check, so too few of them raise ArrayIndexOutOfBoundsException. Only the
        // hash is compared, never the name itself.
        switch (name.hashCode()) {
            case -2103450959:
                // The object and five ints are queued under the name "fillRange", with the two
                // unused integer slots set to 0; drawCustom must have a matching case when the
                // command is drawn.
                RenderEngine.queueGenericCall("fillRange", array[0].getObject(), array[1].getInt(), array[2].getInt(), array[3].getInt(), array[4].getInt(),
                        array[5].getInt(), 0, 0);
                return null;
            case -2090648763:
                // Takes a start index and a length. Example: ("engine", 1, 3) gives substring(1,
                // 4), which is "ngi"; a start plus length past the end throws
                // StringIndexOutOfBoundsException.
                this.result.setString(array[0].getString().substring(array[1].getInt(), array[1].getInt() + array[2].getInt()));
                break;
            case -2078359409:
                // UTF-8 is fixed and "+" decodes to a space; a malformed percent escape leaves
                // result null instead of raising.
                try {
                    this.result.setString(URLDecoder.decode(array[0].getString(), "UTF-8"));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case -2055969700:
                this.result.setObject(new FrameAnimation(array[0].getString(), array[1].getInt()));
                break;
            case -2055444833:
                RenderEngine.queuePushMatrix();
                return null;
            case -2055247305:
                BlendState.setSeed(array[0].getInt());
                return null;
            case -2055247304:
                BlendState.setSeed(array[0].getInt(), array[1].getInt());
                return null;
            case -2011758053:
                host.startDownload(array[0].getString());
                return null;
            case -2001811379: {
                // The separator is escaped so it matches literally. Example: ("a.b.c", ".") gives
                // ["a","b","c"]. String.split drops trailing empty strings, so ("a,b,", ",") gives
                // ["a","b"].
                String[] parts = array[0].getString().split(escapeRegex(array[1].getString()));
                ObjectList list = new ObjectList(parts.length + 1);
                for (int i = 0; i < parts.length; i++) {
                    list.add(new Variant(parts[i]));
                }
                this.result.setArray(list);
                break;
            }
            case -1990479772:
                RenderEngine.queueBillboard(array[0].getBoolean(), array[1].getBoolean());
                return null;
            case -1980250942:
                RenderEngine.queueStartMask();
                return null;
            case -1966667477:
                this.result.setNumber(BlendState.random(array[0].getInt()));
                break;
            case -1966667476:
                this.result.setNumber(BlendState.randomBetween(array[0].getInt(), array[1].getInt()));
                break;
            case -1934672952: {
                // The button is queued for drawing at offset 0,0 before update runs, and the
                // result is the number update returns, given whether the scene is in the
                // foreground. The next case does the same at a script-given offset.
                Button button = (Button) array[0].getObject();
                RenderEngine.queueButtonDraw(button, 0, 0);
                this.result.setNumber(button.update(scene.isForeground()));
                break;
            }
            case -1934672950: {
                Button button = (Button) array[0].getObject();
                RenderEngine.queueButtonDraw(button, array[1].getInt(), array[2].getInt());
                this.result.setNumber(button.update(scene.isForeground()));
                break;
            }
            case -1927375778:
                // This case and the one further down both call selectSpace, with index*2+1 here
                // and index*2+0 there, so index 3 gives 7 here and 6 there.
                RenderEngine.selectSpace(array[0].getInt() * 2 + 1, array[1].getString());
                return null;
            case -1921341406:
                host.setInputEnabled(false);
                return null;
            case -1905666138:
                // Plays with the second argument fixed to true; the next case takes that flag from
                // the script.
                Music.play(array[0].getString(), true);
                return null;
            case -1905666137:
                Music.play(array[0].getString(), array[1].getBoolean());
                return null;
            case -1873562991:
                ((LodModel) array[0].getObject()).loadLevels(array[1].getArray());
                return null;
            case -1846236208:
                Button.clearFocus();
                return null;
            case -1840651903:
                RenderEngine.queueTranslate(array[0].getInt(), array[1].getInt(), 0, true);
                return null;
            case -1840651902:
                RenderEngine.queueTranslate(array[0].getInt(), array[1].getInt(), array[2].getInt(), true);
                return null;
            case -1794594775:
                RenderEngine.queueSubList(array[0].getArray(), true);
                return null;
            case -1759097887:
                RenderEngine.queueDrawRect(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), true);
                return null;
            case -1746358411: {
                // The pointer position is divided by the host scale and rounded, so x 300 at scale
                // 1.5 gives 200. The raw pointer cases further down return it unscaled.
                float pointerX = InputQueue.getCurrentX();
                float scaleX = host.getScaleX();
                this.result.setNumber(Math.round(pointerX / scaleX));
                break;
            }
            case -1746357450: {
                float pointerY = InputQueue.getCurrentY();
                float scaleY = host.getScaleY();
                this.result.setNumber(Math.round(pointerY / scaleY));
                break;
            }
            case -1740089500:
                ((Button) array[0].getObject()).setResource(array[1].getString(), array[2].getInt());
                return null;
            case -1706595569:
                host.support.showWebView(array[0].getString(), array[1].getString());
                return null;
            case -1700757820:
                ((extend.Animation2) array[0].getObject()).setListener(array[1].getType() == 0 ? null : (ObjectList) array[1].getObject());
                return null;
            case -1590243855:
                AdaResource.useLanguage(array[0].getString());
                return null;
            case -1560965522:
                RenderEngine.selectSpace(array[0].getInt() * 2 + 0, array[1].getString());
                return null;
            case -1554351113:
                NavMesh.load(array[0].getString());
                return null;
            case -1545521604: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                this.result.setBoolean(anim.update());
                break;
            }
            case -1538362817:
                RenderEngine.queuePopMatrix();
                return null;
            case -1478424481:
                this.result.setObject(new SingleModel(array[0].getString(), array[1].getInt()));
                break;
            case -1469125751:
                RenderEngine.queueSetTopRender(array[0].getBoolean());
                return null;
            case -1454060139:
                this.result.setNumber(host.getNetworkState());
                break;
            case -1393179633: {
                // Replaces each "$" with "#" and each newline with "/n", so "a$b" followed by a
                // newline and "c" gives "a#b/nc". A later case returns the same data untouched,
                // and the input-view case turns "/n" and "/N" back into newlines.
                final String text = host.support.getViewData();
                if (text == null) {
                    this.result.setNull();
                }
                else {
                    this.result.setString(text.replaceAll("\\$", "#").replaceAll("\n", "/n"));
                }
                return this.result;
            }
            case -1378018409:
                // Queries the current model at the three given coordinates and returns
                // BlendState's array as the result.
                this.result.setArray(BlendState.queryGroundPoint(RenderEngine.getCurrentModel(), array[0].getInt(), array[1].getInt(), array[2].getInt()));
                break;
            case -1358282018:
                this.host.support.hideInputView();
                return null;
            case -1347213752:
                ((Matrix) array[0].getObject()).getScale(scratchVector);
                scratchVector.mult(100.0F);
                writeVector(scratchVector, array[1].resolve().getArray(), array[2].getInt());
                return null;
            case -1320569657:
                DataStore.removeValue(array[0].getString());
                return null;
            case -1249449123:
                // With one argument the rotation axis is fixed at 0,0,1; the next case takes all
                // four values from the script.
                RenderEngine.queueRotate(array[0].getInt(), 0, 0, 1, false);
                return null;
            case -1249449120:
                RenderEngine.queueRotate(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), false);
                return null;
            case -1233137423:
                this.result.setNumber(host.getScreenWidth());
                break;
            case -1233136462:
                this.result.setNumber(host.getScreenHeight());
                break;
            case -1233135501:
                this.result.setNumber(host.getScreenDpi());
                break;
            case -1232834732:
                // The fourth argument goes to the host as the whole Variant rather than as a
                // number.
                this.result.setBoolean(host.sendRequest(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3]));
                break;
            case -1225625973:
                RenderEngine.queueTranslate(array[0].getInt(), array[1].getInt(), 0, false);
                return null;
            case -1225625972:
                RenderEngine.queueTranslate(array[0].getInt(), array[1].getInt(), array[2].getInt(), false);
                return null;
            case -1223786435: {
                // A missing property gives a null result instead of an empty string.
                String value = lookupValue(array[0].getString());
                if (value != null) {
                    this.result.setString(value);
                } else {
                    this.result.setNull();
                }
                return this.result;
            }
            case -1220648455:
                host.setLoading(array[0].getBoolean());
                return null;
            case -1172673532:
                // The one int argument is passed to the ChainedHashMap constructor as-is.
                this.result.setObject(new ChainedHashMap(array[0].getInt()));
                break;
            // Every cache and all ResourceChecker state are cleared before host.restart(), so
            // nothing from before survives the reload.
            case -1163155950:
                InputQueue.reset();
                RenderEngine.resetRenderState();
                this.host.context.skipSwap(2);
                Animation2.clearCache();
                CompositeEffect.clearCache();
                Module.clearCache();
                Music.stopAll();
                ParticleEmitter.clearCacheEntries();
                ItemTable.clearCache();
                ResourceChecker.clearAll();
                VideoMemory.clear();
                this.host.restart();
                return null;
            case -1146323782:
                RenderEngine.queueTrack((PickableSprite) array[0].getObject(), 0, 0, 0);
                return null;
            case -1146323779:
                RenderEngine.queueTrack((PickableSprite) array[0].getObject(), array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case -1142564935:
                AdaResource.deleteFile(array[0].getString());
                return null;
            case -1135134035:
                this.result.setObject(new StyledText(array[0].getString(), array[1], array[2].getInt(), array[3].getInt(), array[4].getInt(),
                        array[5].getInt()));
                break;
            case -1135134032:
                this.result.setObject(new StyledText(array[0].getString(), array[1].getString(), array[2], array[3].getInt(), array[4].getInt(),
                        array[5].getInt(), array[6].getInt(), array[7].getInt(), array[8].getInt()));
                break;
            case -1091333471:
                // Saves the host's current download content under the script's path and reports
                // saveFile's boolean.
                this.result.setBoolean(saveFile(host.getDownloadContent(), array[0].getString()));
                break;
            case -1042738811:
                // The mask is queued with 0, 0, -1, -1; the other mask case further down takes all
                // four values from the script.
                RenderEngine.queueMask(0, 0, -1, -1);
                return null;
            case -1004558794:
                host.support.showVideoView(array[0].getString(), array[1].getBoolean());
                return null;
            case -991651026:
                // Decodes the download as UTF-8; a failure leaves result holding null.
                this.result.setString(decodeText("UTF-8"));
                break;
            case -988292331:
                // The parse helpers print their exception and return null, which is what assign
                // receives on failure.
                this.result.assign(parseXmlText("UTF-8"));
                break;
            case -986560608:
                this.result.setBoolean(unzipDownload(array[0].getString()));
                break;
            case -967483636:
                this.result.assign(parseJsonText("UTF-8"));
                break;
            case -950088683:
                this.result.setObject(new TimedEffect(array[0].getString()));
                break;
            case -943415345:
                RenderEngine.saveViewMatrix();
                return null;
            case -937950537:
                try {
                    this.result.setString(URLEncoder.encode(array[0].getString(), "UTF-8"));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case -933553187:
                // Both of the last two values are multiplied by 1000 before reaching the host, so
                // 5 becomes 5000.
                host.connect(array[0].getString(), array[1].getInt(), array[2].getInt() * 1000, array[3].getInt() * 1000);
                return null;
            case -903520643:
                ((extend.Animation2) array[0].getObject()).setTime(array[1].getInt() * 100);
                return null;
            case -897212306:
                // The animation is loaded at once, while its preload is queued as
                // "preloadAnimation" for drawCustom with array[1] as its first integer.
                RenderEngine.queueGenericCall("preloadAnimation", Animation2.load(array[0].getString()), array[1].getInt(), 0, 0, 0, 0, 0, 0);
                return null;
            case -894746414:
                // Math.sqrt(10) is about 3.162, rounded to 3; a negative argument gives NaN, which
                // Math.round turns into 0.
                this.result.setNumber(Math.round((float) Math.sqrt(array[0].getInt())));
                break;
            case -891845361:
                // With two arguments the third scale component is fixed at 25600; the next case
                // takes it from the script.
                RenderEngine.queueScale(array[0].getInt(), array[1].getInt(), 25600, false);
                return null;
            case -891845360:
                RenderEngine.queueScale(array[0].getInt(), array[1].getInt(), array[2].getInt(), false);
                return null;
            case -863633313:
                this.result.setBoolean(DataStore.loadData());
                break;
            case -831972148:
                RenderEngine.setClearColor(array[0].getInt(), array[1].getInt(), array[2].getInt());
                return null;
            case -816500179: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                this.result.setNumber(anim.getFrame());
                break;
            }
            case -816175512:
                host.support.hideWebView();
                return null;
            case -807672899:
                // Searches from the index in array[2]; -1 means not found.
                this.result.setNumber(array[0].getString().indexOf(array[1].getString(), array[2].getInt()));
                break;
            case -804281613:
                this.result.setNumber(host.getFramePerSecond());
                break;
            case -799101026:
                RenderEngine.getCurrentModel().setFov(array[0].getInt());
                return null;
            case -788613009:
                try {
                    // new String uses the platform default charset, unlike the encoding case,
                    // which encodes UTF-8 bytes. Bad input leaves result null.
                    this.result.setString(new String(Base64.decode(array[0].getString())));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case -785566502:
                Button.setPendingResource(array[0].getString(), array[1].getInt());
                return null;
            case -764115704:
                ((Button) array[0].getObject()).setLocked(!array[1].getBoolean());
                return null;
            case -749990975:
                ((ChainedHashMap) array[0].getObject()).clear();
                return null;
            case -719616053:
                RenderEngine.queueSetTag(array[0].getString());
                return null;
            case -705675979:
                RenderEngine.queueTextStyle(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case -693133939: {
                // The position is read from currentScene before input and render state are reset,
                // so a current scene must exist. The named scene is then loaded through the host's
                // current state at that same position.
                int[] position = this.currentScene.getPosition();
                InputQueue.reset();
                RenderEngine.resetRenderState();
                this.host.context.skipSwap(2);
                this.host.setLoading(true);
                this.host.getCurrentState().loadScene(array[0].getString(), position[0], position[1], position[2]);
                return null;
            }
            case -692565051:
                // Returns atan2 of the first argument over the second, in degrees times 256.
                // Example: (1, 1) gives 45 degrees, so 11520.
                this.result.setNumber(Math.round((float) (Math.toDegrees(Math.atan2(array[0].getInt(), array[1].getInt())) * 256.0)));
                break;
            case -663360961:
                // The first argument is turned into a table name by ItemTable.getTableName; the
                // next case also fills the resolved list from array[2].
                this.result.assign(ItemTable.loadItem(ItemTable.getTableName(array[0].getInt()), array[1].getInt(), array[2].getBoolean()));
                break;
            case -663360960:
                this.result.assign(ItemTable.loadItemInto(ItemTable.getTableName(array[0].getInt()), array[1].getInt(), array[2].resolve().getArray(), array[3].getBoolean()));
                break;
            case -546811362:
                ((extend.Animation2) array[0].getObject()).setEnabled(array[1].getBoolean());
                return null;
            case -463879139:
                this.result.setBoolean(NavMesh.hasTriangleAt(array[0].getInt(), array[1].getInt()));
                break;
            case -455417496: {
                // Both strings are escaped. In a replacement a backslash quotes the next
                // character, so the escaped replacement is inserted literally. Example: ("a.b",
                // ".", "-") uses pattern "\." and replacement "\-", giving "a-b"; a "$" in the
                // replacement is inserted as "$".
                final String pattern = this.escapeRegex(array[1].getString());
                final String replacement = this.escapeRegex(array[2].getString());
                this.result.setString(array[0].getString().replaceAll(pattern, replacement));
                break;
            }
            case -453520785:
                // The matrix writes its translation into scratchVector, whose rounded components
                // writeVector stores at array[2] in the resolved list.
                writeVector(((Matrix) array[0].getObject()).getTranslation(scratchVector), array[1].resolve().getArray(), array[2].getInt());
                return null;
            case -381918848:
                RenderEngine.queueDrawRect(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), false);
                return null;
            case -371987544:
                writeVector(((Matrix) array[0].getObject()).getRotation(scratchVector), array[1].resolve().getArray(), array[2].getInt());
                return null;
            case -371755118:
                RenderEngine.queueColorSlot(1);
                return null;
            case -371755117:
                RenderEngine.queueColorSlot(array[0].getInt());
                return null;
            case -371755115:
                RenderEngine.queueColorRgb(array[0].getInt(), array[1].getInt(), array[2].getInt());
                return null;
            case -342368482: {
                DataTable table = (DataTable) array[0].getObject();
                // The table supplies both the image and the interval passed with the text and
                // three ints.
                RenderEngine.queueObjectTextDraw(table.getImage(), array[1].getString(), table.interval, array[2].getInt(), array[3].getInt(), array[4].getInt());
                return null;
            }
            case -318620366:
                host.uploadFile(array[0].getString());
                return null;
            case -299064051:
                RenderEngine.queueDrawLine(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case -295214299:
                RenderEngine.resetRenderState();
                // The script function is called with null parameters after the render state is
                // reset, which needs an active scene, and a paint is forced after it returns.
                callFunction(array[0].getString(), null);
                this.host.context.forcePaint();
                return null;
            case -277064392:
                RenderEngine.queueStopMask();
                return null;
            case -247726135:
                this.result.setNumber(ItemTable.countRows(ItemTable.getTableName(array[0].getInt())));
                break;
            case -211015951:
                Music.preload(array[0].getString(), false);
                return null;
            case -210896415:
                // Two more swaps are skipped here than in the state-change cases before the host
                // exits.
                this.host.context.skipSwap(4);
                this.host.exitApplication();
                return null;
            case -185436287:
                this.result.setObject(new Button(array[0].getString(), array[1].getInt()));
                break;
            case -185436286:
                this.result.setObject(new Button(array[0].getInt(), array[1].getInt(), array[2].getInt()));
                break;
            case -169624391:
                // When projectPointer reports false, x is divided by the host scale; when it
                // reports true the projected value is used as is. Either way the value is rounded
                // into the result.
                if (!RenderEngine.projectPointer(scratchVector)) {
                    scratchVector.x /= host.getScaleX();
                }
                this.result.setNumber(Math.round(scratchVector.x));
                break;
            case -169623430:
                if (!RenderEngine.projectPointer(scratchVector)) {
                    scratchVector.y /= host.getScaleY();
                }
                this.result.setNumber(Math.round(scratchVector.y));
                break;
            case -136516174:
                this.result.setObject(new DataTable(array[0].getString(), array[1].getInt(), 0, false));
                break;
            case -73412601:
                ((StyledText) array[0].getObject()).bindTo(scene, array[1].getInt(), array[2].getInt(), array[3].getInt(), array[4].getInt());
                return null;
            case -61787980:
                this.renderToResult((extend.Animation2) array[0].getObject(), -1, -1);
                break;
            case -61787978:
                this.renderToResult((extend.Animation2) array[0].getObject(), array[1].getInt(), array[2].getInt());
                break;
            case -40305075:
                RenderEngine.queueRotate(array[0].getInt(), 0, 0, 1, true);
                return null;
            case -40305072:
                RenderEngine.queueRotate(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), true);
                return null;
            case -9374001:
                host.support.hideVideoView();
                return null;
            case 1437104:
                this.result.setNull();
                // result is nulled first, so a failed pick returns null; on success it holds the
                // number writeVertices returns after filling the resolved argument.
                if (NavMesh.pickGround(0.0F, 0.0F, 0.0F, false)) {
                    this.result.setNumber(NavMesh.writeVertices(array[0].resolve()));
                }
                return this.result;
            case 1437107:
                this.result.setNull();
                if (NavMesh.pickGround(array[0].getInt(), array[1].getInt(), array[2].getInt(), true)) {
                    this.result.setNumber(NavMesh.writeVertices(array[3].resolve()));
                }
                return this.result;
            case 1437109:
                NavMesh.requestPath(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), array[4].getInt());
                // Unlike the two pick cases, vertices are written and counted whatever requestPath
                // does.
                this.result.setNumber(NavMesh.writeVertices(array[5].resolve()));
                break;
            case 47615854:
                this.result.setObject(Slot.upsertByName((ObjectList) array[0].getObject(), array[1].getString(), array[2].getString()));
                break;
            case 47615856:
                this.result.setObject(Slot.upsert((ObjectList) array[0].getObject(), array[1].getString(), array[2].getInt(),
                        array[3].getString(), array[4].getInt()));
                break;
            case 69312342: {
                this.result.setNull();
                // The id of the picked sprite, or null when nothing is picked.
                final PickableSprite picked = PickableSprite.pick();
                if (picked != null) {
                    this.result.setNumber(picked.id);
                }
                return this.result;
            }
            case 70773923:
                RenderEngine.queueCaptureMatrices();
                return null;
            case 81078048: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                // Attaches the animation to the scene at 0,0,0 and returns update's boolean; the
                // next two cases take two or three coordinates from the script.
                anim.attach(scene, 0, 0, 0);
                this.result.setBoolean(anim.update());
                break;
            }
            case 81078050: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                anim.attach(scene, array[1].getInt(), array[2].getInt(), 0);
                this.result.setBoolean(anim.update());
                break;
            }
            case 81078051: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                anim.attach(scene, array[1].getInt(), array[2].getInt(), array[3].getInt());
                this.result.setBoolean(anim.update());
                break;
            }
            case 94848889:
                // The input is in 1/256 degree (0.00390625 is 1/256) and the output is scaled by
                // 256. Example: 15360 is 60 degrees, whose cosine 0.5 gives 128.
                this.result.setNumber(Math.round((float) (Math.cos(Math.toRadians(array[0].getInt() * 0.00390625F)) * 256.0)));
                break;
            case 103696816:
                this.result.setString(BlendState.md5(array[0].getString()));
                break;
            case 109441674:
                // Same units as the cosine case: 7680 is 30 degrees, whose sine 0.5 gives 128.
                this.result.setNumber(Math.round((float) (Math.sin(Math.toRadians(array[0].getInt() * 0.00390625F)) * 256.0)));
                break;
            case 123695623:
                RenderEngine.queueMask(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case 142479327:
                // The value is stored as the Variant argument itself, not read as a number or
                // string.
                DataStore.putValue(array[0].getString(), array[1]);
                return null;
            case 153060575:
                this.result.setBoolean(DataStore.selectData(array[0].getString()));
                break;
            case 157235680:
                host.setDownloadRequest(array[0].getString(), false);
                return null;
            case 186000466:
                BlendState.sleep(array[0].getInt());
                return null;
            case 188061737: {
                ObjectList list = array[0].getArray();
                // Sorts the whole list with a ScriptCallback, so every comparison runs the named
                // script function and needs an active scene.
                list.mergeSort(0, list.size(), new ScriptCallback(array[1].getString()));
                return null;
            }
            case 198845768:
                RenderEngine.getCurrentModel().accept((SingleModel) array[0].getObject());
                return null;
            case 207089077:
                this.result.setNumber(MemoryManager.getFreeBytes());
                break;
            case 212506438:
                RenderEngine.queueColorDraw(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case 246106838:
                this.result.setArray(RenderEngine.getCurrentModel().save());
                break;
            case 263664210:
                AdaResource.clearDirectory(array[0].getString());
                return null;
            case 271150167: {
                DataTable table = (DataTable) array[0].getObject();
                // The boolean argument is passed as 1 or 0 beside the table's image and interval.
                RenderEngine.queueObjectNumberDraw(table.getImage(), array[1].getInt(), array[2].getBoolean() ? 1 : 0, table.interval, array[3].getInt(),
                        array[4].getInt(), array[5].getInt());
                return null;
            }
            case 271926859: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                // The time is multiplied by 0.01 and truncated toward zero, so 2550 gives 25. The
                // duration case further down that multiplies by 0.01 does the same; the raw
                // duration case does not.
                this.result.setNumber((int) (anim.getTime() * 0.01F));
                break;
            }
            case 305246605:
                this.renderWithoutScale((extend.Animation2) array[0].getObject(), -1, -1);
                break;
            case 305246607:
                this.renderWithoutScale((extend.Animation2) array[0].getObject(), array[1].getInt(), array[2].getInt());
                break;
            case 337213420:
                this.result.setNumber(InputQueue.getCurrentX());
                break;
            case 337214381:
                this.result.setNumber(InputQueue.getCurrentY());
                break;
            case 351795863:
                try {
                    // The string is encoded as UTF-8 bytes before Base64, and false is passed
                    // through to Base64.encode.
                    this.result.setString(new String(Base64.encode(array[0].getString().getBytes("UTF-8"), false)));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case 357096402:
                this.result.assign(DataStore.getValue(array[0].getString()));
                break;
            case 376774597:
                RenderEngine.queueGenericCall("drawNinePanel", array[0].getObject(), array[1].getInt(), array[2].getInt(), array[3].getInt(),
                        array[4].getInt(), array[5].getInt(), 0, 0);
                return null;
            case 378410111:
                this.result.setNumber(host.getDownloadProgress());
                break;
            case 378902920:
                RenderEngine.queueSubList(array[0].getArray(), false);
                return null;
            case 398655557:
                this.result.setNumber(InputQueue.getGesture());
                break;
            case 414138742:
                this.result.setObject(Slot.upsertWithStyle((ObjectList) array[0].getObject(), array[1].getString(), array[2].getString(),
                        array[3].resolve(), array[4].getString(), array[5].getString()));
                break;
            case 414138744:
                this.result.setObject(Slot.upsertFull((ObjectList) array[0].getObject(), array[1].getString(), array[2].getInt(),
                        array[3].getString(), array[4].getInt(), array[5].resolve(), array[6].getString(), array[7].getString()));
                break;
            case 484543176:
                this.result.setBoolean(DataStore.saveData());
                break;
            case 488453731:
                this.result.setObject(new DataTable(array[0].getString(), -1, array[1].getInt(), true));
                break;
            case 537897587:
                this.result.setObject(new PickableSprite(array[0].getInt(), 0.0F, 0.0F, 0.0F, array[1].getInt()));
                break;
            case 537897589:
                this.result.setObject(new PickableSprite(array[0].getInt(), 0.0F, 0.0F, 0.0F, array[1].getInt(), array[2].getInt(),
                        array[3].getInt()));
                break;
            case 537897590:
                this.result.setObject(new PickableSprite(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), array[4].getInt()));
                break;
            case 537897592:
                this.result.setObject(new PickableSprite(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), array[4].getInt(),
                        array[5].getInt(), array[6].getInt()));
                break;
            case 553317626:
                InputQueue.reset();
                RenderEngine.resetRenderState();
                this.host.context.skipSwap(2);
                this.host.setLoading(true);
                this.host.nextState();
                return null;
            case 620836352:
                try {
                    // The Base64 text is decoded, run through BlendState.decode with the UTF-8
                    // bytes of the key, and read back as UTF-8; any failure leaves result null.
                    this.result.setString(new String(BlendState.decode(Base64.decode(array[0].getString()),
                            array[1].getString().getBytes("UTF-8")), "UTF-8"));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case 645343958:
                ((ChainedHashMap) array[0].getObject()).put(new Variant(array[1]), new Variant(array[2]));
                return null;
            case 653557831:
                RenderEngine.queueGenericCall("preloadModule", Module.load(array[0].getString()), 0, 0, 0, 0, 0, 0, 0);
                return null;
            case 667238461:
                RenderEngine.queueSetAddBlend(array[0].getBoolean());
                return null;
            case 681844558:
                this.result.setBoolean(platformRequest(array[0].getString()));
                break;
            case 699183305:
                ((StyledText) array[0].getObject()).setShadow(array[1].resolve(), array[2].getString(), array[3].getString());
                return null;
            case 715737934:
                // The gesture is reported only when the scene is in the foreground and no button
                // has focus; otherwise the result is 0.
                if (scene.isForeground() && Button.getFocused() == null) {
                    this.result.setNumber(InputQueue.getGesture());
                } else {
                    this.result.setNumber(0);
                }
                return this.result;
            case 779566483:
                ((Button) array[0].getObject()).setCallback(array[1].getType() == 0 ? null : (ObjectList) array[1].getObject());
                return null;
            case 800425561:
                ((ChainedHashMap) array[0].getObject()).remove(array[1]);
                return null;
            case 815830021:
                this.result.setBoolean(AdaResource.resourceIsExist(array[0].getString()));
                break;
            case 846228218:
                host.setDownloadRequest(array[0].getString(), true);
                return null;
            case 849995957:
                // The script name is stored under "sceneScript" before input and render state are
                // reset and the host switches to the "Game" state.
                Settings.putString("sceneScript", array[0].getString());
                InputQueue.reset();
                RenderEngine.resetRenderState();
                this.host.context.skipSwap(2);
                this.host.setLoading(true);
                this.host.switchState("Game", true);
                return null;
            case 867433675:
                Settings.setSlot(array[0].getInt(), array[1].getInt());
                return null;
            case 881070873:
                EffectShader.setEffectFile(array[0].getString());
                return null;
            case 893353273:
                this.result.setNumber(((ChainedHashMap) array[0].getObject()).size());
                break;
            case 927922184: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                this.result.setNumber((int) (anim.getDuration() * 0.01F));
                break;
            }
            case 968341736:
                RenderEngine.queueTextPrint(array[0].getString(), 0, 0, array[1].getInt());
                return null;
            case 968341738:
                RenderEngine.queueTextPrint(array[0].getString(), array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case 992586869:
                this.result.setArray(BlendState.queryPoint(RenderEngine.getCurrentModel(), array[0].getInt(), array[1].getInt(), array[2].getInt()));
                break;
            case 1002926804: {
                Camera camera = new Camera();
                camera.accept((SingleModel) array[0].getObject());
                this.result.setArray(camera.save());
                break;
            }
            case 1037696393:
                RenderEngine.getCurrentModel().setClipPlanes(array[0].getInt(), array[1].getInt());
                return null;
            case 1052606391:
                ((extend.Animation2) array[0].getObject()).attach(scene, 0, 0, 0);
                return null;
            case 1052606393:
                ((extend.Animation2) array[0].getObject()).attach(scene, array[1].getInt(), array[2].getInt(), 0);
                return null;
            case 1052606394:
                ((extend.Animation2) array[0].getObject()).attach(scene, array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case 1053982825: {
                DataTable table = (DataTable) array[0].getObject();
                RenderEngine.queueObjectDraw(table.getImage(), table.frame, 0, 0);
                return null;
            }
            case 1053982826:
                RenderEngine.queueObjectDraw(((DataTable) array[0].getObject()).getImage(), array[1].getInt(), 0, 0);
                return null;
            case 1053982827: {
                DataTable table = (DataTable) array[0].getObject();
                RenderEngine.queueObjectDraw(table.getImage(), table.frame, array[1].getInt(), array[2].getInt());
                return null;
            }
            case 1053982828:
                RenderEngine.queueObjectDraw(((DataTable) array[0].getObject()).getImage(), array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case 1101972379:
                this.result.setObject(new DataTable(array[0].getString(), -1, array[1].getInt(), false));
                break;
            case 1136899400:
                RenderEngine.queueTextureOffset(0, 0);
                return null;
            case 1136899402: {
                // screen coordinates to a -500..500 range around the screen centre
                int screenWidth = Settings.getInt("ScreenW");
                int screenHeight = Settings.getInt("ScreenH");
                // Example: ScreenW 800 and x 600 give (600-400)*1000/800 = 250; ScreenH 480 and y
                // 120 give (120-240)*1000/480 = -250, negated to 250. A stored width or height of
                // 0 makes the integer division throw ArithmeticException.
                RenderEngine.queueTextureOffset((array[0].getInt() - screenWidth / 2) * 1000 / screenWidth,
                        -((array[1].getInt() - screenHeight / 2) * 1000 / screenHeight));
                return null;
            }
            case 1156859363:
                RenderEngine.getCurrentModel().load(array[0]);
                return null;
            case 1158881376:
                Buffer2.getInstance().configure(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case 1169194103:
                RenderEngine.queueSetLayer(array[0].getInt());
                return null;
            case 1176175183:
                Music.playEffect(array[0].getString(), array[1].getBoolean());
                return null;
            case 1218259637:
                host.setOrientation(array[0].getInt(), array[1].getInt());
                return null;
            case 1218276405: {
                DataTable table = (DataTable) array[0].getObject();
                this.result.setNumber(table.getImage().getFrameAdvance(table.frame));
                break;
            }
            case 1218276406:
                this.result.setNumber(((DataTable) array[0].getObject()).getImage().getFrameAdvance(array[1].getInt()));
                break;
            case 1218290820: {
                DataTable table = (DataTable) array[0].getObject();
                this.result.setNumber(table.getImage().getFrameHeight(table.frame));
                break;
            }
            case 1218290821:
                this.result.setNumber(((DataTable) array[0].getObject()).getImage().getFrameHeight(array[1].getInt()));
                break;
            case 1232649432:
                RenderEngine.queueSetGroup("default");
                return null;
            case 1232649433:
                RenderEngine.queueSetGroup(array[0].getString());
                return null;
            case 1234737279:
                ((extend.Animation2) array[0].getObject()).setTime(array[1].getInt());
                return null;
            case 1239390427:
                this.result.setNumber(GameEngine.getFrameCount());
                break;
            case 1268465838:
                // The Variant stored under the key is copied into result with assign.
                this.result.assign((Variant) ((ChainedHashMap) array[0].getObject()).get(array[1]));
                break;
            case 1343431209:
                this.result.setNumber(((StyledText) array[0].getObject()).getLineCount());
                break;
            case 1388460608:
                this.result.setNumber(setBits(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt()));
                break;
            case 1392320946:
                RenderEngine.queueLightParams(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), array[4].getInt());
                return null;
            case 1412580017:
                RenderEngine.queueGenericCall("preloadComposite", CompositeEffect.load(array[0].getString()), array[1].getInt(), 0, 0, 0, 0, 0, 0);
                return null;
            case 1433735848:
                // The font set for measuring stays on the shared Buffer2 instance after the
                // call returns. The character-measuring case does the same.
                Buffer2.getInstance().configure(array[0].getInt(), -1, -1, -1);
                this.result.setNumber(Math.round(Buffer2.getInstance().measure(array[1].getString())));
                break;
            case 1442756237:
                DataStore.deleteData();
                return null;
            case 1443576061:
                RenderEngine.queueBindMatrix(array[0].getString());
                return null;
            case 1450650531:
                // The host writes the message into the shared result, which is then returned.
                host.handleMessage(this.result);
                break;
            case 1532187900:
                this.result.setObject(new LodModel(array[0].getString(), array[1].getInt()));
                break;
            case 1534176955:
                BlendState.setFrameRate(array[0].getInt());
                return null;
            case 1539951093:
                // Free bytes become whole units of 1048576, truncated, so 5,767,168 bytes give 5.
                this.result.setNumber((int) (AdaResource.getFreeSpace() / 1048576L));
                break;
            case 1562633074:
                Music.setVolume(array[0].getInt());
                return null;
            case 1581860384:
                RenderEngine.queueNumberPrint(array[0].getInt(), 0, 0, array[1].getInt());
                return null;
            case 1581860386:
                RenderEngine.queueNumberPrint(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt());
                return null;
            case 1583548528:
                Buffer2.getInstance().configure(array[0].getInt(), -1, -1, -1);
                this.result.setNumber(Math.round(Buffer2.getInstance().charWidth(array[1].getInt())));
                break;
            case 1601973143:
                Music.pause();
                return null;
            case 1613773016:
                try {
                    this.result.setString(Base64.encode(BlendState.decode(array[0].getString().getBytes("UTF-8"),
                            array[1].getString().getBytes("UTF-8")), false));
                } catch (Exception ex) {
                    this.result.setNull();
                }
                return this.result;
            case 1626490461:
                InputQueue.reset();
                // Script coordinates are multiplied by the host scale before queueing: (200, 100)
                // at scales 1.5 and 2 becomes (300, 200). The queue is reset first and consumed
                // right after.
                InputQueue.enqueue(Math.round(array[0].getInt() * host.getScaleX()), Math.round(array[1].getInt() * host.getScaleY()),
                        array[2].getInt());
                InputQueue.consume();
                return null;
            case 1647024290: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                // The time is set raw and then read back, so the result is whatever the animation
                // stores.
                anim.setTime(array[1].getInt());
                this.result.setNumber(anim.getTime());
                break;
            }
            case 1647024291: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                anim.blendTo(array[1].getInt(), array[2].getInt());
                this.result.setNumber(anim.getTime());
                break;
            }
            case 1655149287: {
                final Matrix matrix = RenderEngine.getSavedViewMatrix();
                // When the overlay pass is scaled, the returned matrix is divided by the host scale,
                // and the translation entries m03 and m13 are divided as well. This puts it in the
                // same units as the scaled pointer cases. The matrix from getSavedViewMatrix is
                // modified in place.
                if (RenderEngine.isOverlayPass()) {
                    final float sx = 1.0f / host.getScaleX();
                    final float sy = 1.0f / host.getScaleY();
                    matrix.scale(sx, sy, 1.0f);
                    matrix.m03 *= sx;
                    matrix.m13 *= sy;
                }
                this.result.setObject(matrix);
                break;
            }
            case 1675413508:
                RenderEngine.queueGenericCall("preloadImage", Sprite.load(array[0].getString()), 0, 0, 0, 0, 0, 0, 0);
                return null;
            case 1681701536:
                Music.seek(array[0].getInt());
                return null;
            case 1688160214: {
                String viewData = host.support.getViewData();
                if (viewData == null) {
                    this.result.setNull();
                } else {
                    this.result.setString(viewData);
                }
                return this.result;
            }
            case 1704062009:
                host.requestReview();
                return null;
            case 1714749573:
                Music.resume();
                return null;
            case 1761278761:
                RenderEngine.queueDrawArc(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), array[4].getInt(), true);
                return null;
            case 1845660682: {
                extend.Animation2 anim = (extend.Animation2) array[0].getObject();
                this.result.setNumber(anim.getDuration());
                break;
            }
            case 1878694584:
                Music.unload(array[0].getString());
                return null;
            case 1882134131:
                AdaResource.usePatch(array[0].getBoolean());
                // Patch mode is passed on first; only when it is turned on are the ResourceChecker
                // caches cleared.
                if (array[0].getBoolean()) {
                    ResourceChecker.clearAll();
                }
                return null;
            case 1910893181:
                RenderEngine.queueScale(array[0].getInt(), array[1].getInt(), 100, true);
                return null;
            case 1910893182:
                RenderEngine.queueScale(array[0].getInt(), array[1].getInt(), array[2].getInt(), true);
                return null;
            case 1931033070:
                InputQueue.reset();
                return null;
            case 1941500487:
                this.host.support.showInputView(array[0].getString().replaceAll("/N|/n", "\n"), array[1].getString(),
                        array[2].getInt(), array[3].getInt());
                return null;
            case 1948522691:
                this.result.setString(Music.getMusicPath());
                break;
            case 1949573067:
                this.result.setNumber(getBits(array[0].getInt(), array[1].getInt(), array[2].getInt()));
                break;
            case 1969938922:
                RenderEngine.queueDrawArc(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), array[4].getInt(), false);
                return null;
            case 1984998774:
                RenderEngine.queueCenter(array[0].getInt(), array[1].getInt());
                return null;
            case 2006572433:
                host.pauseGame();
                return null;
            case 2013521639:
                // Pushes 100 three times; the next case pushes one script-given value.
                GameEngine.pushLoad(100);
                GameEngine.pushLoad(100);
                GameEngine.pushLoad(100);
                return null;
            case 2013521640:
                GameEngine.pushLoad(array[0].getInt());
                return null;
            case 2036838439:
                RenderEngine.getCurrentModel().setLookAt(array[0].getInt(), array[1].getInt(), array[2].getInt(), array[3].getInt(), array[4].getInt(),
                        array[5].getInt());
                return null;
            case 2036994156:
                RenderEngine.queueDefineMask();
                return null;
            case 2039140921:
                host.resumeGame();
                return null;
            case 2046125781: {
                ChainedHashMap table = (ChainedHashMap) array[0].getObject();
                ObjectList list;
                // True gives a fresh list the caller can keep; false reuses the static
                // reusableList that the next such call clears.
                if (array[1].getBoolean()) {
                    list = new ObjectList();
                } else {
                    list = reusableList;
                }
                list.clear();
                ChainedHashMap.HashIterator cursor = table.keyIterator();
                while (cursor.hasNext()) {
                    list.add(cursor.next());
                }
                this.result.setArray(list);
                break;
            }
            case 2058609991: {
                ObjectList list = scratchList;
                list.clear();
                // The button's bounds are converted into the shared scratchList, which becomes the
                // result.
                BlendState.toList(((Button) array[0].getObject()).getBounds(), list);
                this.result.setArray(list);
                break;
            }
            case 2065786573:
                // Without an argument the alpha is fixed at 100.
                RenderEngine.queueSetAlpha(100);
                return null;
            case 2065786574:
                RenderEngine.queueSetAlpha(array[0].getInt());
                return null;
            default:
                // Names with no case here go to the platform support, which may fill result; if it
                // reports false the call fails with EngineException code 2.
                if (!host.support.invokeFunction(name, array, this.result)) {
                    throw new EngineException(2, "Invalid function :" + name);
                }
                return this.result;
        }
        return this.result;
    }
    
    // Orders two values by the boolean result of a script function.
    private class ScriptCallback implements common.OrderPredicate {
        /**
         * One two-element array is reused for every comparison; the two Variants created in the
         * constructor are replaced on first use.
         */
        private Variant[] args;
        private String functionName;
        
        public ScriptCallback(final String functionName) {
            this.args = new Variant[2];
            this.args[0] = new Variant();
            this.args[1] = new Variant();
            this.functionName = functionName;
        }
        
        @Override
        public boolean follows(final Object o, final Object o2) {
            final Variant[] args = this.args;
            args[0] = (Variant) o;
            args[1] = (Variant) o2;
            return ScriptBridge.this.callFunction(this.functionName, args).getBoolean();
        }
    }
}
