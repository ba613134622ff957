/*
 * Saves one DataStore slot holding a number and a nested list, then changes it. Reloading the slot
 * must bring back only the saved values, and a slot never saved neither selects nor loads.
 */
package extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import common.ObjectList;

import engine.TableFiles;
import engine.detail.Variant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    @Test
    public void aSavedSlotLoadsBackAndDropsUnsavedValues() {
        TableFiles.init();
        DataStore.selectData("slot1");
        // Deleting right after selecting starts slot1 empty, whatever an earlier run stored.
        DataStore.deleteData();
        ObjectList items = new ObjectList();
        items.add(new Variant(true));
        items.add(new Variant("hi"));
        items.add(new Variant(new ObjectList()));
        items.add(new Variant());
        DataStore.putValue("level", new Variant(-12));
        DataStore.putValue("items", new Variant(items));
        assertTrue(DataStore.saveData());
        // These writes follow the save, so loading must bring level back to -12 and drop extra.
        DataStore.putValue("level", new Variant(13));
        DataStore.putValue("extra", new Variant(1));

        assertTrue(DataStore.selectData("slot1"));
        assertTrue(DataStore.loadData());
        assertEquals("-12", DataStore.getValue("level").toString());
        assertEquals("[true,hi,[],jsnull]", DataStore.getValue("items").toString());
        assertEquals(null, DataStore.getValue("extra"));

        assertFalse(DataStore.selectData("slot2"));
        assertFalse(DataStore.loadData());
    }
}
