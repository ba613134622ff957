/*
 * Loads a particle effect from a binary ".pe" resource named after an owner key. It precomputes a
 * fixed pool of particles with staggered birth times, lifetimes and start and end values, then
 * draws the ones alive at a given frame as textured quads. Instances are cached per owner key
 * through acquire, and getInstance uses the static key that pushOwner and pushId build and
 * popOwner and popId unwind. Each render call ages every particle from the frame number, gathers
 * the live ones into the shared scratch array, packs them 56 per draw command and hands the batch
 * to the current shader. All instances share the static buffers and temporaries, so one emitter's
 * work must finish before another's starts, and released emitters queue their GL buffer names
 * until deleteBuffers frees them through a GL context.
 */
package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.BlendState;
import common.ObjectList;

import engine.detail.DrawCommand;
import engine.detail.KeyArray;
import engine.detail.MemoryBudget;
import engine.detail.RenderSurfaceState;
import engine.detail.ShaderBatchRenderer;
import engine.detail.VideoMemory;

import ext.Matrix;
import ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * 3D粒子渲染，渲染逻辑在本区域管理
 */
public class ParticleEmitter implements RenderSurfaceState {
    /**
     * Seconds per frame, read once when the class loads, so FramesPerSecond must already be stored
     * in Settings by then; if it is absent, getInt returns 0 and this value becomes positive
     * infinity.
     */
    public final static float frameDuration = 1 / (float) Settings.getInt("FramesPerSecond");
    /**
     * Staging area shared by all emitters; uploadBuffers refills it from the start for each
     * emitter's mesh before copying it to GL.
     */
    private static ByteBuffer vertexBuffer = BlendState.allocateBuffer(4 * 1008); //56 * 6 * 3 * 4
    private static ByteBuffer texCoordBuffer = BlendState.allocateBuffer(4 * 672); //56 * 6 * 2 * 4
    private static MemoryBudget cache = new MemoryBudget(256 * 1024, 512 * 1024);
    /**
     * Pairs of GL buffer names from released emitters, held until deleteBuffers runs with a GL
     * context.
     */
    private static ObjectList bufferHandles = new ObjectList();
    /**
     * Draw commands built by the most recent buildBatch, cleared and reused on every call.
     */
    private static ObjectList batch = new ObjectList();
    /**
     * Holds (particle offset, age) pairs for the particles visible in the current render call, so
     * at most 512 particles fit.
     */
    private static float[] scratch = new float[1024];
    /**
     * Mutable lookup key shared by pushOwner, pushId, popOwner, popId and getInstance.
     */
    public static KeyArray key = new KeyArray();
    /**
     * Shared temporaries for ParticleDef and renderParticles; their contents are only meaningful
     * within a single call.
     */
    private static Matrix tmpMatrix = new Matrix();
    private static Vector3 tmpPos = new Vector3();
    private static Vector3 tmpDir = new Vector3();
    private static Vector3 tmpVec = new Vector3();
    private static Random random = new Random();

    /**
     * Both names are zero until uploadBuffers first runs for this emitter, and buildBatch checks
     * that to upload lazily.
     */
    private int vertexBufferId, texBufferId;
    /**
     * Frame number of the last acquire, which isEvictable compares against the current frame.
     */
    private int lastUsedFrame;
    private ParticleDef def;
    private Vector3 position;
    private Vector3 positionDelta;
    private Vector3 lastPosition;
    /**
     * Flat array of 24 floats per particle, laid out as the constructor comment lists; release
     * sets it to null.
     */
    private float[] particleData;
    /**
     * These two amounts are charged to MemoryManager and VideoMemory in the constructor and
     * returned in release.
     */
    private int allocSize;
    private int meshAllocSize;
    private KeyArray owner;

    private class ParticleDef {
        /** 粒子名 */
        public String name;

        public int region;

        public int anchor;

        public float quadWidth;

        public float quadHeight;

