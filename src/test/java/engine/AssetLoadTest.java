/*
 * Checks how asset loaders charge MemoryManager and VideoMemory. Each load costs the estimate in
 * TestAssets, and a repeated load returns the cached object. Clearing the caches returns every
 * byte. VideoMemory evicts assets left unused since the last counted frame, or throws
 * EngineException code 4 when it cannot. The tests also cover a one-key skeleton bone, the
 * overflow when poses are cached within one frame, and a code 1 rejection of a wrong version from
 * every loader. setUp empties each cache and video memory so every test starts level, and assets
 * are built with Bin.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import engine.detail.Mesh;
import engine.detail.Skeleton;
import engine.detail.VideoMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetLoadTest {
    @Before
    public void setUp() throws Exception {
        TableFiles.init();
        Settings.putInt("FramesPerSecond", 30);
        // The release call below computes what to give back from this 16 KiB budget, so the two
        // must change together.
        Settings.putInt("VideoMemory", 16);
        Animation2.clearCache();
        CompositeEffect.clearCache();
        Module.clearCache();
        ParticleEmitter.clearCacheEntries();
        VideoMemory.clear();
        VideoMemory.init();
        // Gives back what earlier tests reserved directly (shared index buffers).
        VideoMemory.release(16 * 1024 - VideoMemory.available());
        TestAssets.write();
    }

    /**
     * Returns the bytes MemoryManager lost during the load, so a cache hit or a lookup that loads
     * nothing counts 0.
     */
    private static int charge(Runnable load) {
        int free = MemoryManager.getFreeBytes();
        load.run();
        return free - MemoryManager.getFreeBytes();
    }

    @Test
    public void eachAssetLoadsChargesItsEstimateAndGivesItBackWhenCleared() {
        int free = MemoryManager.getFreeBytes();
        Sprite[] sprite = new Sprite[1];
        assertEquals(TestAssets.SPRITE, charge(() -> sprite[0] = Sprite.load("sheet.spr")));
        assertEquals(12, sprite[0].getFrameCount());
        assertEquals(8, sprite[0].getFrameAdvance(11));
        // A second load by the same name gives the same instance and charges nothing more.
        assertSame(sprite[0], Sprite.load("sheet.spr"));

        Module[] module = new Module[1];
        assertEquals(TestAssets.MODULE, charge(() -> module[0] = Module.load("hero.mod")));
        // The skeleton and the mesh are charged only when getSkeleton and getMesh first reach
        // them, not when the module loads.
        assertEquals(TestAssets.SKELETON, charge(() -> assertEquals(1, module[0].getSkeleton().getBoneCount())));
        assertEquals(TestAssets.MESH, charge(() -> assertFalse(module[0].getMesh().hasBlendFlag())));
        assertEquals(TestAssets.ANIMATION, charge(() -> assertEquals(2, Animation2.load("clip.ani").getLength(0))));
        assertEquals(TestAssets.COMPOSITE, charge(() -> assertEquals(2, CompositeEffect.load("fx.cmp").getSpriteCount())));
        ParticleEmitter[] particle = new ParticleEmitter[1];
        assertEquals(TestAssets.PARTICLE, charge(() -> {
            // The emitter comes from the owner and id pushed before getInstance. popId undoes the
            // pushId once the emitter is obtained.
            ParticleEmitter.pushOwner("fx.cmp", 1, 0);
            ParticleEmitter.pushId(1234);
            particle[0] = ParticleEmitter.getInstance();
            ParticleEmitter.popId();
        }));

        // A frame later nothing was used again, so everything may go.
        assertFalse(particle[0].isEvictable());
        // Counting a frame turns everything used only in the frame before into an eviction
        // candidate.
        GameEngine.countFrame();
        assertTrue(sprite[0].isEvictable() && module[0].isEvictable() && particle[0].isEvictable());
        Animation2.clearCache();
        CompositeEffect.clearCache();
        Module.clearCache();
        ParticleEmitter.clearCacheEntries();
        VideoMemory.clear();
        assertEquals(free, MemoryManager.getFreeBytes());
        // A cleared sprite object still exists but reports 0 frames, because its data is gone.
        assertEquals(0, sprite[0].getFrameCount());
    }

    @Test
    public void videoMemoryEvictsASpriteUnusedForAFrameAndOverflowsOtherwise() {
        // 4 KiB hold one test sprite (3648 bytes).
        Settings.putInt("VideoMemory", 4);
        VideoMemory.init();
        int start = VideoMemory.available();
        int free = MemoryManager.getFreeBytes();
        Sprite first = Sprite.load("sheet.spr");
        // After this frame is counted, loading sheet2 may evict the first sheet, whose frame count
        // then drops to 0.
        GameEngine.countFrame();
        Sprite.load("sheet2.spr");
        assertEquals(0, first.getFrameCount());
        // Free memory is down by exactly one sprite: the first sheet's charge was returned and
        // sheet2's was taken.
        assertEquals(free - TestAssets.SPRITE, MemoryManager.getFreeBytes());
        // A load that overflows is not kept, so a retry overflows too.
        for (int i = 0; i < 2; i++) {
            try {
                Sprite.load("sheet.spr");
                fail();
            } catch (EngineException e) {
                // Code 4 is the overflow error; sheet2 was used in this frame, so it cannot be
                // evicted to make room.
                assertEquals(4, e.code);
            }
        }
        VideoMemory.clear();
        // clear hands back every reservation, so the budget returns to where it started.
        assertEquals(start, VideoMemory.available());
    }

    @Test
    public void videoMemoryEvictsAllAReservationOverHalfItNeeds() {
        // 8 KiB hold two sprites, and 5000 bytes fit only once both are gone.
        Settings.putInt("VideoMemory", 8);
        VideoMemory.init();
        Sprite first = Sprite.load("sheet.spr");
        Sprite second = Sprite.load("sheet2.spr");
        GameEngine.countFrame();
        VideoMemory.reserve(5000);
        // Both sprites had to go for 5000 bytes to fit, so together they report 0 frames.
        assertEquals(0, first.getFrameCount() + second.getFrameCount());
        VideoMemory.release(5000);
    }

    @Test
    public void aBoneWithOneKeyHoldsItAfterThatKey() throws Exception {
        // Two looping frames; one root bone with one key of each kind at time 0: x 5, no turn.
        new Bin().i(0x78).z(false)
                .s(1).shorts().shorts().shorts().shorts().s(0, 2).z(true)
                .s(1).s(-1).f(0, 0, 0, 0, 0, 0).f(0, 1, 0, 1, 0, 1)
                .s(1).s(0, 5, 0, 0).s(1).s(0, 0, 0, 0, 32767)
                .f(10).save("one.skl");
        Skeleton one = Skeleton.load("one.skl");
        // Time 150 lies past the only key at 0, and element 12 of the pose data still holds the
        // key's x of 5.
        one.setPose(0, 150);
        assertEquals(5, one.getPose().getData()[12], 0);
    }

    @Test
    public void posesCachedThisFrameKeepTheirPlaceSoAnotherOverflows() throws Exception {
        // 16 looping segments of 64 frames over 64 bones: each segment's cache takes 266760 bytes
        // of the 4 MiB, so the 16th does not fit.
        Bin b = new Bin().i(0x78).z(false).s(16);
        for (int i = 0; i < 16; i++) b.shorts().shorts().shorts().shorts().s(0, 64).z(true);
        b.s(64);
        for (int i = 0; i < 64; i++) b.s(-1).f(0, 0, 0, 0, 0, 0).f(0, 1, 0, 1, 0, 1).s(0, 0);
        b.f(10).save("crowd.skl");
        // The frame is counted before loading, so every pose below is cached within one frame and
        // none can evict another.
        GameEngine.countFrame();
        Skeleton crowd = Skeleton.load("crowd.skl");
        try {
            for (int i = 0; i < 16; i++) crowd.setPose(i, 0);
            fail();
        } catch (EngineException e) {
            assertEquals(4, e.code);
        }
    }

    @Test
    public void eachLoaderRefusesAnotherVersion() throws Exception {
        new Bin().raw(TestAssets.sprite(111)).save("v.spr");
        new Bin().i(121).z(false, false).names().save("v.mod");
        new Bin().i(151).names().names().s(0).save("v.ani");
        new Bin().i(101).save("v.cmp");
        // Each header is one past what these tests otherwise write, such as 0x79 for skeletons
        // written elsewhere here with 0x78.
        new Bin().i(0x79).z(false).save("v.skl");
        new Bin().i(0x79).save("v.msh");
        // Emitters are found by a pushed numeric id, so the bad version file is named 1235.pe.
        new Bin().i(101).save("1235.pe");
        Runnable[] loads = {
            () -> Sprite.load("v.spr"), () -> Module.load("v.mod"), () -> Animation2.load("v.ani"),
            () -> CompositeEffect.load("v.cmp"), () -> Skeleton.load("v.skl"), () -> Mesh.load("v.msh"),
            () -> {
                ParticleEmitter.pushId(1235);
                try {
                    ParticleEmitter.getInstance();
                } finally {
                    ParticleEmitter.popId();
                }
            }
        };
        for (Runnable load : loads) {
            try {
                load.run();
                fail();
            } catch (EngineException e) {
                // Every loader must throw, since fail follows each run, and every one must use
                // code 1 for a version it refuses.
                assertEquals(1, e.code);
            }
        }
    }
}
