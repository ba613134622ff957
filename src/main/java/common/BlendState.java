package common;

import adapter.AdaEGL20;
import adapter.AdaResource;
import engine.MemoryManager;
import engine.RenderEngine;
import engine.Settings;
import engine.detail.DrawCommand;
import engine.detail.Variant;
import ext.Matrix;
import ext.Ray;
import ext.Vector3;
import ext.Vector4;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers shared by the engine: hashes and resource names, the keyed byte transform,
 * archives, number text, pools, native buffers, the render-state helpers, the script random
 * generator, timing and scene queries.
 */
public final class BlendState {

	/**
	 * Ring pools: an obtained object stays valid until the ring comes round again.
	 */
	private static final Variant[] variantPool = new Variant[256];
	private static int variantIndex;
	private static final DrawCommand[] commandPool = new DrawCommand[256];
	private static int commandIndex;

	private static final Random random = new Random();
	private static final char[] digits = new char[12];
	private static final Matrix tmpMatrix = new Matrix();
	private static final Vector3 tmpVector = new Vector3();
	private static final Vector4 tmpVector4 = new Vector4();
	private static final Ray tmpRay = new Ray();
	private static final Matrix identity = new Matrix();

	private BlendState() {
	}

	/**
	 * The MD5 of the UTF-8 bytes of s, as 32 lower-case hexadecimal characters.
	 */
	public static String md5(String s) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (int i = 0; i < hash.length; i++) {
				sb.append(Character.forDigit((hash[i] >> 4) & 0xF, 16));
				sb.append(Character.forDigit(hash[i] & 0xF, 16));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A resource name from a number zero-padded to four digits, then ext: 39 and ".te" give
	 * "0039.te". Numbers from 10000 up are unpadded.
	 */
	public static String formatName(int id, String ext) {
		if (id >= 0 && id < 1000) {
			String s = String.valueOf(id + 10000);
			return s.substring(1) + ext;
		}
		return id + ext;
	}

	public static String concat(String a, String b) {
		return a + b;
	}

	/**
	 * Repeating-key XOR in place: buf[i] ^= key[i % key.length]. The transform is its own
	 * inverse, so the same call encodes and decodes. Returns buf.
	 */
	public static byte[] decode(byte[] buf, byte[] key) {
		for (int i = 0; i < buf.length; i++) {
			buf[i] ^= key[i % key.length];
		}
		return buf;
	}

	/**
	 * Extracts the archive zipFile, a path under AdaResource's base directory, into targetDir
	 * under the same directory, creating folders as needed.
	 */
	public static void unzip(String zipFile, String targetDir) throws Exception {
		String base = AdaResource.getBaseDirectory();
		File target = new File(base + targetDir);
		byte[] buffer = new byte[8192];
		InputStream in = AdaResource.getFileContent(zipFile);
		if (in == null) {
			throw new java.io.FileNotFoundException(base + zipFile);
		}
		ZipInputStream zis = new ZipInputStream(in);
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(target, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int n;
					while ((n = zis.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * The decimal number in s[begin, end), for example "$C12" read from 2 to 4 gives 12.
	 */
	public static int parseRange(String s, int begin, int end) {
		int value = 0;
		for (int i = begin; i < end; i++) {
			value = value * 10 + (s.charAt(i) - '0');
		}
		return value;
	}

	/**
	 * The digits of |n|: [0] holds their count, [1] the sign ('-' or '+'), and the digit
	 * characters follow from [2], most significant first. The array is shared by every call.
	 */
	public static char[] toDigits(int n) {
		long v = Math.abs((long) n);
		int count = 1;
		for (long t = v; t >= 10; t /= 10) {
			count++;
		}
		digits[0] = (char) count;
		digits[1] = n < 0 ? '-' : '+';
		for (int i = count + 1; i >= 2; i--) {
			digits[i] = (char) ('0' + (int) (v % 10));
			v /= 10;
		}
		return digits;
	}

	/**
	 * The length of n written in decimal, the minus sign included: -12 gives 3.
	 */
	public static int numberLength(int n) {
		return String.valueOf(n).length();
	}

	/**
	 * Appends one number Variant for each value of src, bottom first, to dst; returns dst.
	 */
	public static ObjectList toList(IntStack src, ObjectList dst) {
		for (int i = 0; i < src.size(); i++) {
			dst.add(new Variant(src.get(i)));
		}
		return dst;
	}

	/**
	 * The same for an int array, such as a button's bounds.
	 */
	public static ObjectList toList(int[] src, ObjectList dst) {
		for (int i = 0; i < src.length; i++) {
			dst.add(new Variant(src[i]));
		}
		return dst;
	}

	/**
	 * A null Variant from the ring pool.
	 */
	public static Variant obtain() {
		Variant v = variantPool[variantIndex];
		if (v == null) {
			v = new Variant();
			variantPool[variantIndex] = v;
		}
		variantIndex = (variantIndex + 1) % variantPool.length;
		v.setNull();
		return v;
	}

	/**
	 * A DrawCommand from the ring pool with its ids, offsets and counts at 0; its arrays keep
	 * old contents, which the caller overwrites as far as its counts reach.
	 */
	public static DrawCommand obtainDrawCommand() {
		DrawCommand c = commandPool[commandIndex];
		if (c == null) {
			c = new DrawCommand();
			commandPool[commandIndex] = c;
		}
		commandIndex = (commandIndex + 1) % commandPool.length;
		c.textureId = 0;
		c.alphaTextureId = 0;
		c.positionBuffer = 0;
		c.textureCoordBuffer = 0;
		c.normalBuffer = 0;
		c.boneBuffer = 0;
		c.indexBuffer = 0;
		c.indexOffset = 0;
		c.elementCount = 0;
		c.boneMatrixCount = 0;
		c.boneSlotCount = 0;
		c.count = 0;
		return c;
	}

	/**
	 * A direct buffer of the given size in native byte order, as GL reads it.
	 */
	public static ByteBuffer allocateBuffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	/**
	 * Turns the current view-model matrix to face the viewer (a billboard), keeping its
	 * translation. full turns all three axes; otherwise the local Y axis is kept and only the
	 * turn about it changes. keepScale keeps the axis lengths, else they become 1.
	 */
	public static void billboard(AdaEGL20 gl, boolean full, boolean keepScale) {
		Matrix m = tmpMatrix.fromMatrix(gl.getViewModelMatrix());
		Vector3 scale = m.getScale(tmpVector);
		float sx = keepScale ? scale.x : 1.0f;
		float sy = keepScale ? scale.y : 1.0f;
		float sz = keepScale ? scale.z : 1.0f;
		if (full) {
			m.m00 = sx; m.m01 = 0.0f; m.m02 = 0.0f;
			m.m10 = 0.0f; m.m11 = sy; m.m12 = 0.0f;
			m.m20 = 0.0f; m.m21 = 0.0f; m.m22 = sz;
		} else {
			// Y axis as it is; X is the horizontal axis across the view, Z the one left over.
			float yx = m.m01 / scale.y, yy = m.m11 / scale.y, yz = m.m21 / scale.y;
			float xlen = (float) Math.sqrt(yy * yy + yx * yx);
			float xx = yy / xlen, xy = -yx / xlen;
			m.m00 = xx * sx; m.m10 = xy * sx; m.m20 = 0.0f;
			m.m01 = yx * sy; m.m11 = yy * sy; m.m21 = yz * sy;
			m.m02 = (xy * yz) * sz; m.m12 = (-xx * yz) * sz; m.m22 = (xx * yy - xy * yx) * sz;
		}
		gl.setViewModelMatrix(m);
	}

	/**
	 * Sets up the current matrix for a piece fitted to a model: lifted layer units along local
	 * z, so pieces of later layers lie in front, and scaled by scale. Returns whether its
	 * origin is inside the view.
	 */
	public static boolean prepareFit(AdaEGL20 gl, float scale, int layer) {
		gl.translate(0.0f, 0.0f, layer);
		gl.scale(scale, scale, 1.0f);
		Vector3 center = gl.getViewModelMatrix().transform(tmpVector.set(0.0f, 0.0f, 0.0f));
		return RenderEngine.checkFrustum(center, 0.0f);
	}

	public static void setSeed(int seed) {
		random.setSeed(seed);
	}

	/**
	 * Seeds the generator from two ints, high then low 32 bits of a 64-bit seed.
	 */
	public static void setSeed(int high, int low) {
		random.setSeed(((long) high << 32) | (low & 0xFFFFFFFFL));
	}

	/**
	 * A number in [0, n); 0 when n is not positive.
	 */
	public static int random(int n) {
		return n > 0 ? random.nextInt(n) : 0;
	}

	/**
	 * A number in [a, b], both ends included; a when b is below a.
	 */
	public static int randomBetween(int a, int b) {
		return a + random(b - a + 1);
	}

	public static void setFrameRate(int fps) {
		Settings.putInt("FramesPerSecond", fps);
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The time of day, for example "13:05:42.017".
	 */
	public static String timestamp() {
		return new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * The world point under the screen point (x, y) on the ground plane at height h, seen
	 * through camera: [x, y, z], or an empty list when the view ray does not reach the plane.
	 * Screen points are in the design screen of Settings ScreenW x ScreenH, y down.
	 */
	public static ObjectList queryGroundPoint(extend.Camera camera, int x, int y, int h) {
		int w = Settings.getInt("ScreenW");
		int hgt = Settings.getInt("ScreenH");
		camera.computeProjection(tmpMatrix, w, hgt);
		tmpRay.fromScreen(tmpMatrix, identity, new int[] { 0, 0, w, hgt }, x, y);
		ObjectList list = new ObjectList();
		float dy = tmpRay.direction.y;
		float t = dy != 0.0f ? (h - tmpRay.origin.y) / dy : -1.0f;
		if (t >= 0.0f) {
			Vector3 p = tmpVector.set(tmpRay.direction).mult(t).add(tmpRay.origin);
			list.add(new Variant(Math.round(p.x)));
			list.add(new Variant(h));
			list.add(new Variant(Math.round(p.z)));
		}
		return list;
	}

	/**
	 * The screen point [x, y] of the world point (x, y, z) seen through camera, in the design
	 * screen of Settings ScreenW x ScreenH, y down.
	 */
	public static ObjectList queryPoint(extend.Camera camera, int x, int y, int z) {
		int w = Settings.getInt("ScreenW");
		int h = Settings.getInt("ScreenH");
		camera.computeProjection(tmpMatrix, w, h);
		Vector4 p = tmpMatrix.mult(tmpVector4.set(x, y, z, 1.0f)).scalar();
		ObjectList list = new ObjectList();
		list.add(new Variant(Math.round((p.x + 1.0f) * 0.5f * w)));
		list.add(new Variant(Math.round((1.0f - p.y) * 0.5f * h)));
		return list;
	}
}