        /** 0按角度扩散，1圆形，2矩形 */
        public int emitterType;

        public float emitSizeX;

        public float emitSizeZ;

        public float spawnRate;

        public float spawnRateVariance;

        public float startDelay;

        public float duration;

        public float totalTime;

        public float lifeSpan;

        public float lifeSpanVariance;

        public float spreadYaw;

        public float spreadPitch;

        /** 1为叠加混合 */
        public int blendMode;

        /** 0本空间，1世界空间 */
        public int spaceMode;

        /** 0正面，其他沿运动方向 */
        public int textureMode;

        /** 粒子尺寸 */
        public float startSize;

        public float sizeVariance;

        /** 初始使用粒子帧号打包 */
        public float startFrame;

        public float startFrameVariance;

        /** 消亡时使用粒子帧号打包 */
        public float endFrame;

        public float endFrameVariance;

        public float startWidth;

        public float startWidthVariance;

        public float endWidth;

        public float endWidthVariance;

        public float startHeight;

        public float startHeightVariance;

        public float endHeight;

        public float endHeightVariance;

        /**
         * Fields are read in declaration order, so this order must match the resource layout
         * exactly; a short stream throws, and the emitter constructor turns that into an
         * EngineException.
         */
        public ParticleDef(DataInputStream dis) throws IOException {
            name = dis.readUTF();
            region = dis.readInt();
            anchor = dis.readInt();
            quadWidth = dis.readFloat();
            quadHeight = dis.readFloat();
            emitterType = dis.readInt();
            emitSizeX = dis.readFloat();
            emitSizeZ = dis.readFloat();
            spawnRate = dis.readFloat();
            spawnRateVariance = dis.readFloat();
            startDelay = dis.readFloat();
            duration = dis.readFloat();
            totalTime = dis.readFloat();
            lifeSpan = dis.readFloat();
            lifeSpanVariance = dis.readFloat();
            spreadYaw = dis.readFloat();
            spreadPitch = dis.readFloat();
            blendMode = dis.readInt();
            spaceMode = dis.readInt();
            textureMode = dis.readInt();
            startSize = dis.readFloat();
            sizeVariance = dis.readFloat();
            startFrame = dis.readFloat();
            startFrameVariance = dis.readFloat();
            endFrame = dis.readFloat();
            endFrameVariance = dis.readFloat();
            startWidth = dis.readFloat();
            startWidthVariance = dis.readFloat();
            endWidth = dis.readFloat();
            endWidthVariance = dis.readFloat();
            startHeight = dis.readFloat();
            startHeightVariance = dis.readFloat();
            endHeight = dis.readFloat();
            endHeightVariance = dis.readFloat();
        }

        /**
         * Leaves a start offset in tmpPos and a unit direction in tmpDir for initParticle, chosen
         * by emitterType.
         */
        private void randomizeDirection() {
            switch (emitterType) {
                // Any other type returns without touching tmpPos or tmpDir, so initParticle uses
                // whatever the previous call left there.
                default:
                    return;
                case 0:
                    // Yaw is uniform in [-spreadYaw, spreadYaw] degrees, and pitch below is drawn
                    // the same way from spreadPitch.
                    double yaw = (float) Math.toRadians(spreadYaw * 2 * random.nextFloat() - spreadYaw);
                    float dirX = (float) Math.sin(yaw);
                    float dirY = (float) Math.cos(yaw);
                    double pitch = (float) Math.toRadians(spreadPitch * 2 * random.nextFloat() - spreadPitch);
                    float dirZ = dirX * (float) Math.cos(pitch);
                    dirX = (float) Math.sin(pitch);
                    // The vector set here is (sin yaw · cos pitch, cos yaw, sin pitch); with both
                    // spreads at 0 it is (0, 1, 0), straight up.
                    tmpDir.set(dirZ, dirY, dirX);
                    tmpDir.normalize();
                    // Type 0 starts on a sphere of radius emitSizeX along the chosen direction. In
                    // world space updateParticle adds that offset instead.
                    tmpPos.set(tmpVec.set(tmpDir).mult(spaceMode == 0 ? emitSizeX : 0));
                    return;
                case 1:
                    // Picks a random point in the XZ disc of radius emitSizeX, with the radius
                    // itself uniform in [0, emitSizeX), and moves straight up.
                    float angle = (float) Math.toRadians(random.nextFloat() * 360);
                    float radius = random.nextFloat() * emitSizeX;
                    tmpPos.set((float) Math.cos(angle) * radius, 0, (float) Math.sin(angle) * radius);
                    tmpDir.set(0, 1.0f, 0);
                    tmpDir.normalize();
                    return;
                case 2:
                    // Picks a random point in the XZ rectangle [-emitSizeX, emitSizeX] by
                    // [-emitSizeZ, emitSizeZ] and moves straight up.
                    tmpPos.set(-emitSizeX + random.nextFloat() * emitSizeX * 2, 0, -emitSizeZ + random.nextFloat() * emitSizeZ * 2);
                    tmpDir.set(0, 1.0f, 0);
                    tmpDir.normalize();
            }
        }

