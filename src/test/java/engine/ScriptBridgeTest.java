package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import engine.detail.RenderCommand;
import engine.detail.Variant;

import java.io.StringReader;
import java.lang.reflect.Method;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

/**
 * The download-parsing natives rest on ScriptBridge's private converters; they are called here
 * directly, as the natives reach them only through a finished download.
 */
public class ScriptBridgeTest {
    private final ScriptBridge bridge = new ScriptBridge(null);

    private Variant convert(String name, Class<?> type, Object arg) throws Exception {
        Method m = ScriptBridge.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return (Variant) m.invoke(bridge, arg);
    }

    @Test
    public void jsonObjectsBecomeKeyValuePairs() throws Exception {
        JsonObject json = new Gson().fromJson(
                "{\"a\":1,\"b\":[true,null,\"s\",2.7,[]],\"c\":{\"d\":\"e\"},\"n\":null}", JsonObject.class);
        Variant v = convert("fromJsonObject", JsonObject.class, json);
        assertEquals("[[a,1],[b,[true,jsnull,s,2,[]]],[c,[[d,e]]],[n,jsnull]]", v.toString());
        Variant pair = (Variant) v.getArray().get(0);
        assertEquals(3, ((Variant) pair.getArray().get(0)).getType());
        assertEquals(2, ((Variant) pair.getArray().get(1)).getType());
    }

    @Test
    public void xmlElementsBecomeNamedLists() throws Exception {
        Element root = new SAXReader().read(new StringReader("<a><b>x</b><c/><d>t<e/></d></a>")).getRootElement();
        assertEquals("[a,[[b,x],[c],[d,[[e]]]]]", convert("fromXmlElement", Element.class, root).toString());
    }

    /** A generic call is replayed by the name that RenderEngine.queueGenericCall stored. */
    @Test
    public void unknownQueuedCallIsReportedByName() {
        RenderCommand command = new RenderCommand();
        command.target = "noSuchDraw";
        command.extra = new Object();
        try {
            bridge.drawCustom(null, command);
            fail("no EngineException");
        } catch (EngineException e) {
            assertEquals(3, e.code);
            assertEquals("Don't find customDraw: noSuchDraw", e.getMessage());
        }
    }
}
