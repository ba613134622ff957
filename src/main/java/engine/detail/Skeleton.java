/*
 * Loads a skeletal animation from a binary resource and computes per-bone pose matrices for a
 * chosen segment and time. load checks a shared memory-budget cache keyed by path and otherwise
 * runs the constructor, which reads segments, then bones, then inverts the bind matrices. setPose
 * or blendAnimations sample every bone's keys, chain each bone onto its parent's current matrix,
 * and buildMatrices writes current times inverted bind into a scratch buffer, 16 floats per bone.
 * The static temporaries are shared by every instance, so each sample's output lives in them only
 * until the next sample. drawSegment and the fill methods then read segment data to draw effects
 * and emit geometry.
 */
package engine.detail;

import adapter.AdaEGL20;
import adapter.AdaResource;

import ext.Matrix;
import ext.Quaternion;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Skeleton implements RenderSurfaceState {

    /**
     * Cache shared by all skeletons; the static block registers it with the memory manager once,
     * when the class initializes.
     */
    private static final MemoryBudget cache = new MemoryBudget(4194304, 8388608);

    static {
        engine.MemoryManager.register(cache);
    }

    // reusable temporaries
    private static final Quaternion tmpRotationA  = new Quaternion();
    /**
     * tmpRotationA and tmpTranslationA receive each sample's result; the B copies hold the first
     * sample during blending, and C is the interpolation target.
     */
    private static final Quaternion tmpRotationB  = new Quaternion();
    private static final Quaternion tmpRotationC  = new Quaternion();
    private static final float[]    tmpTranslationA = new float[4];
    private static final float[]    tmpTranslationB = new float[4];
    private static final Matrix     tmpMatrixA    = new Matrix();
    private static final Matrix     tmpMatrixB    = new Matrix();

    /**
     * Key used both by equals, for cache lookup, and by FrameCache.
     */
    private String resourcePath;
    /**
     * Bones in file order; a parent's index must be lower than its children's, because both the
     * Bone constructor and applyFrame read the parent's matrices first.
     */
    private Bone[] bones;
    private Skeleton.Segment[] animations;
    /**
     * Multiplies a frame position into the time unit of the bone keys.
     */
    private float frameScale;
    /**
     * Replaced by a fresh scratch buffer on every setPose and blendAnimations call.
     */
    private ScratchBuffer pose;
    /**
     * 0x80 per segment plus each bone's dataSize; returned to the memory manager by release.
     */
    private int memorySize;
    private String effectName;
    /**
     * Frame counter value at the last load call; isEvictable compares against it.
     */
    private int lastUsed;

    // report current memory usage
    @Override
    public int getCount() {
        return this.memorySize;
    }

    private Skeleton(final String resPath) {
        // The stream must hold, in order: an int version, the effect flag and name, a short
        // segment count and segments, a short bone count and bones, then the float frameScale.
        try (final DataInputStream dataIn = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(resPath)))) {
            // Twice the stream's available byte count is requested before anything is parsed.
            engine.MemoryManager.tryAllocate(dataIn.available() * 2);

            // validate format version
            if (dataIn.readInt() != 0x78) {
                throw new RuntimeException("Skeleton version error " + resPath);
            }

            // The effect name is a flag followed by a UTF string. It is null when the flag is
            // false, and runEvents then draws nothing.
            this.effectName = (dataIn.readBoolean()) ? dataIn.readUTF() : null;

            final short segCount = dataIn.readShort();
            this.animations = new Segment[segCount];

            for (int i = 0; i < segCount; i++) {
                this.animations[i] = new Segment(dataIn);
                // Each segment counts as 0x80 bytes, whatever the size of its arrays.
                this.memorySize += 0x80;
            }

            // bones is assigned before the loop because each Bone constructor reads its parent's
            // entry through Skeleton.this.bones.
            final short boneCount = dataIn.readShort();
            this.bones = new Bone[boneCount];

            for (int i = 0; i < boneCount; i++) {
                this.bones[i] = new Bone(dataIn);
                this.memorySize += this.bones[i].dataSize;
            }

            // invert all bind matrices after loading
            for (int bi = 0; bi < boneCount; bi++) {
                // Inversion waits until every bone is read, since each child's bind matrix is
                // built from its parent's uninverted one.
                this.bones[bi].bindMatrix.invert();
            }

            this.frameScale = dataIn.readFloat();
            dataIn.close();

            this.resourcePath = resPath;
            // The measured size is charged only after parsing succeeds.
            engine.MemoryManager.allocate(this.memorySize);
        } catch (final Exception err) {
            err.printStackTrace(System.out);
            // Any read, version or array-size failure, including a negative count, ends up here as
            // EngineException code 1.
            throw new engine.EngineException(1, "Don't load skeleton " + resPath);
        }
    }

    /**
     * Either path stamps lastUsed with the current frame count, so isEvictable reports false until
     * the frame counter advances.
     */
    public static Skeleton load(final String resPath) {
        Skeleton result = (Skeleton) cache.find(resPath);
        if (result == null) {
            result = new Skeleton(resPath);
            result.lastUsed = engine.GameEngine.getFrameCount();
            cache.add(result);
        } else {
            result.lastUsed = engine.GameEngine.getFrameCount();
        }
        return result;
    }

    public static void clearCache() {
        cache.clear();
    }

    /**
     * Requires pose to be set and its data to hold 16 floats per bone; bone i lands at offset 16 *
     * i.
     */
    private void buildMatrices() {
        int offset = 0;
        final float[] buf = this.pose.getData();

        for (int i = 0; i < this.bones.length; i++) {
            tmpMatrixA.fromMatrix(this.bones[i].currentMatrix);
            tmpMatrixA.mult(this.bones[i].bindMatrix);
            tmpMatrixA.toFloatArray(buf, offset, true);
            offset += 16;
        }
    }

    public void playSounds(final int segIndex, final int frameTime) {
        final Skeleton.Segment seg = this.animations[segIndex];
        // Segments without sound data play nothing.
        if (seg.soundData.length < 1) {
            return;
        }
        extend.Animation2.playSound(seg.soundData, frameTime);
    }

    // blend two animations
    public void blendAnimations(final int segA, final int timeA, final int segB, final int timeB, final float blend) {
        final Skeleton.Segment segmentA = this.animations[segA];
        int endA = segmentA.endFrame;
        int startA = segmentA.startFrame;
        final int rangeA = endA - startA;

        float floatTimeA = timeA * 0.01f;
        int intOffsetA = (int) floatTimeA;
        float subFrameA = floatTimeA - intOffsetA;

        float floatTimeB = timeB * 0.01f;
        int intOffsetB = (int) floatTimeB;
        float subFrameB = floatTimeB - intOffsetB;

        int candidateA = startA + intOffsetA;
        if (candidateA >= endA) {
            // A non-looping segment past its end keeps endFrame as the position with no fraction;
            // an empty range also lands here.
            if (segmentA.looping && endA > startA) {
                candidateA = intOffsetA % rangeA;
                endA = startA + candidateA;
            } else {
                subFrameA = 0.0f;
            }
        } else {
            endA = candidateA;
        }
        // A one-frame segment stays on its start frame with no fraction.
        if (rangeA == 1) {
            subFrameA = 0.0f;
        } else {
            startA = endA;
        }

        final Skeleton.Segment segmentB = this.animations[segB];
        int endB = segmentB.endFrame;
        int startB = segmentB.startFrame;
        final int rangeB = endB - startB;

        int candidateB = startB + intOffsetB;
        if (candidateB >= endB) {
            if (segmentB.looping && endB > startB) {
                candidateB = intOffsetB % rangeB;
                endB = startB + candidateB;
            } else {
                subFrameB = 0.0f;
            }
        } else {
            endB = candidateB;
        }
        if (rangeB == 1) {
            subFrameB = 0.0f;
        } else {
            startB = endB;
        }

        // The scaled position is truncated to a whole key time before being stored as a float.
        final float fPosA = (int) ((startA + subFrameA) * this.frameScale);
        final float fPosB = (int) ((startB + subFrameB) * this.frameScale);

        // Array order guarantees each parent's current matrix is updated before its children read
        // it.
        for (int i = 0; i < this.bones.length; i++) {
            this.bones[i].blendFrame(fPosA, fPosB, blend);
        }

        // The bones already hold the blended matrices; the buffer is acquired just before
        // buildMatrices fills it.
        this.pose = ScratchBuffer.acquire();
        this.buildMatrices();
    }

    /**
     * Loads the named composite effect and preloads every one of its sprites on the given
     * graphics.
     */
    public void runEvents(final AdaEGL20 graphics) {
        final String eff = this.effectName;
        if (eff != null) {
            final engine.CompositeEffect particles = engine.CompositeEffect.load(eff);
            for (int i = 0; i < particles.getSpriteCount(); i++) {
                particles.preload(graphics, i, null);
            }
        }
    }

    // draw segment to screen
    public void drawSegment(final AdaEGL20 graphics, final int segIdx, final int reqFrameTime) {
        // extraData is read as (bone index, effect frame) pairs; a negative bone index draws the
        // effect frame without a bone transform.
        final short[] ext = this.animations[segIdx].extraData;
        for (int j = 0; j < ext.length; j += 2) {
            final short boneIndex = ext[j + 0];
            final short frameIdx = ext[j + 1];
            if (boneIndex >= 0) {
                graphics.pushMatrix();
                // Frame within the segment: time 1250 over a 10-frame segment gives 12 % 10 = 2.
                final int index = (int) (reqFrameTime * 0.01f) % this.getFrameCount(segIdx);
                final Matrix current = graphics.getViewModelMatrix();
                final Matrix boneMatrix;
                // A cached pose matrix already includes the inverted bind matrix, so multiplying
                // by the inverse of that inverse brings back the bone's current transform; without
                // a cached entry the bone's last computed currentMatrix is used.
                if (FrameCache.fetchMatrix(this.resourcePath, segIdx, index, boneIndex, tmpMatrixA)) {
                    // undo the inverse bind matrix
                    tmpMatrixB.fromMatrix(this.bones[boneIndex].bindMatrix);
                    tmpMatrixA.mult(tmpMatrixB.invert());
                    boneMatrix = tmpMatrixA;
                } else {
                    boneMatrix = this.bones[boneIndex].currentMatrix;
                }
                current.mult(boneMatrix);
                graphics.setViewModelMatrix(current);
                // The owner is pushed before each draw and popped after it, so it covers only that
                // draw.
                engine.ParticleEmitter.pushOwner(this.resourcePath, segIdx, 0);
                engine.CompositeEffect.load(this.effectName).drawFrame(graphics, frameIdx, reqFrameTime, null);
                engine.ParticleEmitter.popOwner();
                graphics.popMatrix();
            } else {
                engine.ParticleEmitter.pushOwner(this.resourcePath, segIdx, 0);
                engine.CompositeEffect.load(this.effectName).drawFrame(graphics, frameIdx, reqFrameTime, null);
                engine.ParticleEmitter.popOwner();
            }
        }

        // This reads the first segment's stripData whatever segIdx is; a list shorter than 8
        // entries fits nothing.
        final short[] strip = this.animations[0].stripData;
        if (strip.length > 7) {
            // Draws with twice the larger of strip entries 5 and 7.
            Mesh.drawFit(graphics, Math.max(strip[0x05], strip[0x07]) * 2);
        }
    }

    public void fillSegment(final common.IntStack store, final int segIdx, final int frameTime) {
        final Skeleton.Segment seg = this.animations[segIdx];
        // fillSegment reads the segment's own stripData and uses the time divided by 100, wrapped
        // by the segment's frame count.
        final short[] strip = seg.stripData;
        if (strip.length < 1) {
            return;
        }
        extend.Animation2.renderKey(store, strip, (int) (frameTime * 0.01f) % (seg.endFrame - seg.startFrame), 0x07);
    }

    public void fillVertices(final common.IntStack store, final int segIdx, final int frameTime, final boolean stencilCanvas) {
        final short[] prim = this.animations[segIdx].indexData;
        if (prim.length < 1) {
            return;
        }
        // Unlike fillSegment, the raw frameTime is passed on without dividing by 100.
        extend.Animation2.renderFrame(store, prim, frameTime, stencilCanvas);
    }

    // is this resource up-to-date or outdated?
    @Override
    public boolean isEvictable() {
        // True once the frame counter has moved past the frame of the last load call.
        return this.lastUsed < engine.GameEngine.getFrameCount();
    }

    // whether this segment loops
    public boolean isLooping(final int segIdx) {
        return this.animations[segIdx].looping;
    }

    // returns frame count for this segment
    public int getFrameCount(final int segIdx) {
        final Skeleton.Segment seg = this.animations[segIdx];
        return seg.endFrame - seg.startFrame;
    }

    // load bone positions for this animation
    public void setPose(final int segIdx, final int frameTime) {
        final boolean looping = this.isLooping(segIdx);
        // Only looping segments of at most 64 frames, or other segments of at most 32, are cached,
        // and none while the load level is below 0x64.
        boolean canCache = looping ? (this.getFrameCount(segIdx) <= 64) : (this.getFrameCount(segIdx) <= 32);
        if (engine.GameEngine.getLoadLevel() < 0x64) {
            canCache = false;
        }
        final Skeleton.Segment seg = this.animations[segIdx];

        int start = seg.startFrame;
        int end = seg.endFrame;
        final int range = end - start;

        // Same frame resolution as blendAnimations, except a non-looping segment past its end
        // caches under index range - 1. With start 0, end 8, looping and time 1075: frame 10 and
        // fraction 0.75 wrap to 2, so the pose is sampled at 2.75 scaled by frameScale.
        final float refFrame = frameTime * 0.01f;
        int frameIdx = (int) refFrame;
        float frameOffset = refFrame - frameIdx;

        final int candidate = start + frameIdx;
        float interpOffset = 0.0f;
        if (candidate >= end) {
            if (seg.looping && end > start) {
                frameIdx %= range;
                end = start + frameIdx;
            } else {
                frameIdx = range - 1;
                frameOffset = 0.0f;
            }
        } else {
            end = candidate;
        }
        if (range == 1) {
            frameIdx = 0;
        } else {
            interpOffset = frameOffset;
            start = end;
        }

        this.pose = ScratchBuffer.acquire();
        final float[] buf = this.pose.getData();

        // The cache key holds only the whole frame index, so one cached pose serves every fraction
        // of that frame. On a hit the bones are not resampled and keep their previous
        // currentMatrix.
        if (canCache && FrameCache.fetchFloats(this.resourcePath, segIdx, frameIdx, buf)) {
            return;
        }

        final float baseFrame = (int) (this.frameScale * (start + interpOffset));
        for (int i = 0; i < this.bones.length; i++) {
            this.bones[i].applyFrame(baseFrame);
        }
        this.buildMatrices();

        if (canCache) {
            FrameCache.storeFrame(this.resourcePath, segIdx, frameIdx, buf);
        }
    }

    // frees out memory counts for deletion
    @Override
    public void release() {
        this.animations = null;
        this.bones = null;
        engine.MemoryManager.free(this.memorySize);
        // Zeroing memorySize makes a repeated release pass 0 to free.
        this.memorySize = 0;
    }

    public int getBoneCount() {
        return this.bones.length;
    }

    @Override
    public boolean equals(final Object other) {
        // other is a path, compared with resourcePath; anything else does not match.
        return this.resourcePath.equals(other);
    }

    public ScratchBuffer getPose() {
        return this.pose;
    }

    /**
     * Translation keys are records of 4 floats (time, x, y, z) and rotation keys are records of 5
     * (time and four quaternion components). bindMatrix is the parent's bind matrix combined with
     * localMatrix; the skeleton later inverts it.
     */
    private class Bone {

        public Matrix bindMatrix = new Matrix();
        public float[] rotationKeys;
        public Matrix localMatrix = new Matrix();
        public int parentIndex;
        public float[] translationKeys;
        public int dataSize;
        public Matrix currentMatrix = new Matrix();

        // binary search over keys; returns the key offset, or the negated insertion offset
        private int findKeyIndex(final float[] keys, final int stride, final float time) {
            // Keys at times 0, 10 and 20 with stride 4: time 10 returns 4, and time 15 ends with
            // low 2 and returns -8. A time at or before the first key returns 0 (as -0), which
            // callers read as an exact hit on record 0.
            int low = 0;
            for (int high = keys.length / stride - 1; high >= low; ) {
                final int mid = (high - low >> 1) + low;
                final int index = mid * stride;
                final float keyTime = keys[index];
                if (time == keyTime) {
                    return index;
                }
                if (time > keyTime) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
            return -low * stride;
        }

        private void lerpTranslation(final float[] keys, final int from, final int to, final float t) {
            // Offsets 1 to 3 skip the time slot of each record; the result goes to
            // tmpTranslationA.
            Skeleton.tmpTranslationA[0] = (keys[from + 1] * (1.0f - t) + keys[to + 1] * t);
            Skeleton.tmpTranslationA[1] = (keys[from + 2] * (1.0f - t) + keys[to + 2] * t);
            Skeleton.tmpTranslationA[2] = (keys[from + 3] * (1.0f - t) + keys[to + 3] * t);
        }

        private void sampleTranslation(final float time) {
            // A single key is held at any time after it: the clamp takes -4 to record 0 and leaves
            // other results as they are or at the last record, as the interpolation below would.
            final int i = Math.max(this.findKeyIndex(this.translationKeys, 4, time), 4 - this.translationKeys.length);
            // A non-negative index means an exact key, or a time at or before the first key, so
            // that record is copied without interpolation.
            if (i >= 0) {
                Skeleton.tmpTranslationA[0] = this.translationKeys[i + 1];
                Skeleton.tmpTranslationA[1] = this.translationKeys[i + 2];
                Skeleton.tmpTranslationA[2] = this.translationKeys[i + 3];
            } else {
                // With -i = 8 this interpolates records 4 and 8, f = (15 - 10) / (20 - 10) = 0.5.
                // Times past the last of several keys stay on the last two records, so f exceeds 1.
                final int index = Math.min(this.translationKeys.length - 4, -i);
                final float f = (time - this.translationKeys[index - 4]) / (this.translationKeys[index] - this.translationKeys[index - 4]);
                this.lerpTranslation(this.translationKeys, index - 4, index, f);
            }
        }

        private void lerpRotation(final float[] keys, final int from, final int to, final float t) {
            // The result stays in tmpRotationA, which callers read afterwards.
            Skeleton.tmpRotationA.set(keys[from + 1], keys[from + 2], keys[from + 3], keys[from + 4]);
            Skeleton.tmpRotationC.set(keys[to + 1], keys[to + 2], keys[to + 3], keys[to + 4]);
            Skeleton.tmpRotationA.nlerp(Skeleton.tmpRotationC, t);
        }

        private void sampleRotation(final float time) {
            // As in sampleTranslation, a single key is held at any time after it.
            final int i = Math.max(this.findKeyIndex(this.rotationKeys, 5, time), 5 - this.rotationKeys.length);
            if (i >= 0) {
                Skeleton.tmpRotationA.set(this.rotationKeys[i + 1], this.rotationKeys[i + 2], this.rotationKeys[i + 3], this.rotationKeys[i + 4]);
            } else {
                final int index = Math.min(this.rotationKeys.length - 5, -i);
                final float f = (time - this.rotationKeys[index - 5]) / (this.rotationKeys[index] - this.rotationKeys[index - 5]);
                this.lerpRotation(this.rotationKeys, index - 5, index, f);
            }
        }

        public void applyFrame(final float time) {
            // Starts from identity, so a bone with no translation or rotation keys contributes no
            // motion of that kind.
            this.currentMatrix.loadIdentity();
            if (this.translationKeys.length > 0) {
                this.sampleTranslation(time);
                this.currentMatrix.setTranslation(Skeleton.tmpTranslationA[0], Skeleton.tmpTranslationA[1], Skeleton.tmpTranslationA[2]);
            }
            if (this.rotationKeys.length > 0) {
                this.sampleRotation(time);
                this.currentMatrix.setRotation(Skeleton.tmpRotationA);
            }
            // The sampled transform is combined with the rest pose and then with the parent's
            // current matrix, which must already hold this frame's result.
            this.localMatrix.mult(this.currentMatrix, this.currentMatrix);
            if (this.parentIndex != -1) {
                Skeleton.this.bones[this.parentIndex].currentMatrix.mult(this.currentMatrix, this.currentMatrix);
            }
        }

        public void blendFrame(final float timeA, final float timeB, final float weight) {
            this.currentMatrix.loadIdentity();
            // The timeA sample is parked in the B temporaries, so the translation is timeB's
            // sample times (1 - weight) plus timeA's times weight: weight 0.25 gives 75% of
            // timeB's sample and 25% of timeA's. The rotation passes the same weight to nlerp,
            // with the timeA sample as target.
            final float f = 1.0f - weight;
            if (this.translationKeys.length > 0) {
                this.sampleTranslation(timeA);
                Skeleton.tmpTranslationB[0] = Skeleton.tmpTranslationA[0];
                Skeleton.tmpTranslationB[1] = Skeleton.tmpTranslationA[1];
                Skeleton.tmpTranslationB[2] = Skeleton.tmpTranslationA[2];
                this.sampleTranslation(timeB);
                this.currentMatrix.setTranslation(Skeleton.tmpTranslationA[0] * f + Skeleton.tmpTranslationB[0] * weight, Skeleton.tmpTranslationA[1] * f + Skeleton.tmpTranslationB[1] * weight, Skeleton.tmpTranslationA[2] * f + Skeleton.tmpTranslationB[2] * weight);
            }
            if (this.rotationKeys.length > 0) {
                this.sampleRotation(timeA);
                Skeleton.tmpRotationB.set(Skeleton.tmpRotationA);
                this.sampleRotation(timeB);
                Skeleton.tmpRotationA.nlerp(Skeleton.tmpRotationB, weight);
                this.currentMatrix.setRotation(Skeleton.tmpRotationA);
            }
            this.localMatrix.mult(this.currentMatrix, this.currentMatrix);
            if (this.parentIndex != -1) {
                Skeleton.this.bones[this.parentIndex].currentMatrix.mult(this.currentMatrix, this.currentMatrix);
            }
        }

        public Bone(final DataInputStream dataIn) throws IOException {
            // A parent index of -1 marks a root bone; any other value must refer to a bone that
            // has already been read.
            this.parentIndex = dataIn.readShort();
            this.localMatrix.setTranslation(dataIn.readFloat(), dataIn.readFloat(), dataIn.readFloat());
            this.localMatrix.setRotation(dataIn.readFloat(), dataIn.readFloat(), dataIn.readFloat());
            if (this.parentIndex != -1) {
                Skeleton.this.bones[this.parentIndex].bindMatrix.mult(this.localMatrix, this.bindMatrix);
            } else {
                this.bindMatrix.fromMatrix(this.localMatrix);
            }
            final float[] origin = new float[3];
            final float[] scale = new float[3];
            // The file interleaves an origin and a scale for each axis.
            for (int i = 0; i < 3; i++) {
                origin[i] = dataIn.readFloat();
                scale[i] = dataIn.readFloat();
            }
            final int translationCount = dataIn.readShort() * 4;
            this.translationKeys = new float[translationCount];
            int translationPos = 0;
            while (translationPos < translationCount) {
                // Masking reads the key time as unsigned, so stored times run from 0 to 65535.
                this.translationKeys[translationPos] = (0xffff & dataIn.readShort());
                translationPos++;
                for (int component = 0; component < 3; component++) {
                    // Each component is the axis origin plus scale times a signed short.
                    this.translationKeys[translationPos] = origin[component] + scale[component] * dataIn.readShort();
                    translationPos++;
                }
            }
            final int rotationCount = dataIn.readShort() * 5;
            this.rotationKeys = new float[rotationCount];
            int rotationPos = 0;
            while (rotationPos < rotationCount) {
                this.rotationKeys[rotationPos] = (0xffff & dataIn.readShort());
                rotationPos++;
                for (int component = 0; component < 4; component++) {
                    // Each quaternion component is a signed short multiplied by a fixed factor.
                    this.rotationKeys[rotationPos] = dataIn.readShort() * 3.051851e-05F;
                    rotationPos++;
                }
            }
            // translationCount and rotationCount already count floats. With 2 translation keys and
            // 3 rotation keys this gives 4 * 8 + 5 * 15 + 0x80 = 235.
            this.dataSize = 4 * translationCount + 5 * rotationCount + 0x80;
        }
    }

    final private class Segment {
        public int startFrame;
        public int endFrame;
        public short[] soundData;
        public short[] extraData;
        public short[] stripData;
        public boolean looping;
        public short[] indexData;

        public Segment(final DataInputStream dataIn) throws Exception {
            super();
            // The stream holds four short-count-prefixed short arrays (index, sound, strip,
            // extra), then the start frame, end frame and looping flag; the frame count is end
            // minus start.
            final short indexCount = dataIn.readShort();
            this.indexData = new short[indexCount];
            for (int i = 0; i < indexCount; i++) {
                this.indexData[i] = dataIn.readShort();
            }
            final short soundCount = dataIn.readShort();
            this.soundData = new short[soundCount];
            for (int i = 0; i < soundCount; i++) {
                this.soundData[i] = dataIn.readShort();
            }
            final short stripCount = dataIn.readShort();
            this.stripData = new short[stripCount];
            for (int i = 0; i < stripCount; i++) {
                this.stripData[i] = dataIn.readShort();
            }
            final short extraCount = dataIn.readShort();
            this.extraData = new short[extraCount];
            for (int i = 0; i < extraCount; i++) {
                this.extraData[i] = dataIn.readShort();
            }
            this.startFrame = dataIn.readShort();
            this.endFrame = dataIn.readShort();
            this.looping = dataIn.readBoolean();
        }
    }
}