        /**
         * Fills one particle's start state; the caller must already have written its lifetime into
         * slot 15, because every rate here is divided by it.
         */
        public void initParticle(float[] data, int offset) {
            float lifeTime = data[offset + 15];
            float width0 = startWidth - startWidthVariance + random.nextFloat() * 2 * startWidthVariance;
            // Each rate makes the value reach its sampled end value exactly at the end of life:
            // start width 1, end width 3 and lifetime 2 with no variance give width0 1 and widthDt
            // 1, so the width is 3 at age 2.
            float widthDt = (endWidth - endWidthVariance + random.nextFloat() * 2 * endWidthVariance - width0) / lifeTime;
            // Frame animation applies only when textureMode is 0; the direction-aligned mode
            // stores zeros.
            float frame0 = textureMode == 0 ? startFrame - startFrameVariance + random.nextFloat() * 2 * startFrameVariance : 0;
            float frameDt = textureMode == 0 ? (endFrame - endFrameVariance + random.nextFloat() * 2 * endFrameVariance - frame0) / lifeTime : 0;
            float height0 = startHeight - startHeightVariance + random.nextFloat() * 2 * startHeightVariance;
            float heightDt = (endHeight - endHeightVariance + random.nextFloat() * 2 * endHeightVariance - height0) / lifeTime;
            randomizeDirection();
            float size = startSize - sizeVariance + sizeVariance * 2 * random.nextFloat();
            // In local space the direction is scaled now and becomes the velocity; in world space
            // it stays unit length, and updateParticle later scales it by size times ppu.
            if (spaceMode == 0)
                tmpDir.mult(size);
            // Initial and current position start out equal, as do direction and velocity;
            // world-space updates later overwrite only the current copies.
            data[offset + 0] = tmpPos.x;
            data[offset + 1] = tmpPos.y;
            data[offset + 2] = tmpPos.z;
            data[offset + 3] = tmpPos.x;
            data[offset + 4] = tmpPos.y;
            data[offset + 5] = tmpPos.z;
            data[offset + 6] = tmpDir.x;
            data[offset + 7] = tmpDir.y;
            data[offset + 8] = tmpDir.z;
            data[offset + 10] = tmpDir.x;
            data[offset + 11] = tmpDir.y;
            data[offset + 12] = tmpDir.z;
            data[offset + 9] = size;
            data[offset + 20] = width0;
            data[offset + 21] = widthDt;
            data[offset + 18] = frame0;
            data[offset + 19] = frameDt;
            data[offset + 22] = height0;
            data[offset + 23] = heightDt;
        }

