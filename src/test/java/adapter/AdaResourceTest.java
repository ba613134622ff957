/*
 * Builds a small APK-style zip holding a resource map, one pack file and a language folder, and
 * points AdaResource at it through a context whose AssetManager reads that zip. The map lists
 * entries by name hash, each with a pack number and a byte offset. At each offset the pack holds a
 * 4-byte length and then the text. A test then reads packed entries, a missing name and a language
 * override, and the After method resets the static state for later tests.
 */
package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** AdaResource over an asset set with a resource.map, its 0000.pak and a language folder. */
@RunWith(RobolectricTestRunner.class)
public class AdaResourceTest {
    @After
    public void restore() {
        // Clears the static mapping and the language, then reinitializes from the default
        // application so that other tests don't see this test's zip.
        ReflectionHelpers.setStaticField(AdaResource.class, "resMapping", null);
        AdaResource.useLanguage(null);
        AdaResource.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns null when AdaResource finds nothing; otherwise it decodes the whole stream as UTF-8.
     */
    private static String read(String name) throws Exception {
        InputStream in = AdaResource.getResourceContent(name);
        return in == null ? null : new String(in.readAllBytes(), "UTF-8");
    }

    @Test
    public void packedEntriesComeThroughTheMapAndALanguageFolderOverridesThem() throws Exception {
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        DataOutputStream m = new DataOutputStream(map);
        // Entries, by hash: a.fs in pak 0, 3 bytes in, as a 4-byte length and its text; then a shader
        // longer than the pack buffer.
        String past = "y".repeat(300000);
        // The map's layout is an entry count, then three ints per entry: name hash, pack number,
        // offset.
        m.writeInt(2);
        for (int[] e : new int[][] { { "a.fs".hashCode(), 3 }, { "p.fs".hashCode(), 13 } }) {
            m.writeInt(e[0]);
            m.writeInt(0);
            // Offsets are 3 and 13: three filler bytes, then a.fs's 4-byte length and its 6 bytes
            // (3 + 4 + 6 = 13) put p.fs right after it.
            m.writeInt(e[1]);
        }
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pak);
        // The filler bytes make the first offset nonzero, so reading from the start of the pack
        // would return the wrong text.
        p.write(new byte[] { 9, 9, 9 });
        p.writeInt(6);
        p.writeBytes("packed");
        p.writeInt(past.length());
        p.writeBytes(past);

        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/resource.map"));
            zip.write(map.toByteArray());
            zip.putNextEntry(new ZipEntry("assets/0000.pak"));
            zip.write(pak.toByteArray());
            zip.putNextEntry(new ZipEntry("assets/fr/a.fs"));
            zip.write("fr".getBytes("UTF-8"));
        }
        // A fresh AssetManager gets the zip added through its hidden addAssetPath method, called
        // by reflection.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        // The wrapper overrides only getAssets, so initialize reads the map and pack from the test
        // zip.
        AdaResource.initialize(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });

        assertEquals("packed", read("a.fs"));
        assertTrue(past.equals(read("p.fs")));
        assertTrue(AdaResource.resourceIsExist("a.fs"));
        assertNull(read("b.fs"));
        assertFalse(AdaResource.resourceIsExist("b.fs"));
        // Once the language is set, assets/fr/a.fs is read in place of the packed a.fs entry.
        AdaResource.useLanguage("fr");
        assertEquals("fr", read("a.fs"));
    }
}
