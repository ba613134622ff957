package engine;

import adapter.AdaEGL20;
import adapter.AdaResource;

import common.IntStack;
import common.ObjectList;

import engine.detail.MemoryBudget;
import engine.detail.RenderSurfaceState;
import engine.detail.Slot;

import ext.Vector2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;

public class Animation2 implements RenderSurfaceState {	
	private static MemoryBudget cache;
	private static Vector2 temp;
	
	static {
		cache = new MemoryBudget(256*1024, 512*1024);
		MemoryManager.register(cache);
		temp = new Vector2();
	}	
	
	private Slot state;	
	private String[] partNames;
	private String[] imageNames;
	private Clip[] clips;	
	private String path;	
	private int memoryUsage, lastAccess;
	
	private Animation2(String name) {
		state = new Slot();
			
		try (DataInputStream stream = new DataInputStream(new BufferedInputStream(AdaResource.getResourceContent(name)))) {
			MemoryManager.tryAllocate(stream.available() * 2);
			
			// Verifică versiunea formatului.
			if (stream.readInt() != 150)
				throw new RuntimeException("Animation version error " + name);
						
			partNames = new String[stream.readShort()];
			for (int i = 0; i < partNames.length; i++) {
				partNames[i] = stream.readUTF();
				
				// Aproximează memoria ocupată de String.
				memoryUsage += 64 + partNames[i].length() * 2;
			}
			
			imageNames = new String[stream.readShort()];
			for (int i = 0; i < imageNames.length; i++) {
				imageNames[i] = stream.readUTF();
				
				// Aproximează memoria ocupată de String.
				memoryUsage += 64 + imageNames[i].length() * 2;
			}
			
			clips = new Clip[stream.readShort()];
			for (int i = 0; i < clips.length; i++) {
				clips[i] = new Clip(stream);
				memoryUsage += 64 * 4;
			}
				
			// Salvează calea curentă pentru comparații ulterioare.
			path = name;

			MemoryManager.allocate(memoryUsage); }
		
		catch (Exception e) {
			e.printStackTrace(System.out);
			// Every load failure, including a version mismatch, surfaces as EngineException code
			// 1.
			throw new EngineException(1, "Don't load animation " + name); }
	}
	
	public static Animation2 load(String path) {
		Animation2 a = (Animation2)cache.find(path);
		
		if (a == null) {
			a = new Animation2(path);
			a.lastAccess = GameEngine.getFrameCount();
			cache.add(a); }
		else
			a.lastAccess = GameEngine.getFrameCount();
		
		return a;
	}

	private void drawPart(AdaEGL20 egl, int part, int piece, int time, ObjectList tags) {	
		// Part indices in keyframes are 1-based, while image indices are 0-based.
		Slot.lookup(partNames[part - 1], piece, tags, state);
		if (state.label != null)
			RenderEngine.renderInvoke(egl, state.label, state.style);
		
		if (state.key != null)
			load(state.key).drawAt(egl, state.index, time, 0.0f, 0.0f, tags);
		
		if (state.hint != null)
			RenderEngine.renderInvoke(egl, state.hint, state.style);
	}
		
	private void preloadTimeline(AdaEGL20 egl, float[] timeline, ObjectList tags) {
		// Trece prin lista de keyframe-uri, câte 13 valori pentru fiecare.
		for (int t = 0; t < timeline.length; t += 13) {
			int type = (int)timeline[t + 1], target = (int)timeline[t + 2], piece = (int)timeline[t + 3];
			if (type < 0)
				continue;
			
			switch (type) {
				// Parcurge clipul indicat din această animație.
				case 0:
					// Field 3 is read here as a clip index of this animation.
					preload(egl, piece, tags);
					break;
				
				// Parcurge animația secundară a piesei.
				case 1:
					Slot.lookup(partNames[target - 1], piece, tags, state);
					if (state.key != null)
						load(state.key).preload(egl, state.index, tags);	
					break;
				
				// Pregătește imaginea.
				case 2:
					Slot.lookup(imageNames[target], piece, tags, state);
					if (state.key != null)
						Sprite.load(state.key).preload(egl); } }
	}
	