        /**
         * Bakes a world-space particle's current position and velocity from its stored local start
         * values, using the model matrix that renderParticles has just loaded into tmpMatrix.
         */
        public void updateParticle(float[] data, int offset, float ppu, Vector3 offsetDelta) {
            tmpPos.set(data[offset + 0], data[offset + 1], data[offset + 2]);
            tmpDir.set(data[offset + 6], data[offset + 7], data[offset + 8]);
            tmpMatrix.transform(tmpPos);
            tmpMatrix.mult(tmpDir);
            tmpDir.normalize();
            // The type 0 sphere offset is applied here, after the transform, because initParticle
            // leaves it out in world space.
            if (emitterType == 0)
                tmpPos.add(tmpVec.set(tmpDir).mult(emitSizeX));
            // offsetDelta moves the spawn point back along the emitter's recent motion, in
            // proportion to the particle's age.
            tmpPos.sub(offsetDelta);
            // Slot 9 keeps the unscaled size, so the velocity picks up the current view scale each
            // time this runs.
            float size = data[offset + 9] * ppu;
            tmpDir.mult(size);
            data[offset + 3] = tmpPos.x;
            data[offset + 4] = tmpPos.y;
            data[offset + 5] = tmpPos.z;
            data[offset + 10] = tmpDir.x;
            data[offset + 11] = tmpDir.y;
            data[offset + 12] = tmpDir.z;
        }
    }

