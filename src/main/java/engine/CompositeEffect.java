package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.BlendState;
import common.IntStack;
import common.ObjectList;

import engine.detail.MemoryBudget;
import engine.detail.RenderSurfaceState;
import engine.detail.ShaderBatchRenderer;
import engine.detail.Slot;

import extend.Camera;

import ext.Vector3;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class CompositeEffect implements RenderSurfaceState {

	private static MemoryBudget s_cache = new MemoryBudget(524288, 1048576);
	/**
	 * s_tmpv2 and s_tmpv3 are scratch vectors shared by all instances; each use reads them right
	 * after filling them.
	 */
	public static Vector3 s_tmpv2;
	public static Vector3 s_tmpv3;
	public static int[] s_tmpInt4;
	public static int[] s_tmpInt10;

	static {
		MemoryManager.register(s_cache);
		s_tmpv2 = new Vector3();
		s_tmpv3 = new Vector3();
		s_tmpInt4 = new int[4];
		s_tmpInt10 = new int[10];
	}

	private String                 m_path;
	private int                    m_lastUsedTime;
	private int                    m_count;
	private Slot                   m_slot = new Slot();
	private String[]               m_templateData;      //テンプレートデータ
	private String[]               m_moduleNames;
	private String[]               m_animationNames;
	private String[]               m_sheetNames;
	private CompositeSprite[]      m_sprites;

	/**
	 * Get a composite from the cache, loading it when it is not cached yet.
	 */
	public static CompositeEffect load(String path) {
		// Every call stamps the current frame, which is what isEvictable compares against.
		CompositeEffect effect;
		effect = (CompositeEffect)s_cache.find(path);
		if (effect == null) {
			effect = new CompositeEffect(path);
			effect.m_lastUsedTime = GameEngine.getFrameCount();
			s_cache.add(effect);
		} else {
			effect.m_lastUsedTime = GameEngine.getFrameCount();
		}
		return effect;
	} // load()

	/** Clear the composite cache. */
	public static void clearCache() {
		s_cache.clear();
	} // clearCache()

	private CompositeEffect(String path) {
		try (DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(path)))) {
			// The reservation is twice the bytes still unread, made before parsing starts.
			MemoryManager.tryAllocate(stream.available() * 2);
			// A header other than 100, or any read failure, ends in an EngineException. The reads
			// below must follow the file layout exactly.
			if (stream.readInt() != 100) {
				throw new RuntimeException();
			}
			m_templateData = new String[stream.readShort()];
			for (int i = 0; i < m_templateData.length; i++) {
				m_templateData[i] = stream.readUTF();
				// Each string is estimated at 2 bytes per char plus 64, so a 10-char name counts
				// 84. Tracks and sprites add their arrays to m_count while being read, so allocate
				// sees the full total.
				m_count += m_templateData[i].length() * 2 + 64;
			}
			m_moduleNames = new String[stream.readShort()];
			for (int i = 0; i < m_moduleNames.length; i++) {
				m_moduleNames[i] = stream.readUTF();
				m_count += m_moduleNames[i].length() * 2 + 64;
			}
			m_animationNames = new String[stream.readShort()];
			for (int i = 0; i < m_animationNames.length; i++) {
				m_animationNames[i] = stream.readUTF();
				m_count += m_animationNames[i].length() * 2 + 64;
			}
			m_sheetNames = new String[stream.readShort()];
			for (int i = 0; i < m_sheetNames.length; i++) {
				m_sheetNames[i] = stream.readUTF();
				m_count += m_sheetNames[i].length() * 2 + 64;
			}
			m_sprites = new CompositeSprite[stream.readShort()];
			for (int i = 0; i < m_sprites.length; i++) {
				m_sprites[i] = new CompositeSprite(stream);
				m_count += 256;
			}
			m_path = path;
			MemoryManager.allocate(m_count);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new EngineException(1, "Don't load composite " + path);
		}
	} // CompositeEffect()

	public void drawAt(AdaEGL20 gl, int sprite, int frame, float x, float y, float z, ObjectList remap) {
		boolean moved;
		// The matrix is saved only for a nonzero offset or a billboard mode; otherwise
		// drawFrame runs on the caller's matrix.
		moved = (x != 0 || y != 0 || z != 0 || m_sprites[sprite].billboard > 0);
		if (moved) {
			gl.pushMatrix();
			gl.translate(x, y, z);
		}
		drawFrame(gl, sprite, frame, remap);
		if (moved) {
			gl.popMatrix();
		}
	} // drawAt()

	/**
	 * Preload the resources referenced by a sprite, or by all sprites when the index is -1.
	 */
	public void preload(AdaEGL20 gl, int sprite, ObjectList remap) {
		int quality = Settings.getInt("Quality");
		for (int i = 0; i < m_sprites.length; i++) {
			if (sprite == i || sprite == -1) {
				CompositeTrack[] tracks = m_sprites[i].tracks;
				for (int iTrack = 0; iTrack < tracks.length; iTrack++) {
					// Tracks whose minQuality is above the Quality setting are skipped here as in
					// drawFrame, so preloading covers exactly the tracks that will be drawn.
					if (tracks[iTrack].minQuality <= quality) {
						preloadKeys(gl, tracks[iTrack].keys, remap);
					}
				}
			}
		}
		if (sprite == -1) {
			for (int i = 0; i < m_sprites.length; i++) {
				preloadSounds(i);
			}
		} else {
			preloadSounds(sprite);
		}
	} // preload()

	/** Preload the resources referenced by a key array (17 floats per key). */
	private void preloadKeys(AdaEGL20 gl, float[] keys, ObjectList remap) {
		for (int i = 0; i < keys.length; i += 17) {
			int type = (int) keys[i + 1];
			int target = (int) keys[i + 2];
			int variant = (int) keys[i + 3];
			if (type < 0) {
				continue;
			}
			switch (type) {
				case 0:
					// Type 0 recurses into another sprite of this composite, and type 1 into
					// another composite through the cache.
					preload(gl, variant, remap);
					break;
				case 1:
					// Template references are 1-based, unlike the effect, layer and sheet tables,
					// which are indexed from 0.
					Slot.lookup(m_templateData[target - 1], variant, remap, m_slot);
					if (m_slot.key != null) {
						load(m_slot.key).preload(gl, m_slot.index, remap);
					}
					break;
				case 2:
					Slot.lookup(m_moduleNames[target], variant, remap, m_slot);
					if (m_slot.key != null) {
						Module.load(m_slot.key).preload(gl);
					}
					break;
				case 3:
					Slot.lookup(m_animationNames[target], variant, remap, m_slot);
					if (m_slot.key != null) {
						Animation2.load(m_slot.key).preload(gl, m_slot.index, remap);
					}
					break;
				case 4:
					Slot.lookup(m_sheetNames[target], variant, remap, m_slot);
					if (m_slot.key != null) {
						Sprite.load(m_slot.key).preload(gl);
					}
					break;
				default:
					break;
			}
		}
	} // preloadKeys()

	/**
	 * Update the trigger track of a sprite for a frame.
	 */
	public void updateTrack(IntStack ids, int sprite, int frame, boolean fastTrigger) {
		CompositeSprite sp = m_sprites[sprite];
		short[] triggers = sp.triggers;
		if (triggers.length < 1) {
			return;
		}
		// Looping sprites wrap at frameCount whole frames, counted in hundredths. For example,
		// frameCount 30 and frame 3150 give 150.
		int relFrame = sp.looping ? (frame % (sp.frameCount * 100)) : frame;
		extend.Animation2.renderFrame(ids, triggers, relFrame, fastTrigger);
	} // updateTrack()

	/**
	 * Collect the events of a sprite for a frame.
	 */
	public void updateEvents(IntStack ids, int sprite, int frame) {
		CompositeSprite sp = m_sprites[sprite];
		short[] events = sp.events;
		if (events.length < 1) {
			return;
		}
		// Events are looked up by whole frame, wrapped into the loop; for example, frame 1234 with
		// frameCount 5 gives 12 % 5 = 2. frameCount must be nonzero when events exist.
		extend.Animation2.renderKey(ids, events, (int) (frame * 0.01f) % sp.frameCount, 7);
	} // updateEvents()

	/**
	 * Get the loop length of a sprite in frames.
	 */
	public int getLoopLength(int sprite) {
		return m_sprites[sprite].frameCount;
	} // getLoopLength()

	/**
	 * Apply the camera keyframes of a sprite at a frame. If the sprite has no camera
	 * keys, leave the camera intact.
	 */
	public void applyCamera(Camera cam, int sprite, int frame) {
		CompositeSprite sp = m_sprites[sprite];
		float[] cameraKeys = sp.cameraKeys;
		if (cameraKeys == null || cameraKeys.length < 1) {
			return;
		}
		float t = frame * 0.01f;
		int iframe = (int) t;
		float whole = iframe;
		float subFrame = t - whole;
		int targetIx = -1;
		// camera keys are 26 floats each, starting with their frame
		for (int i = 0; i < cameraKeys.length; i += 26) {
			float keyStart = cameraKeys[i];
			if (keyStart < whole) {
				continue;
			}
			// An exact frame match uses that key; otherwise the key before it is used. When the
			// current frame is before the first key, this yields -26, which falls through to the
			// last key below.
			targetIx = keyStart > whole ? (i - 26) : i;
			break;
		}
		// This is also reached when every key starts before the current frame, so the last key is
		// extrapolated from.
		if (targetIx < 0) {
			targetIx = cameraKeys.length - 26;
		}
		int elapsed = iframe - (int) (cameraKeys[targetIx + 0]);
		short[] samples = sp.cameraSamples;
		float eyeT = 0, targetT;
		int sampleStart = (int) (cameraKeys[targetIx + 1]);
		if (sampleStart >= 0) {
			int ix = sampleStart + elapsed * 2;
			float eyeSample = samples[ix + 0], targetSample = samples[ix + 1];
			if (subFrame > 0 && ix + 2 < samples.length) {
				short nextEye = samples[ix + 2];
				// Interpolation happens only toward a larger next eyeSample. Otherwise the current pair
				// is kept, and targetSample is blended only when eyeSample is.
				if (nextEye > eyeSample) {
					eyeSample += (nextEye - eyeSample) * subFrame;
					targetSample += (samples[ix + 3] - targetSample) * subFrame;
				}
			}
			// 3.051851e-05f is 1/32767, which scales a signed short sample to about -1..1 (32767
			// gives 1.0). eyeSample drives the eye curve and targetSample drives the target curve.
			eyeT = eyeSample * 3.051851e-05f;
			targetT = 3.051851e-05f * targetSample;
		} else {
			targetT = 0;
		}
		// Each 26-float camera key holds [0] the start frame and [1] the start of its sample pairs
		// in cameraSamples, or a negative value for none. Then come [2..13] the eye base point and
		// coefficients, and [14..25] the target base point and coefficients.
		int cur = targetIx + 2;
		evalCurve(cameraKeys, cur, s_tmpv2, eyeT);
		cur = targetIx + 14;
		evalCurve(cameraKeys, cur, s_tmpv3, targetT);
		cam.setLookAt(s_tmpv2.x, s_tmpv2.y, s_tmpv2.z, s_tmpv3.x, s_tmpv3.y, s_tmpv3.z);
		cam.setFov(sp.fov);
		cam.setClipPlanes(sp.near, sp.far);
	} // applyCamera()

	/** Return whether the specified sprite loops. */
	public boolean isLooping(int sprite) {
		return m_sprites[sprite].looping;
	} // isLooping()

	/** Return the count of sprites in this composite. */
	public int getSpriteCount() {
		return m_sprites.length;
	} // getSpriteCount()

	/** Evaluate a cubic curve whose base point precedes its coefficients. */
	private void evalCurve(float[] cameraKeys, int cur, Vector3 vec3, float frac) {
		// The layout is three base values, then the linear, quadratic and cubic coefficients for
		// each axis, so x = c2*f³ + c1*f² + c0*f + base.
		float frac2 = frac * frac, frac3 = frac2 * frac;
		cur += 3;
		vec3.x = cameraKeys[cur + 2] * frac3 + cameraKeys[cur + 1] * frac2 + cameraKeys[cur + 0] * frac + cameraKeys[cur - 3];
		vec3.y = cameraKeys[cur + 5] * frac3 + cameraKeys[cur + 4] * frac2 + cameraKeys[cur + 3] * frac + cameraKeys[cur - 2];
		vec3.z = cameraKeys[cur + 8] * frac3 + cameraKeys[cur + 7] * frac2 + cameraKeys[cur + 6] * frac + cameraKeys[cur - 1];
	} //evalCurve()

	/** Evaluate a cubic curve around the given base point. */
	private void evalOffsetCurve(float[] curves, int cur, float baseX, float baseY, float baseZ, Vector3 vec3, float frac) {
		float frac2 = frac * frac, frac3 = frac2 * frac;
		vec3.x = curves[cur + 2] * frac3 + curves[cur + 1] * frac2 + curves[cur + 0] * frac + baseX;
		vec3.y = curves[cur + 5] * frac3 + curves[cur + 4] * frac2 + curves[cur + 3] * frac + baseY;
		vec3.z = curves[cur + 8] * frac3 + curves[cur + 7] * frac2 + curves[cur + 6] * frac + baseZ;
	} // evalOffsetCurve()

	/** Apply the sound indices of a sprite for a frame. */
	public void playSounds(int sprite, int frame) {
		CompositeSprite sp = m_sprites[sprite];
		short[] sounds = sp.sounds;
		if (sounds.length < 1) {
			return;
		}
		extend.Animation2.playSound(sounds, frame);
	} // playSounds()

	/** Draw the sprite at the native position. */
	public void drawFrame(AdaEGL20 gl, int sprite, int frame, ObjectList remap) {
		// Additive blending is switched on only if it was off. Only the call that switched it on
		// switches it off again, so nested composites keep the parent's setting.
		boolean applyAdd = (!gl.isAddBlend() && m_sprites[sprite].addBlend);
		if (applyAdd) {
			gl.setAddBlend(true);
		}
		if (m_sprites[sprite].billboard > 0) {
			BlendState.billboard(gl, m_sprites[sprite].billboard == 1, true);
		}
		int sortOrder = m_sprites[sprite].sortOrder;
		if (sortOrder != 0) {
			RenderEngine.pushState(sortOrder);
		}
		if (m_sprites[sprite].topRender) {
			gl.setTopRender(true);
		}
		// frame is in hundredths of a frame, so 250 gives whole frame 2 and fraction 0.5.
		float t = frame * 0.01f;
		float uvStepSX = m_sprites[sprite].uScroll, uvStepSY = m_sprites[sprite].vScroll;
		// The scroll offset keeps only its fractional part; for example, uScroll 0.25 at t 5 gives
		// 1.25, which becomes 0.25. Java's % keeps the sign, so a negative scroll stays within
		// -1..0.
		if (uvStepSX != 0 || uvStepSY != 0) {
			uvStepSX *= t;
			uvStepSY *= t;
			uvStepSX %= 1;
			uvStepSY %= 1;
			ShaderBatchRenderer.setVec2Arg(gl, uvStepSX, uvStepSY);
		}
		int iframe = (int)(t);
		float subFrame = t - iframe;
		int quality = Settings.getInt("Quality");
		CompositeTrack[] layers = m_sprites[sprite].tracks;
		for (int iLayer = 0, layerCount = layers.length; iLayer < layerCount; iLayer++) {
			if (layers[iLayer].minQuality <= quality) {
				float[] keys = layers[iLayer].keys;
				// keyCount - 1 is the loop period for looping sprites and the clamp for others. For
				// example, with keyCount 11 and frame 23, looping gives 3 and otherwise 10. A
				// period of 0 or less always clamps.
				int ceiling = layers[iLayer].keyCount - 1;
				int keyFrame;
				if (m_sprites[sprite].looping && ceiling > 0) {
					keyFrame = iframe % ceiling;
				} else {
					keyFrame = Math.min(iframe, ceiling);
				}
				// keys are 17 floats each
				int k = extend.Animation2.findKeyIndex(keys, keyFrame, 17);
				if (k < 0) {
					continue;
				}
				int keyStart = (int)(keys[k + 0]);
				int type     = (int)(keys[k + 1]);
				int target   = (int)(keys[k + 2]);
				int variant  = (int)(keys[k + 3]);
				if (type < 0) {continue;}
				float deltaX      = keys[k + 4];
				float deltaY      = keys[k + 5];
				float deltaZ      = keys[k + 6];
				float scaleX      = keys[k + 7];
				float scaleY      = keys[k + 8];
				float scaleZ      = keys[k + 9];
				float rotX        = keys[k + 10];
				float rotY        = keys[k + 11];
				float rotZ        = keys[k + 12];
				float spriteAlpha = keys[k + 13];
				int frameOffset   = (int)(keys[k + 14]);
				int valueIndex    = (int)(keys[k + 15]);
				int curveIndex    = (int)(keys[k + 16]);
				// This is the number of frames since the key's first float, plus the fraction of
				// the current frame.
				float elapsed = keyFrame - keyStart + subFrame;
				int blendTarget;
				float blendWeight;
				if (valueIndex >= 0) {
					// velocity / acceleration pairs for each animated value
					float[] values = layers[iLayer].values;
					// values holds 23 floats per valueIndex. These are velocity/acceleration
					// pairs for position (0-5), scale (6-11), rotation (12-17), alpha (18-19) and
					// blend weight (20-21), followed by the blend target (22). Each pair adds v*e
					// + a*e²/2; for example, v 2, a 4 and e 1.5 add 3 + 4.5 = 7.5.
					float elapsedSq = elapsed * elapsed * 0.5f;
					// The curve path replaces only the position motion; rotation, scale and alpha
					// still use the pairs below.
					if (layers[iLayer].curved && curveIndex >= 0) {
						float[] curves = layers[iLayer].curves;
						short[] samples = layers[iLayer].samples;
						// curves[curveIndex] is the start of this track's samples. The nine cubic
						// coefficients follow from curveIndex+1 and are evaluated around the
						// key's position.
						int sampleStart = (int)(curves[curveIndex]);
						float curveT;
						if (sampleStart >= 0) {
							int ix = sampleStart + (int)(elapsed);
							float sample = samples[ix];
							if (subFrame > 0) {
								ix++;
								if (ix < samples.length) {
									short next = samples[ix];
									if (next > sample) {
										sample += (next - sample) * subFrame;
									}
								}
							}
							curveT = sample * 3.051851e-05f;
						} else {
							curveT = 0;
						}
						evalOffsetCurve(curves, curveIndex + 1, deltaX, deltaY, deltaZ, s_tmpv2, curveT);
						// s_tmpv2 is shared scratch, so it is copied out before any nested draw
						// can overwrite it.
						deltaX = s_tmpv2.x;
						deltaY = s_tmpv2.y;
						deltaZ = s_tmpv2.z;
					} else {
						if (values[valueIndex + 0] != 0) {
							deltaX += values[valueIndex + 0] * elapsed;
						}
						if (values[valueIndex + 1] != 0) {
							deltaX += values[valueIndex + 1] * elapsedSq;
						}
						if (values[valueIndex + 2] != 0) {
							deltaY += values[valueIndex + 2] * elapsed;
						}
						if (values[valueIndex + 3] != 0) {
							deltaY += values[valueIndex + 3] * elapsedSq;
						}
						if (values[valueIndex + 4] != 0) {
							deltaZ += values[valueIndex + 4] * elapsed;
						}
						if (values[valueIndex + 5] != 0) {
							deltaZ += values[valueIndex + 5] * elapsedSq;
						}
					}
					if (values[valueIndex + 12] != 0) {
						rotX += values[valueIndex + 12] * elapsed;
					}
					if (values[valueIndex + 13] != 0) {
						rotX += values[valueIndex + 13] * elapsedSq;
					}
					if (values[valueIndex + 14] != 0) {
						rotY += values[valueIndex + 14] * elapsed;
					}
					if (values[valueIndex + 15] != 0) {
						rotY += values[valueIndex + 15] * elapsedSq;
					}
					if (values[valueIndex + 16] != 0) {
						rotZ += values[valueIndex + 16] * elapsed;
					}
					if (values[valueIndex + 17] != 0) {
						rotZ += values[valueIndex + 17] * elapsedSq;
					}
					if (values[valueIndex + 6] != 0) {
						scaleX += values[valueIndex + 6] * elapsed;
					}
					if (values[valueIndex + 7] != 0) {
						scaleX += values[valueIndex + 7] * elapsedSq;
					}
					if (values[valueIndex + 8] != 0) {
						scaleY += values[valueIndex + 8] * elapsed;
					}
					if (values[valueIndex + 9] != 0) {
						scaleY += values[valueIndex + 9] * elapsedSq;
					}
					if (values[valueIndex + 10] != 0) {
						scaleZ += values[valueIndex + 10] * elapsed;
					}
					if (values[valueIndex + 11] != 0) {
						scaleZ += values[valueIndex + 11] * elapsedSq;
					}
					if (values[valueIndex + 18] != 0) {
						spriteAlpha += values[valueIndex + 18] * elapsed;
					}
					if (values[valueIndex + 19] != 0) {
						spriteAlpha += values[valueIndex + 19] * elapsedSq;
					}
					if (type == 2) {
						if (values[valueIndex + 20] != 0) {
							blendWeight = values[valueIndex + 20] * elapsed + 0;
						} else {
							blendWeight = 0;
						}
						if (values[valueIndex + 21] != 0) {
							blendWeight += values[valueIndex + 21] * elapsedSq;
						}
						blendTarget = (int)(values[valueIndex + 22]);
					} else {
						blendTarget = 0;
						blendWeight = 0;
					}
				} else {
					blendTarget = 0;
					blendWeight = 0;
				}
				float[] color = gl.getColor();
				float preAlpha = color[3];
				// The skip happens before pushMatrix and before the colour changes, so nothing has
				// to be undone. Any later continue would first have to restore alpha and pop the
				// matrix.
				if (spriteAlpha < 0.01f || preAlpha < 0.01f) {
					continue;
				}
				if (spriteAlpha != 1) {
					color[3] = spriteAlpha * preAlpha;
					gl.setColor(color);
				}
				gl.pushMatrix();
				if (deltaX != 0 || deltaY != 0 || deltaZ != 0) {
					gl.translate(deltaX, deltaY, deltaZ);
				}
				// The order is translate, then rotate X, Y, Z, then scale. Reordering these
				// changes where and how the layer is placed.
				if (rotX != 0) {
					gl.rotate(rotX, 1, 0, 0);
				}
				if (rotY != 0) {
					gl.rotate(rotY, 0, 1, 0);
				}
				if (rotZ != 0) {
					gl.rotate(rotZ, 0, 0, 1);
				}
				if (scaleX != 1 || scaleY != 1 || scaleZ != 1) {
					gl.scale(scaleX, scaleY, scaleZ);
				}
				// For a non-looping track, the transform key stays clamped at the last covered
				// frame. The nested content still gets the unclamped frame, so it keeps animating
				// after the track's keys end.
				if (!m_sprites[sprite].looping || ceiling <= 0) {
					keyFrame = iframe;
				}
				// This turns the frame back into hundredths for the nested draw. For example,
				// keyFrame 7, key start 5, frameOffset 2 and subFrame 0.25 give 425.
				int localFrame = (int)((keyFrame - keyStart + frameOffset + subFrame) * 100.0f);
				ParticleEmitter.pushOwner(m_path, sprite, iLayer);
				switch (type) {
					// Type 0 draws another sprite of this composite and 1 a nested composite. Type
					// 2 draws a module piece, blended when the weight is positive. Type 3 draws an
					// animation, 4 a sheet sprite at the origin, and 5 a particle layer.
					case 0:
						drawFrame(gl, variant, localFrame, remap);
						break;
					case 1:
						drawComposite(gl, target, variant, localFrame, remap);
						break;
					case 2:
						if (blendWeight > 0) {
							drawBlendedPiece(gl, target, variant, localFrame, blendTarget, blendWeight, remap);
						} else {
							drawPiece(gl, target, variant, localFrame, remap);
						}
						break;
					case 3:
						drawAnimation(gl, target, variant, localFrame, remap);
						break;
					case 4:
						drawAnchored(gl, target, variant, remap);
						break;
					case 5:
						drawParticles(gl, target, localFrame);
						break;
					default:
						break;
				}
				ParticleEmitter.popOwner();
				if (spriteAlpha != 1) {
					color[3] = preAlpha;
					gl.setColor(color);
				}
				gl.popMatrix();
			}
		}//layers
		// These steps undo the settings made at the start of the method, in reverse order.
		if (m_sprites[sprite].topRender) {
			gl.setTopRender(false);
		}
		if (sortOrder != 0) {
			RenderEngine.popState();
		}
		if (uvStepSX != 0 || uvStepSY != 0) {
			ShaderBatchRenderer.setVec2Arg(gl, 0, 0);
		}
		if (applyAdd) {
			gl.setAddBlend(false);
		}
	} // drawFrame()

	/** Render a module piece blended between two of its animations. */
	private void drawBlendedPiece(AdaEGL20 gl, int target, int variant, int frame, int dstVariant, float weight, ObjectList remap) {
		Slot.lookup(m_moduleNames[target], variant, remap, m_slot);
		if (m_slot.label != null) {
			RenderEngine.renderInvoke(gl, m_slot.label, m_slot.style);
		}
		if (m_slot.key != null) {
			// The source key and index are saved because the second lookup overwrites m_slot, so
			// the trailing hint comes from the destination lookup.
			String srcKey = m_slot.key;
			int srcIndex = m_slot.index;
			Slot.lookup(m_moduleNames[target], dstVariant, remap, m_slot);
			// The weight is passed inverted, so 0.3 becomes 0.7.
			Module.load(srcKey).drawBlended(gl, srcIndex, frame, m_slot.index, 0, 1 - weight, remap);
		}
		if (m_slot.hint != null) {
			RenderEngine.renderInvoke(gl, m_slot.hint, m_slot.style);
		}
	} // drawBlendedPiece()

	/** Render a nested composite. */
	private void drawComposite(AdaEGL20 gl, int templateIdx, int variant, int frame, ObjectList remap) {
		// templateIdx is 1-based, as in preloadKeys.
		Slot.lookup(m_templateData[templateIdx - 1], variant, remap, m_slot);
		if (m_slot.label != null) {
			RenderEngine.renderInvoke(gl, m_slot.label, m_slot.style);
		}
		if (m_slot.key != null) {
			load(m_slot.key).drawFrame(gl, m_slot.index, frame, remap);
		}
		if (m_slot.hint != null) {
			RenderEngine.renderInvoke(gl, m_slot.hint, m_slot.style);
		}
	} // drawComposite()

	/** Render a module piece. */
	private void drawPiece(AdaEGL20 gl, int target, int variant, int frame, ObjectList remap) {
		Slot.lookup(m_moduleNames[target], variant, remap, m_slot);
		if (m_slot.label != null) {
			RenderEngine.renderInvoke(gl, m_slot.label, m_slot.style);
		}
		if (m_slot.key != null) {
			Module mod = Module.load(m_slot.key);
			if (mod.getSkeletonName() != null) {
				mod.drawPose(gl, m_slot.index, frame, remap);
			} else {
				mod.draw(gl, remap);
			}
		}
		if (m_slot.hint != null) {
			RenderEngine.renderInvoke(gl, m_slot.hint, m_slot.style);
		}
	} // drawPiece()

	/** Render a sprite frame at the origin. */
	private void drawAnchored(AdaEGL20 gl, int sheet, int variant, ObjectList remap) {
		Slot.lookup(m_sheetNames[sheet], variant, remap, m_slot);
		if (m_slot.label != null) {
			RenderEngine.renderInvoke(gl, m_slot.label, m_slot.style);
		}
		if (m_slot.key != null) {
			Sprite.load(m_slot.key).drawFrameAt(gl, m_slot.index, 0, 0);
		}
		if (m_slot.hint != null) {
			RenderEngine.renderInvoke(gl, m_slot.hint, m_slot.style);
		}
	} // drawAnchored()

	/** Draw the selected particle layer. */
	private void drawParticles(AdaEGL20 gl, int particleId, int frame) {
		ParticleEmitter.pushId(particleId);
		ParticleEmitter emitter = ParticleEmitter.getInstance();
		ParticleEmitter.popId();
		emitter.renderAt(gl, frame, 0, 0, 0);
	} // drawParticles()

	/** Draw the nested animation. */
	private void drawAnimation(AdaEGL20 gl, int animation, int variant, int frame, ObjectList remap) {
		Slot.lookup(m_animationNames[animation], variant, remap, m_slot);
		if (m_slot.label != null) {
			RenderEngine.renderInvoke(gl, m_slot.label, m_slot.style);
		}
		if (m_slot.key != null) {
			Animation2.load(m_slot.key).drawAt(gl, m_slot.index, frame, 0, 0, remap);
		}
		if (m_slot.hint != null) {
			RenderEngine.renderInvoke(gl, m_slot.hint, m_slot.style);
		}
	} // drawAnimation()

	/** Preload the sounds referenced by a sprite's sound pairs. */
	private void preloadSounds(int sprite) {
		short[] sounds = m_sprites[sprite].sounds;
		// sounds is read as pairs whose second value is a sound id.
		for(int o = 1; o < sounds.length; o += 2) {
			Music.preload(Music.getWavName(sounds[o]), false);
		}
	}

	/**
	 * Release this resource's data and its memory accounting.
	 */
	@Override
	public void release() {
		m_sheetNames = null;
		m_animationNames = null;
		m_sprites = null;
		MemoryManager.free(m_count);
		m_count = 0;
	} // release()

	/**
	 * Return whether this resource was last used before the current frame count.
	 */
	@Override
	public boolean isEvictable() {
		// This is true once a frame later than the last load() call has begun.
		return m_lastUsedTime < GameEngine.getFrameCount();
	} // isEvictable()

	@Override
	public int getCount() {
		return m_count;
	}

	@Override
	public boolean equals(Object o) {
		return m_path.equals(o);
	}

	/**
	 * This is one layer of a sprite. Each 17-float key holds the start frame, type, target and
	 * variant, then translation, scale, rotation and alpha, then the frame offset for nested
	 * content, an index into values and an index into curves.
	 */
	private final class CompositeTrack {
		public boolean curved;
		public int keyCount;
		public float[] keys;
		public float[] values;
		public float[] curves;
		public short[] samples;
		public int minQuality;

		public CompositeTrack(DataInputStream stream) throws Exception {
			curved = stream.readBoolean();
			keyCount = stream.readShort();
			keys = new float[stream.readShort() * 17];
			CompositeEffect.this.m_count += keys.length * 4;
			for (int i = 0; i < keys.length; i++) {
				keys[i] = stream.readFloat();
			}
			values = new float[stream.readShort()];
			CompositeEffect.this.m_count += values.length * 4;
			for (int i = 0; i < values.length; i++) {
				values[i] = stream.readFloat();
			}
			curves = new float[stream.readShort()];
			CompositeEffect.this.m_count += curves.length * 4;
			for (int i = 0; i < curves.length; i++) {
				curves[i] = stream.readFloat();
			}
			samples = new short[stream.readShort()];
			CompositeEffect.this.m_count += samples.length * 2;
			for (int i = 0; i < samples.length; i++) {
				samples[i] = stream.readShort();
			}
			minQuality = stream.readByte();
		}
	}

	/**
	 * cameraKeys holds 26-float camera keys and cameraSamples holds the sample pairs they use. The
	 * read order below is the file layout.
	 */
	private final class CompositeSprite {
		public short[] triggers;
		public short[] sounds;
		public short[] events;
		public float[] cameraKeys;
		public short[] cameraSamples;
		public CompositeTrack[] tracks;
		public int frameCount;
		public boolean looping;
		public boolean addBlend;
		public int billboard;
		public boolean topRender;
		public float uScroll;
		public float vScroll;
		public float fov;
		public float near;
		public float far;
		public int sortOrder;

		public CompositeSprite(DataInputStream stream) throws Exception {
			short count = stream.readShort();
			CompositeEffect.this.m_count += count * 2;
			triggers = new short[count];
			for (int i = 0; i < count; i++) {
				triggers[i] = stream.readShort();
			}
			count = stream.readShort();
			CompositeEffect.this.m_count += count * 2;
			sounds = new short[count];
			for (int i = 0; i < count; i++) {
				sounds[i] = stream.readShort();
			}
			count = stream.readShort();
			CompositeEffect.this.m_count += count * 2;
			events = new short[count];
			for (int i = 0; i < count; i++) {
				events[i] = stream.readShort();
			}
			count = stream.readShort();
			CompositeEffect.this.m_count += count * 4;
			cameraKeys = new float[count];
			for (int i = 0; i < count; i++) {
				cameraKeys[i] = stream.readFloat();
			}
			count = stream.readShort();
			CompositeEffect.this.m_count += count * 2;
			cameraSamples = new short[count];
			for (int i = 0; i < count; i++) {
				cameraSamples[i] = stream.readShort();
			}
			count = stream.readShort();
			tracks = new CompositeTrack[count];
			for (int i = 0; i < count; i++) {
				tracks[i] = new CompositeTrack(stream);
			}
			frameCount = stream.readShort();
			looping = stream.readBoolean();
			addBlend = stream.readBoolean();
			billboard = stream.readShort();
			topRender = stream.readBoolean();
			uScroll = stream.readFloat();
			vScroll = stream.readFloat();
			fov = stream.readFloat();
			near = stream.readFloat();
			far = stream.readFloat();
			sortOrder = stream.readShort();
		}
	}

}