	// Evaluează curba cubică pentru deformare liberă.
	private void interpolate(float[] points, int i, float x, float y, Vector2 output, float t) {
		float tt = t * t;
		float ttt = tt * t;
		// x = a3·t³ + a2·t² + a1·t + x0, with the coefficients at points[i+0..2]. y uses
		// points[i+3..5].
		output.x = points[i + 2] * ttt + points[i + 1] * tt + points[i + 0] * t + x;
		output.y = points[i + 5] * ttt + points[i + 4] * tt + points[i + 3] * t + y;
	}
	
	private void drawImage(AdaEGL20 egl, int image, int piece, ObjectList tags) {		
		Slot.lookup(imageNames[image], piece, tags, state);
		if (state.label != null)
			RenderEngine.renderInvoke(egl, state.label, state.style);
		
		if (state.key != null)
			Sprite.load(state.key).drawFrameAt(egl, state.index, 0.0f, 0.0f);
		
		if (state.hint != null)
			RenderEngine.renderInvoke(egl, state.hint, state.style);
	}
	
	private void preloadSounds(int clip) {
		short[] triggers = clips[clip].triggers;
		// Triggers are pairs, and only the odd positions hold sound ids.
		for (int k = 1; k < triggers.length; k += 2)
			Music.preload(Music.getWavName(triggers[k]), false);
	}
	
	public static void clearCache() {
		cache.clear();
	}
		
	public int getLength(int clip) {
		return clips[clip].duration;
	}
	
	// Sincronizează sunetul cu pasul animației.
	public void playSounds(int clip, int time) {
		Clip c = clips[clip];
		if (c.triggers.length < 1)
			return;
		
		extend.Animation2.playSound(c.triggers, time);
	}

	public void drawAt(AdaEGL20 egl, int clip, int time, float x, float y, ObjectList tags) {
		// Poziționează animația, apoi redă clipul specificat.
		boolean hasMove = x != 0.0f || y != 0.0f;
		if (hasMove) {
			egl.pushMatrix();		
			egl.translate(x, y, 0.0f); }
		
		// In the opaque pass the clip is queued instead of drawn immediately.
		if (RenderEngine.isOpaquePass())
			RenderEngine.queueDrawClip(egl, this, clip, time, tags);
		else	
			drawClip(egl, clip, time, tags);
		
		if (hasMove)
			egl.popMatrix();
	}