    /**
     * Any failure, including a wrong version, is printed and rethrown as an EngineException with
     * code 1 and the resource name.
     */
    public ParticleEmitter(KeyArray owner) {
        String sourceName = BlendState.concat(owner.ints.getString(), ".pe");
        try (DataInputStream dis = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(sourceName)))) {
            MemoryManager.tryAllocate(32 * 1024);
            int version = dis.readInt();
            // Only format version 100 is accepted.
            if (version != 100) {
                throw new RuntimeException("Particle version error " + owner);
            }
            def = new ParticleDef(dis);
            // Only world-space emitters track the emitter origin between frames, so these fields
            // stay null otherwise.
            if (def.spaceMode == 1) {
                position = new Vector3();
                positionDelta = new Vector3();
                lastPosition = new Vector3();
            }
            // The pool is sized for the highest spawn rate over the emission duration: rate 10,
            // variance 2 and duration 1.5 give 18 particles, or 432 floats.
            int particleCount = (int) ((def.spawnRate + def.spawnRateVariance) * def.duration);
            particleData = new float[particleCount * (3 + 3 + 3 + 3 + 1 + 5 + 2 + 2 + 2)];

            // 每个粒子24个float：0-2初始位置，3-5当前位置，6-8方向，9尺寸，10-12速度，
            // 13周期，14出生时间，15生命期，16世界空间已更新标记，17保留，18-19帧号及其变化率，
            // 20-21宽度及其变化率，22-23高度及其变化率
            float birthTime = 0;
            // When duration is at least lifeSpan plus its variance, the period below works out to
            // totalTime; otherwise it is longer by the difference. For example, duration 2,
            // lifeSpan 1, variance 0.5 and totalTime 3 give startTime 1.5 and period 3.
            float startTime = Math.max(def.duration - def.lifeSpan - def.lifeSpanVariance, 0) + def.totalTime - def.duration;

            for (int i = 0; i < particleCount; i++) {
                // Gap to the next birth, taken from a rate drawn uniformly in [spawnRate -
                // variance, spawnRate + variance].
                float sequentialSpawnTime = 1 / (def.spawnRate - def.spawnRateVariance + random.nextFloat() * def.spawnRateVariance * 2);
                int j = i * (3 + 3 + 3 + 3 + 1 + 5 + 2 + 2 + 2);
                float period = def.lifeSpan + def.lifeSpanVariance + startTime;
                float lifeTime = def.lifeSpan - def.lifeSpanVariance + random.nextFloat() * 2 * def.lifeSpanVariance;
                particleData[j + 13] = period;
                particleData[j + 14] = birthTime;
                particleData[j + 15] = lifeTime;
                particleData[j + 16] = 0;
                particleData[j + 17] = 0;
                // This call must come after the writes above, because initParticle reads the
                // lifetime from slot 15.
                def.initParticle(particleData, j);
                birthTime += sequentialSpawnTime;
                // Slots left after the break stay zero; their period of 0 turns the age into NaN
                // in renderParticles, so they are never drawn.
                if (birthTime > def.duration)
                    break;
            }

            // These are fixed charges against the memory counters, whatever the particle count.
            this.allocSize = 8192;
            this.meshAllocSize = 7168;

            this.owner = owner;
            MemoryManager.allocate(allocSize);
            VideoMemory.reserve(meshAllocSize);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new EngineException(1, "Don't load partcile " + sourceName);
        }
    }

    /**
     * Writes eight floats for one visible particle at its age and returns the next write position.
     * The first three are the position advanced by velocity times age, followed by either a marker
     * 1, the animated frame, width, height and 0 (textureMode 0), or width, velocity and height.
     */
    private int fillVertices(float[] vertices, int dest, int src, float ua, float ub) {
        // Scratch stores the particle's array offset as a float, which stays exact for offsets
        // below 2^24.
        int index = (int) scratch[src + 0];
        float time = scratch[src + 1];
        float width = (particleData[index + 20] + particleData[index + 21] * time) * ua;
        float height = (particleData[index + 22] + particleData[index + 23] * time) * ub;
        vertices[dest++] = particleData[index + 3] + particleData[index + 10] * time;
        vertices[dest++] = particleData[index + 4] + particleData[index + 11] * time;
        vertices[dest++] = particleData[index + 5] + particleData[index + 12] * time;
        if (def.textureMode == 0) {
            vertices[dest++] = 1;
            vertices[dest++] = particleData[index + 18] + particleData[index + 19] * time;
            vertices[dest++] = width;
            vertices[dest++] = height;
            vertices[dest++] = 0;
        } else {
            vertices[dest++] = width;
            vertices[dest++] = particleData[index + 10];
            vertices[dest++] = particleData[index + 11];
            vertices[dest++] = particleData[index + 12];
            vertices[dest++] = height;
        }
        return dest;
    }

    /**
     * The cache keeps its own copy of owner. Both paths stamp the current frame, which isEvictable
     * compares against.
     */
    public static ParticleEmitter acquire(KeyArray owner) {
        ParticleEmitter instance = (ParticleEmitter) cache.find(owner);
        if (instance == null) {
            // The copy matters because getInstance passes the shared static key, which later
            // pushes and pops change.
            instance = new ParticleEmitter(owner.copy());
            instance.lastUsedFrame = GameEngine.getFrameCount();
            cache.add(instance);
        } else
            instance.lastUsedFrame = GameEngine.getFrameCount();
        return instance;
    }

    public static void pushId(int id) {
        key.add(id);
    }

    /**
     * Empties the cache, then deletes the GL buffers queued so far; clearCacheEntries does only
     * the first step.
     */
    public static void clearCache(AdaEGL20 adaGL) {
        cache.clear();
        deleteBuffers(adaGL);
    }

    /**
     * Adds a level to the static key used by getInstance; popOwner removes it again.
     */
    public static void pushOwner(String name, int part, int layer) {
        key.addKey(name, part, layer);
    }

    /**
     * 生成渲染命令数据，准备渲染
     *
     * @param adaGL  renderer
     * @param count  scratch entries (two per particle)
     * @param ua     width scale
     * @param ub     height scale
     */
    private boolean buildBatch(AdaEGL20 adaGL, int count, float ua, float ub) {
        batch.clear();
        DrawCommand command = null;
        int offset = 0;
        int size = 0;
        // There are two scratch entries per particle, so a count of 120 is 60 particles, packed as
        // commands of 56 and 4.
        for (int i = 0; i < count; i += 2) {
            if (command == null) {
                command = BlendState.obtainDrawCommand();
                batch.add(command);
            }
            offset = fillVertices(command.vertices, offset, i, ua, ub);
            ++size;
            // A command closes when it holds 56 particles, matching the 56 quads in the shared
            // mesh, or when the last pair has been written.
            if (size == 56 || i == count - 2) {
                command.count = size;
                command = null;
                offset = 0;
                size = 0;
            }
        }
        Sprite sprite = Sprite.load(def.name);
        int textureId = sprite.getTextureId(adaGL);
        int alphaTextureId = sprite.getAlphaTextureId(adaGL);
        // The mesh is uploaded on the first draw, using the GL context passed in here.
        if (vertexBufferId == 0)
            uploadBuffers(adaGL);
        for (int i = 0; i < batch.size(); i++) {
            DrawCommand drawCommand = (DrawCommand) batch.get(i);
            drawCommand.textureId = textureId;
            drawCommand.alphaTextureId = alphaTextureId;
            drawCommand.positionBuffer = vertexBufferId;
            drawCommand.textureCoordBuffer = texBufferId;
        }
        // Tells the shader whether the sprite has a separate alpha texture.
        return alphaTextureId > 0;
    }

    /**
     * Draws this emitter's live particles for the given frame with the current matrices, color and
     * blend state, and restores any blend mode or matrix it changes.
     */
    public void renderParticles(AdaEGL20 adaGL, int frame) {
        // Nothing is drawn when the current color is almost fully transparent.
        float alpha = adaGL.getColor()[3];
        if (alpha < 0.01f)
            return;

        Matrix vm = adaGL.getViewModelMatrix();
        // Length of the matrix's Y-axis column, used as the view scale for particle sizes, widths
        // and heights.
        float ppu = (float) Math.sqrt(vm.m01 * vm.m01 + vm.m11 * vm.m11 + vm.m21 * vm.m21);
        if (def.spaceMode == 1) {
            tmpMatrix.fromMatrix(adaGL.getModelMatrix());
            // Frame 0 starts a fresh run, so there is no previous position and no motion.
            if (frame == 0) {
                position = tmpMatrix.transform(position.set(0, 0, 0));
                positionDelta.set(0, 0, 0);
            } else {
                lastPosition.set(position);
                position = tmpMatrix.transform(position.set(0, 0, 0));
                // Distance the emitter origin moved since the previous call.
                positionDelta.set(position).sub(lastPosition);
            }
            // World-space particles already carry the model transform, so they are drawn with an
            // identity matrix, and popMatrix restores the caller's matrix at the end.
            adaGL.pushMatrix();
            adaGL.loadIdentity();
        }

        boolean wasAdditive = false;
        // Additive blending is switched on only if the caller has not already set it and the
        // effect asks for it; wasAdditive records this, so only a change made here is undone.
        boolean hasAdditiveBlending = !adaGL.isAddBlend();
        if (hasAdditiveBlending) {
            hasAdditiveBlending = def.blendMode == 1; /* BLEND_MODE_ADDITIVE */
        }
        if (hasAdditiveBlending) {
            wasAdditive = true;
            adaGL.setAddBlend(true);
        }

        // Elapsed time from the frame number: at 30 frames per second, frame 300 gives 300 · 0.01
        // · (1/30) = 0.1.
        float time = (float) frame * 0.01F * frameDuration;
        // visible refers to the scratch list; data is this emitter's particle array.
        float[] visible = scratch;
        float[] data = this.particleData;
        float invFrameDuration = 1 / frameDuration;
        int count = 0;
        for (int i = 0; i < data.length; i += 24) {
            // 粒子的生命周期偏移计算
            float age = time - def.startDelay - data[i + 14];
            // Particles that are not yet born are skipped.
            if (age < 0)
                continue;

            // Wraps the age into the particle's cycle: period 3, birth 0.5, start delay 0 and time
            // 4 give age 3.5, which wraps to 0.5.
            age %= data[i + 13];
            // The test is negated so that a NaN age also skips the particle.
            if (!(age >= 0 && age <= data[i + 15]))
                continue;
            // World-space particles are re-placed on their first visible frame of each cycle, or
            // the first time ever, and keep that placement until the cycle restarts.
            if (def.spaceMode == 1 && (age <= frameDuration || data[i + 16] == 0)) {
                // lastPosition serves as a temporary here; the next call resets it from position
                // before reading it.
                def.updateParticle(data, i, ppu, lastPosition.set(positionDelta).mult(age * invFrameDuration));
                data[i + 16] = 1;
            }
            // fillVertices reads back this offset and age pair.
            visible[count++] = i;
            visible[count++] = age;
        }

        // Nothing is drawn while the ShaderBatchRenderer flag is set, but the ages and world
        // placements above are still updated.
        if (count > 0 && !ShaderBatchRenderer.getStateFlag()) {
            boolean hasAlphaTexture = buildBatch(adaGL, count, ppu, ppu);
            ShaderRegistry.getCurrentShader().drawParticleList(adaGL, batch, def.textureMode, hasAlphaTexture);
        }
        if (wasAdditive)
            adaGL.setAddBlend(false);
        if (def.spaceMode == 1)
            adaGL.popMatrix();
    }

    /**
     * Draws or queues this emitter at an optional offset from the current matrix.
     */
    public void renderAt(AdaEGL20 adaGL, int frame, float x, float y, float z) {
        boolean hasTargetPos = true;
        // An offset of exactly (0, 0, 0) means no translation, so the matrix stack is left
        // untouched.
        if (x == 0 && y == 0 && z == 0) {
            hasTargetPos = false;
        }
        if (hasTargetPos) {
            adaGL.pushMatrix();
            adaGL.translate(x, y, z);
        }
        // In the opaque pass, the emitter is handed to RenderEngine.queueDraw while the
        // translation is in place; in any other pass it draws at once.
        if (RenderEngine.isOpaquePass()) {
            RenderEngine.queueDraw(adaGL, this, frame);
        } else
            renderParticles(adaGL, frame);
        if (hasTargetPos)
            adaGL.popMatrix();
    }

    @Override
    public boolean isEvictable() {
        // True once at least one frame has passed since the last acquire.
        return lastUsedFrame < GameEngine.getFrameCount();
    }

    @Override
    public int getCount() {
        // Returns 0 after release.
        return allocSize;
    }

    @Override
    public void release() {
        // The null check queues the buffer names only once, even if release runs again; the names
        // may still be 0 if nothing was uploaded, and glDeleteBuffers ignores 0.
        if (particleData != null) {
            bufferHandles.push(new int[]{vertexBufferId, texBufferId});
            particleData = null;
        }
        // The sizes are zeroed after freeing, so a repeated release frees nothing more.
        MemoryManager.free(allocSize);
        VideoMemory.release(meshAllocSize);
        allocSize = 0;
        meshAllocSize = 0;
    }

    @Override
    public boolean equals(Object object) {
        // Delegates to the owner key's equals, passing the argument through unchanged.
        return owner.equals(object);
    }

    /**
     * 硬编码生成网格数据
     *
     * @param adaGL ogl renderer
     */
    private void uploadBuffers(AdaEGL20 adaGL) {
        ParticleDef pd = def;
        Sprite sprite = Sprite.load(pd.name);
        // 网格及贴图数据，一套对应所有粒子
        float frameWidth = sprite.getRegionWidth(pd.region);
        float frameHeight = sprite.getRegionHeight(pd.region);
        float frameX = sprite.getRegionX(pd.region);
        float frameY = sprite.getRegionY(pd.region);
        float spriteWidth = sprite.getWidth();
        float spriteHeight = sprite.getHeight();
        // The anchor shifts the quad; y is negated and y2 lies below y1, so the quad runs downward
        // from the anchor point.
        float x1 = Sprite.getAnchorOffsetX(pd.anchor, pd.quadWidth);
        float y1 = -Sprite.getAnchorOffsetY(pd.anchor, pd.quadHeight);
        float x2 = x1 + pd.quadWidth;
        float y2 = y1 - pd.quadHeight;
        // Texture coordinates of the sprite region: region x 32 and width 32 in a 128-wide sprite
        // give u1 0.25 and u2 0.5.
        float u1 = frameX / spriteWidth;
        float v1 = frameY / spriteHeight;
        float u2 = (frameX + frameWidth) / spriteWidth;
        float v2 = (frameY + frameHeight) / spriteHeight;
        ((Buffer) vertexBuffer).clear();
        ((Buffer) texCoordBuffer).clear();
        // Builds 56 quads, each made of two triangles, (x1,y1)-(x1,y2)-(x2,y2) and
        // (x1,y1)-(x2,y2)-(x2,y1), with matching texture coordinates.
        for (int i = 0; i < 56; i++) {
            // Every vertex of quad i gets z = 2i, which keeps the 56 quads distinct within one
            // draw command.
            float z = 2 * i;
            vertexBuffer.putFloat(x1);
            vertexBuffer.putFloat(y1);
            vertexBuffer.putFloat(z);
            vertexBuffer.putFloat(x1);
            vertexBuffer.putFloat(y2);
            vertexBuffer.putFloat(z);
            vertexBuffer.putFloat(x2);
            vertexBuffer.putFloat(y2);
            vertexBuffer.putFloat(z);
            vertexBuffer.putFloat(x1);
            vertexBuffer.putFloat(y1);
            vertexBuffer.putFloat(z);
            vertexBuffer.putFloat(x2);
            vertexBuffer.putFloat(y2);
            vertexBuffer.putFloat(z);
            vertexBuffer.putFloat(x2);
            vertexBuffer.putFloat(y1);
            vertexBuffer.putFloat(z);
            texCoordBuffer.putFloat(u1);
            texCoordBuffer.putFloat(v1);
            texCoordBuffer.putFloat(u1);
            texCoordBuffer.putFloat(v2);
            texCoordBuffer.putFloat(u2);
            texCoordBuffer.putFloat(v2);
            texCoordBuffer.putFloat(u1);
            texCoordBuffer.putFloat(v1);
            texCoordBuffer.putFloat(u2);
            texCoordBuffer.putFloat(v2);
            texCoordBuffer.putFloat(u2);
            texCoordBuffer.putFloat(v1);
        }
        ((Buffer) vertexBuffer).flip();
        ((Buffer) texCoordBuffer).flip();
        // Both staging buffers were flipped to their written size, 1008 and 672 floats, before
        // these uploads; the names are kept so that release can queue them.
        vertexBufferId = Sprite.uploadBuffer(adaGL, AdaEGL20.GL_ARRAY_BUFFER, vertexBuffer);
        texBufferId = Sprite.uploadBuffer(adaGL, AdaEGL20.GL_ARRAY_BUFFER, texCoordBuffer);
    }

    /**
     * Looks up or creates the emitter for the current static key.
     */
    public static ParticleEmitter getInstance() {
        return acquire(key);
    }

    /**
     * Unlike clearCache, this leaves queued GL buffers in the queue.
     */
    public static void clearCacheEntries() {
        cache.clear();
    }

    /**
     * Removes the level added by pushOwner.
     */
    public static void popOwner() {
        key.removeKey();
    }

    /**
     * Removes the last id added by pushId.
     */
    public static void popId() {
        key.removeLast();
    }

    /**
     * Needs a GL context; it deletes every queued pair, then empties the queue.
     */
    public static void deleteBuffers(AdaEGL20 adaGL) {
        for (int i = 0; i < bufferHandles.size(); i++) {
            int[] handles = (int[]) bufferHandles.get(i);
            adaGL.glDeleteBuffers(handles.length, handles, 0);
        }
        bufferHandles.clear();
    }

    static {
        // Registers the shared cache with MemoryManager when the class loads.
        MemoryManager.register(cache);
    }
}
