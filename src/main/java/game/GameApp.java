/*
 * Adapts the engine to this game: createState turns a state name into a SceneScript, with "Start"
 * as the first state, and the frame hooks run around each rendered frame. onFrameStart compares
 * the "Quality" setting with the shader registry's active index and rebuilds the shader set only
 * when they differ. onFrameEnd draws runtime counters only while the "Debug" setting is true.
 * onCapture turns raw pixel bytes into a PNG saved as "screenshot.png".
 */
package game;

import adapter.AdaApplication;
import adapter.AdaContext;
import adapter.AdaEGL20;
import adapter.AdaResource;

import android.graphics.Bitmap;

import engine.Buffer2;
import engine.EngineException;
import engine.GameEngine;
import engine.ItemTable;
import engine.MemoryManager;
import engine.ResourceChecker;
import engine.ScriptBridge;
import engine.Settings;
import engine.ShaderRegistry;
import engine.detail.VideoMemory;

import java.io.ByteArrayOutputStream;

import shader.BrightShader;
import shader.EffectShader;
import shader.ExtShader;
import shader.GrayShader;
import shader.OutlineFogShader;
import shader.OutlineShader;

public class GameApp extends GameEngine
{
    public AdaApplication application;

    public GameApp(AdaApplication application, AdaContext activity)
    {
        super(application, activity);
        this.application = application;
    }

    @Override
    public ScriptBridge createState(String name)
    {
        // "Start" stores the scene file name before building the SceneScript, because the
        // SceneScript constructor reads that setting to load its scene. "Game" builds one with
        // whatever file name was stored last, and any other name throws EngineException with code
        // 2.
        if ( name.equals("Start") )
        {
            Settings.putString("sceneScript", "start.cs");
            return new SceneScript(this);
        }
        else if ( name.equals("Game") )
        {
            return new SceneScript(this);
        }
        else
        {
            throw new EngineException(2, "Invalid stage " + name);
        }
    }

    @Override
    public String getStartStateName()
    {
        return "Start";
    }

    @Override
    public boolean isSuspendable()
    {
        return false;
    }

    // Converts 4-byte RGB(x) pixel rows into opaque ARGB pixels and saves them as a PNG.
    @Override
    public void onCapture(int width, int height, byte[] data)
    {
        // Four bytes per source pixel, so 640 x 480 gives 1,228,800. The same size goes to
        // tryAllocate and is used as the stream's initial capacity.
        int bufferSize = width * height * 4;
        MemoryManager.tryAllocate(bufferSize);
        Bitmap bm = Bitmap.createBitmap(width, height,
            Bitmap.Config.ARGB_8888);
        int pos = 0;

        for ( int y = 0; y < height; y++ )
        {
            int[] colors = new int[width];
            // Each row starts at y * width * 4, and the fourth byte of every pixel is skipped.
            // Bytes 0x12, 0x34, 0x56 become the pixel 0xFF123456.
            pos = y * width * 4;

            for ( int x = 0; x < width; x++ )
            {
                // Masking turns the signed byte into 0..255. Without it, a byte such as 0xC8 would
                // sign-extend and overwrite the higher channels when shifted and ORed.
                int r = data[pos] & 0xFF;
                int g = data[pos + 1] & 0xFF;
                int b = data[pos + 2] & 0xFF;
                int a = 0xFF;
                pos += 4;
                colors[x] = a << 24 | r << 16 | g << 8 | b;
            }

            bm.setPixels(colors, 0, width, 0, y, width, 1);
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream(bufferSize);
        bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        bm.recycle();
        AdaResource.setFileContent("screenshot.png", os.toByteArray(), false);
    }

    // Rebuilds the shader set whenever the quality setting changes.
    @Override
    public void onFrameStart(AdaEGL20 g20)
    {
        int mode = Settings.getInt("Quality");

        // The active index is set before registering, so the rebuild runs only on the first frame
        // after the setting changes. A mode other than 0, 1 or 2 registers no "default", "bright"
        // or "gray" shader but still registers the ExtShader range.
        if ( ShaderRegistry.getActiveIndex() != mode )
        {
            ShaderRegistry.releaseAll(g20);
            ShaderRegistry.setActiveIndex(mode);

            switch (mode)
            {
                // The three modes differ only in the "default" shader; "bright" and "gray" are the
                // same in each.
                case 0:
                    ShaderRegistry.registerShader(
                        "default", new EffectShader() );
                    ShaderRegistry.registerShader(
                        "bright", new BrightShader() );
                    ShaderRegistry.registerShader(
                        "gray", new GrayShader() );
                    break;

                case 1:
                    ShaderRegistry.registerShader(
                        "default", new OutlineShader() );
                    ShaderRegistry.registerShader(
                        "bright", new BrightShader() );
                    ShaderRegistry.registerShader(
                        "gray", new GrayShader() );
                    break;

                case 2:
                    ShaderRegistry.registerShader(
                        "default", new OutlineFogShader() );
                    ShaderRegistry.registerShader(
                        "bright", new BrightShader() );
                    ShaderRegistry.registerShader(
                        "gray", new GrayShader() );
                    break;
            }

            // An ExtShader is built for every index from 9 up to this table's row count,
            // inclusive, and registered under its own name. A count below 9 registers none.
            int last = ItemTable.countRows("0039.te");

            for ( int i = 9; i <= last; i++ )
            {
                ExtShader shader = new ExtShader(i);
                ShaderRegistry.registerShader( shader.getName(), shader );
            }
        }
    }

    // Draws the debug overlay with runtime counters.
    @Override
    public void onFrameEnd(AdaEGL20 g20)
    {
        if ( !Settings.getBoolean("Debug") )
        {
            return;
        }

        // These GL state changes happen before the buffer check, so they stay applied even when no
        // Buffer2 instance exists.
        g20.useOrthoProjection();
        g20.loadIdentity();
        g20.setTopRender(true);
        g20.glDepthMask(false);
        g20.glEnable(3042);
        g20.setAddBlend(false);
        g20.stopMask();
        Buffer2 buffer = Buffer2.getInstance();

        if ( buffer == null )
        {
            return;
        }

        // The fourth drawNumber argument advances in steps of 18 from 108 to 270, with 180 and 234
        // left unused.
        buffer.configure(18, 1, 0, 0);
        buffer.drawNumber( g20, ResourceChecker.getActiveCount(), 2.0F, 108, 0 );
        int[] info = context.getRunInfo();
        buffer.drawNumber(g20, info[0], 2.0F, 126, 0);
        buffer.drawNumber(g20, info[1], 2.0F, 144, 0);
        buffer.drawNumber(g20, info[2], 2.0F, 162, 0);
        buffer.drawNumber( g20, getFrameCount() + 1, 2.0F, 198, 0 );
        buffer.drawNumber( g20, ResourceChecker.getTotalCount(), 2.0F, 216, 0 );
        buffer.drawNumber(g20, VideoMemory.available(), 2.0F, 252, 0);
        buffer.drawNumber(g20, MemoryManager.getFreeBytes(), 2.0F, 270, 0);
    }
}