	// Reconstruiește poza actuală din keyframe-uri pentru clipul specificat din animație.
	public void drawClip(AdaEGL20 egl, int clip, int time, ObjectList tags) {
		// Activează amestecul aditiv dacă clipul îl cere.
		boolean hasAdd = !egl.isAddBlend() && clips[clip].additive;
		if (hasAdd)
			egl.setAddBlend(true);
		
		// Timpul este dat în sutimi de frame.		
		float fullTime = time * 0.01f;		
		int frame = (int)fullTime;
		// subTime is the fractional part plus 0.0001, so it is never zero. For time 250, fullTime
		// is 2.5, frame is 2 and subTime is 0.5001. For time 300, subTime is 0.0001.
		float subTime = fullTime - (frame - 0.0001f);
		
		// Limita de detaliu specifică dispozitivului.
		int quality = Settings.getInt("Quality");
		
		LodLevel[] levels = clips[clip].levels;
		// Levels are visited from last to first. Only those whose minQuality does not exceed the
		// Quality setting are drawn.
		for (int n = levels.length - 1; n >= 0; n--) {
			// Animația variază după nivelul de detaliu specificat în setări.
			if (levels[n].minQuality > quality)
				continue;
			
			// Asigură încadrarea în timp, fie prin restart sau prin limitare.
			int ceiling = levels[n].keyCount - 1;
			// A looping clip wraps modulo keyCount-1, and other clips clamp. With keyCount 5 and
			// frame 9, stamp is 1 when looping and 4 otherwise. A ceiling of 0 takes the clamp
			// path, so there is no modulo by zero.
			int stamp = clips[clip].looping && ceiling > 0 ? frame % ceiling : Math.min(frame, ceiling);			
			int k = extend.Animation2.findKeyIndex(levels[n].keys, stamp, 13);
			
			if (k < 0)
				continue;
			
			// Preia keyframe-ul calculat și poziția cursorului relativă la el.
			int keyStart = (int)levels[n].keys[k + 0], type = (int)levels[n].keys[k + 1], target = (int)levels[n].keys[k + 2], piece = (int)levels[n].keys[k + 3];
			if (type < 0)
				continue;
			
			float x = levels[n].keys[k + 4], y = levels[n].keys[k + 5], sx = levels[n].keys[k + 6];
			float sy = levels[n].keys[k + 7], deg = levels[n].keys[k + 8], alpha = levels[n].keys[k + 9];
			
			int call, offset = (int)levels[n].keys[k + 10], cubicIndex = (int)levels[n].keys[k + 11], flexIndex = (int)levels[n].keys[k + 12];
			boolean cubic = cubicIndex >= 0;
			float progress = (stamp - keyStart + subTime);		
			
			// Aplică animația din funcția "Cubic" dacă ea este definită.
			if (cubic) {	
				float[] cubicUse = levels[n].cubic;
				// pp is progress squared over 2, so each odd coefficient acts as an acceleration.
				float pp = progress * progress * 0.5f;
				boolean flexible = levels[n].flexible && flexIndex >= 0;
				
				// Deformare liberă: poziția urmează o curbă cubică parcursă după valorile din serie.
				if (flexible) {
					float[] curves = levels[n].curves;
					short[] series = levels[n].series;
					
					int start = (int)curves[flexIndex];
					float delta;
					
					// Valoarea din serie, interpolată spre următoarea.
					if (start >= 0) {
						int next = start + (int)progress;
						delta = series[next];
						if (subTime > 0.0f) {
							next++;
							// Interpolates toward the next value, larger or smaller; past the end
							// of the series the current value is held.
							if (next < series.length)
								delta += (series[next] - delta) * subTime; }
						
						// Dividing a short by 32767 gives a curve parameter of roughly -1..1. A
						// value of 32767 becomes 1.0.
						delta *= 3.051851e-05F; }
					
					else
						delta = 0.0f;
					
					// curves[flexIndex] holds the series start, and the next six floats are the x
					// and y coefficients. A negative start gives delta 0, which leaves x and y
					// unchanged.
					interpolate(curves, flexIndex + 1, x, y, temp, delta);
					// temp is a shared static vector, so it is copied out here before any nested
					// drawClip can reuse it.
					x = temp.x;
					y = temp.y; }
				
				// Aplică secvențe liniare și pătratice rigide.
				else {
					// Aplică secvenţele de deplasare.
					if (cubicUse[call = cubicIndex + 0] != 0.0f)
						x += cubicUse[call] * progress;
					if (cubicUse[call = cubicIndex + 1] != 0.0f)
						x += cubicUse[call] * pp;
					if (cubicUse[call = cubicIndex + 2] != 0.0f)
						y += cubicUse[call] * progress;
					if (cubicUse[call = cubicIndex + 3] != 0.0f)
						y += cubicUse[call] * pp; }
				
				// Aplică rotația existentă.
				if (cubicUse[call = cubicIndex + 8] != 0.0f)
					deg += cubicUse[call] * progress;	
				if (cubicUse[call = cubicIndex + 9] != 0.0f)
					deg += cubicUse[call] * pp;
				
				// Aplică scalarea.
				if (cubicUse[call = cubicIndex + 4] != 0.0f)
					sx += cubicUse[call] * progress;
				if (cubicUse[call = cubicIndex + 5] != 0.0f)
					sx += cubicUse[call] * pp;				
				if (cubicUse[call = cubicIndex + 6] != 0.0f)
					sy += cubicUse[call] * progress;
				if (cubicUse[call = cubicIndex + 7] != 0.0f)
					sy += cubicUse[call] * pp;
				
				// Aplică transparența.
				if (cubicUse[call = cubicIndex + 10] != 0.0f)
					alpha += cubicUse[call] * progress;
				if (cubicUse[call = cubicIndex + 11] != 0.0f)
					alpha += cubicUse[call] * pp; }

			// Preia fluxul curent de culori.
			float[] color = egl.getColor();
			float oldAlpha = color[3];
			
			// Nu redă nimic dacă alfa e 0 sau piesa nu se vede din cauza culorilor curente.
			if (alpha < 0.01f || oldAlpha < 0.01f)
				continue;
			
			// Codifică transparența calculată în fluxul de culori curent.
			if (alpha < 1.0f) {
				color[3] = oldAlpha * alpha;
				egl.setColor(color); }
			
			egl.pushMatrix();
			
			// Poziționează elementul dacă deplasarea diferă de 0.
			if (x != 0.0f || y != 0.0f)
				egl.translate(x, y, 0.0f);
			
			// Rotește elementul după unghiul precizat.
			if (deg != 0.0f)
				egl.rotate(deg, 0.0f, 0.0f, 1.0f);
			
			// Scalează elementul dacă factorul de scară diferă de 1.
			if (sx != 1.0f || sy != 1.0f)
				egl.scale(sx, sy, 1.0f);
			
			// Timpul elementului copil, în sutimi de frame.
			int f = clips[clip].looping && ceiling > 0 ? stamp : frame;
			// Converts back to hundredths of a frame. With f 7, keyStart 5, offset 0 and subTime
			// 0.5001, the result is 250.
			int childTime = (int)((f - keyStart + offset + subTime) * 100.0f);
			
			switch (type) {
				// Recursivitate pentru redarea altui clip din animație.
				case 0:					
					drawClip(egl, piece, childTime, tags);
					break;
				
				// Redă piesă sau clip secundar.
				case 1:
					drawPart(egl, target, piece, childTime, tags);					
					break;

				// Redă imaginea.
				case 2:
					drawImage(egl, target, piece, tags); }							
						
			// Readuce fluxul de culori la starea originală.
			if (alpha < 1.0f) {
				color[3] = oldAlpha;
				egl.setColor(color); }
		
			egl.popMatrix(); }
		
		if (hasAdd)
			egl.setAddBlend(false);		
	}

