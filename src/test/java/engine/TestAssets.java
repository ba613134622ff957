package engine;

import game.AdpcmEncoder;

import java.io.IOException;

/**
 * One small file in each asset format (the field order of each loader), saved as loose files.
 */
public final class TestAssets {
    /** Memory each file is charged when loaded, by the loaders' own estimates. */
    public static final int SPRITE = 12 * 4 * 2 + 12 * 6 * 2 + 12 * 7 * 4;
    public static final int MODULE = 2 * ("hero.skl".length() + "hero.msh".length() + "sheet.spr".length()) + 64;
    public static final int SKELETON = 0x80 + 4 * 8 + 5 * 10 + 0x80;
    public static final int MESH = 3 * 2;
    public static final int ANIMATION = 64 + 2 * "sheet.spr".length() + 13 * 4 + 256;
    public static final int COMPOSITE = 2 * 64 + 2 * ("fx.cmp".length() + "sheet.spr".length()) + 2 * 256 + 3 * 17 * 4;
    public static final int PARTICLE = 8192;

    /** 12 frames of 8x8 on a 96x8 RGBA sheet: frame i shows region i, at x = 8i. */
    public static byte[] sprite(int version) throws IOException {
        Bin b = new Bin().i(version).b(new int[17])
                .s(0).z(false, false).s(12, 12, 12);
        for (int i = 0; i < 12; i++) b.s(8 * i, 0, 8, 8);
        for (int i = 0; i < 12; i++) b.s(7 * i, 0, 0, 8, 8, 1);
        for (int i = 0; i < 12; i++) b.f(i, 0, 0, 1, 1, 0, 1);
        byte[] pixels = new byte[96 * 8 * 4];
        for (int i = 0; i < pixels.length; i += 4) {
            pixels[i] = (byte) 255;
            pixels[i + 3] = (byte) 255;
        }
        return b.i(96, 8).i(0).gzip(pixels).bytes();
    }

    public static void write() throws IOException {
        new Bin().raw(sprite(110)).save("sheet.spr");
        new Bin().raw(sprite(110)).save("sheet2.spr");
        new Bin().i(120).z(true).utf("hero.skl").z(true).utf("hero.msh").names("sheet.spr").save("hero.mod");
        // One triangle skinned to bone 0, one batch of sprite name 0, no events.
        new Bin().i(0x78).z(false).z(false, true, true).f(0, 0, 0, 10)
                .f(0, 1, 0, 1, 0, 1).i(3).s(0, 0, 0, 8, 0, 0, 0, 8, 0)
                .i(0)
                .f(0, 0.125f, 0, 0.125f).i(3).s(0, 0, 8, 0, 0, 8)
                .i(3).b(0, 100, 0, 0, 0, 100, 0, 0, 0, 100, 0, 0)
                .i(1).s(0, 1, 2)
                .i(1).i(0, 0, 1).s(1).b(0)
                .i(0).save("hero.msh");
        // A looping two-frame segment; one root bone moving 10 along x over 20 key units.
        new Bin().i(0x78).z(false)
                .s(1).shorts().shorts().shorts().shorts().s(0, 2).z(true)
                .s(1).s(-1).f(0, 0, 0, 0, 0, 0).f(0, 1, 0, 1, 0, 1)
                .s(2).s(0, 0, 0, 0, 20, 10, 0, 0)
                .s(2).s(0, 0, 0, 0, 32767, 20, 0, 0, 0, 32767)
                .f(10).save("hero.skl");
        // One clip, one level, one key showing image 0 frame 5 at (4, 6).
        new Bin().i(150).names().names("sheet.spr")
                .s(1).shorts().shorts().shorts()
                .s(1).z(false).s(3).s(1).f(0, 2, 0, 5, 4, 6, 1, 1, 0, 1, 0, -1, -1)
                .floats().floats().shorts().b(0)
                .z(true).s(2).z(false).save("clip.ani");
        // Sprite 0 shows sheet 0 frame 3 and nests sprite 1 of template 1 (this file), which
        // carries particle 1234.
        Bin c = new Bin().i(100).names("fx.cmp").names().names().names("sheet.spr").s(2);
        c.shorts().shorts().shorts().floats().shorts().s(2);
        track(c, 4, 0, 3);
        track(c, 1, 1, 1);
        sprite(c);
        c.shorts().shorts().shorts().floats().shorts().s(1);
        track(c, 5, 1234, 0);
        sprite(c);
        c.save("fx.cmp");
        // Four particles born a quarter second apart, from a second before the start, living a
        // second each: all four always show.
        new Bin().i(100).utf("sheet.spr").i(0, 1).f(4, 4).i(1).f(2, 0).f(4, 0).f(-1, 1, 1).f(1, 0)
                .f(0, 0).i(0, 0, 0).f(1, 0).f(0, 0, 0, 0).f(1, 0, 1, 0).f(1, 0, 1, 0).save("1234.pe");
    }

    private static void track(Bin c, int type, int target, int variant) throws IOException {
        c.z(false).s(3).s(1).f(0, type, target, variant, 1, 2, 0, 1, 1, 1, 0, 0, 0, 1, 0, -1, -1)
                .floats().floats().shorts().b(0);
    }

    private static void sprite(Bin c) throws IOException {
        c.s(2).z(true, false).s(0).z(false).f(0, 0).f(45, 1, 100).s(0);
    }

    /** 16-bit little-endian PCM of a sine with a 32-sample period. */
    public static byte[] sine(int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int s = (int) (8000 * Math.sin(2 * Math.PI * i / 32));
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** A .wav: the encoder's output (rate, first sample, nibbles) and 4 trailing bytes. */
    public static void wav(String name, int samples, int rate) throws IOException {
        new Bin().raw(new AdpcmEncoder().encode(sine(samples), rate, 1f)).i(0).save(name);
    }
}