	// Parcurge keyframe-urile tuturor nivelurilor din clipurile cerute.
	public void preload(AdaEGL20 egl, int clip, ObjectList tags) {
		// Limita de detaliu specifică dispozitivului.
		int quality = Settings.getInt("Quality");
		
		for (int i = 0; i < clips.length; i++) {
			// Doar clipul solicitat; -1 înseamnă toate clipurile.
			if (clip != i && clip != -1)
				continue;
							
			LodLevel[] levels = clips[i].levels;
			for (int n = 0; n < levels.length; n++) {
				// Animația variază după nivelul de detaliu specificat în setări.
				if (levels[n].minQuality > quality)
					continue;
				
				// This walk only prepares sprites and preloads sounds. It draws nothing itself.
				preloadTimeline(egl, levels[n].keys, tags); }
				
			preloadSounds(i); }
	}
	
	public void emitEvents(IntStack pool, int clip, int time) {
		Clip c = clips[clip];
		short[] events = c.events;
		if (events.length < 1)
			return;
		
		// Time is in hundredths, so it is converted to frames and wrapped by duration. duration
		// must not be 0 here.
		extend.Animation2.renderKey(pool, events, (int)(time * 0.01f) % c.duration, 5);
	}
	
	// Extrage cadrele din lista de id-uri a clipului.
	public void emitHits(IntStack pool, int clip, int time, boolean force) {
		Clip c = clips[clip];
		short[] ids = c.ids;
		if (ids.length < 1)
			return;
					
		// Looping wraps the time within the clip length expressed in hundredths.
		extend.Animation2.renderFrame(pool, ids, c.looping ? time % (c.duration * 100) : time, force);
	}
		
	@Override
	public boolean isEvictable() {
		// Returns true once the frame count has moved past the last load() call.
		return lastAccess < GameEngine.getFrameCount();
	}
	
	@Override
	public int getCount() {
		return memoryUsage;
	}
	
	public boolean isLooping(int clip) {
		return clips[clip].looping;
	}
	
	@Override
	public void release() {
		imageNames = null;
		partNames = null;
		clips = null;
		MemoryManager.free(memoryUsage);
		// Zeroing the estimate means a second release frees nothing more.
		memoryUsage = 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		// The argument is a String path.
		return path.equals(obj);
	}

	// Marchează fiecare secvență din animație.
	private final class Clip {
		public boolean looping, additive;
		public short[] ids, triggers, events;
		public LodLevel[] levels;
		public int duration;
		
		public Clip(DataInputStream stream) throws Exception {			
			// Preia lista de id-uri ale cadrelor.
			memoryUsage += 2 * (ids = new short[stream.readShort()]).length;
			for (int i = 0; i < ids.length; i++)
				ids[i] = stream.readShort();
			
			// Preia lista de sunete din animație (perechi, id-ul sunetului pe poziția impară).
			memoryUsage += 2 * (triggers = new short[stream.readShort()]).length;
			for (int i = 0; i < triggers.length; i++)
				triggers[i] = stream.readShort();
			
			// Preia lista de evenimente.
			memoryUsage += 2 * (events = new short[stream.readShort()]).length;
			for (int i = 0; i < events.length; i++)
				events[i] = stream.readShort();
			
			// Preia lista de niveluri LOD.
			levels = new LodLevel[stream.readShort()];
			for (int i = 0; i < levels.length; i++)
				levels[i] = new LodLevel(stream);
			
			looping = stream.readBoolean();
			duration = stream.readShort();
			additive = stream.readBoolean();
		}
	}
	
	// Marchează fiecare versiune disponibilă a secvenței.
	private final class LodLevel {
		public boolean flexible;
		public int keyCount;
		public float[] keys, cubic, curves;
		public short[] series;
		public int minQuality;
		
		public LodLevel(DataInputStream stream) throws Exception {
			flexible = stream.readBoolean();
			keyCount = stream.readShort();

			// Preia lista de keyframe-uri (câte 13 valori fiecare).
			keys = new float[stream.readShort() * 13];
			memoryUsage += 4 * keys.length;
			for (int i = 0; i < keys.length; i++)
				keys[i] = stream.readFloat();
			
	 		// Preia coeficienții secvențelor de deplasare, rotație, scalare și transparență.
			cubic = new float[stream.readShort()];
			memoryUsage += 4 * cubic.length;
			for (int i = 0; i < cubic.length; i++)
				cubic[i] = stream.readFloat();
	 		
	 		// Preia lista cu indexarea deformării libere.
	 		curves = new float[stream.readShort()];
	 		memoryUsage += 4 * curves.length;
			for (int i = 0; i < curves.length; i++)
				curves[i] = stream.readFloat();
			
	 		// Preia valorile (comprimate) ale parametrului deformării libere.
	 		series = new short[stream.readShort()];
	 		memoryUsage += 2 * series.length;
			for (int i = 0; i < series.length; i++)
				series[i] = stream.readShort();
			
			minQuality = stream.readByte();
		}
	}
}
