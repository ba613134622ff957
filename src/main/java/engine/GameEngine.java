/*
 * Drives the game: the constructor runs the edition script, derives scale factors and a logical
 * screen size from the configured minimum and maximum sizes, sets up engine subsystems and then
 * restarts into the start state. The platform calls updateFrame and paintFrame each frame, and
 * both are gated by exited, paused and isSuspendable, with hideNotify and showNotify switching
 * paused. Script states live in currentState plus stateStack and change through switchState,
 * nextState and clearStates. Networking uses one Connection with reusable send and receive
 * buffers, one AdaDownloader handles transfers, and restart closes both; load level and frame
 * count are static and shared.
 */
package engine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import adapter.AdaContext;
import adapter.AdaDownloader;
import adapter.AdaEGL20;
import adapter.AdaManager;
import adapter.AdaResource;
import adapter.AdaSupport;

import common.BlendState;
import common.ChainedHashMap;
import common.LinkedDeque;
import common.ObjectList;

import engine.detail.ShaderBatchRenderer;
import engine.detail.Variant;
import engine.detail.VideoMemory;

import extend.Button;
import extend.Camera;
import extend.Logger;
import extend.PickableSprite;
import extend.ShapeRenderer;

import network.Connection;
import network.InMessage;
import network.OutMessage;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 框架引擎类
 * 引擎启动类必须继承该类
 * 
 */

public abstract class GameEngine implements AdaManager
{
	/**
	 * 构造函数
	 * 
	 * @param support
	 * @param context
	 */
	public GameEngine(AdaSupport support, AdaContext context)
	{
		this.context = context;
		this.support = support;
		this.initialState = new ScriptBridge(this);

		// 加载游戏配置数据
		AdaResource.usePatch(true);
		// The edition script runs before the Settings reads below, so the screen limits it stores
		// are the ones used here.
		runConfig("edition.cs");

		// 设置缩放比例

		float maxScreenW = Settings.getInt("MaxScreenW");
		float maxScreenH = Settings.getInt("MaxScreenH");
		float minScreenW = Settings.getInt("MinScreenW");
		float minScreenH = Settings.getInt("MinScreenH");
		int[] screenSize = context.getScreenSize();
		float screenW = screenSize[0];
		float screenH = screenSize[1];

		// Screens no wider than the minimum aspect ratio fit the minimum width and let the height
		// grow toward the maximum; wider screens fit the minimum height and let the width grow.
		// For example, with minimum 800x480, maximum 1024x640 and a 1280x720 screen, the ratio
		// 1.78 exceeds 1.67, so both scales become 1.5 and the logical width is 1280/1.5, about
		// 853.
		if (screenW / screenH <= minScreenW / minScreenH)
		{
			scaleX = screenW / minScreenW;

			// With the same limits, a 1080x1920 screen gives scaleX 1.35; 1920/1.35 is about 1422,
			// over the 640 maximum, so scaleY becomes 1920/640 = 3 and the axes scale
			// independently.
			if (screenH / scaleX > maxScreenH)
			{
				scaleY = screenH / maxScreenH;
			}

			else
			{
				scaleY = scaleX;
				maxScreenH = screenH / scaleY;
			}

			// Camera zoom is the final logical height over the minimum height, 640/480 in the
			// example above; afterwards minScreenH carries that final height.
			Camera.setZoom(maxScreenH / minScreenH);
			maxScreenW = minScreenW;
			minScreenH = maxScreenH;
		}

		else
		{
			scaleX = scaleY = screenH / minScreenH;

			// When the height-fitted width would exceed the maximum, only scaleX is raised so the
			// maximum width spans the screen.
			if (screenW / scaleX > maxScreenW)
			{
				scaleX = screenW / maxScreenW;
			}

			else
			{
				maxScreenW = screenW / scaleY;
			}
		}

		// In both branches maxScreenW and minScreenH were overwritten above to hold the result, so
		// the 1280x720 example stores ScreenW 853 and ScreenH 480.
		Settings.putInt("ScreenW", (int) maxScreenW);
		Settings.putInt("ScreenH", (int) minScreenH);

		// 初始化引擎

		ResourceChecker.clearAll();
		MemoryManager.resetBudget();
		VideoMemory.init();
		Sprite.reserveIndexBuffer();
		Music.init();
		ShapeRenderer.initCircle();

		// 计算离屏渲染的长宽
		viewWidth = (int) Math.min(maxScreenW, screenW);
		viewHeight = (int) Math.min(minScreenH, screenH);
		// The off-screen size is the logical size limited by the physical screen, then capped at
		// 1024x512; the 853x480 example passes through unchanged.
		viewWidth = Math.min(1024, viewWidth);
		viewHeight = Math.min(512, viewHeight);

		// restart runs config.cs and enters the start state, so a subclass's getStartStateName and
		// createState are called from inside this constructor.
		restart();
	}

	/**
	 * 格式化调用函数栈信息
	 * 
	 * @param ex
	 * @return
	 */

	private String formatCallStack(Exception ex)
	{
		// Lists the script call stack reported by ResourceChecker, one entry per line, followed by
		// the exception's toString.
		StringBuffer buffer = new StringBuffer("Call function stack :");
		buffer.append("\r\n");
		ObjectList stack = ResourceChecker.getCallStack();

		for (int i = 0; i < stack.size(); i++)
		{
			buffer.append(stack.get(i)).append("\r\n");
		}

		buffer.append(ex);
		return buffer.toString();
	}

	/**
	 * 提交加载水平
	 * 
	 * @param level
	 *            加载水平
	 */

	public static void pushLoad(int level)
	{
		// Levels are clamped to 0..100. A positive level after a positive one shifts the history,
		// so pushing 50 then 30 from 100 leaves history {50, 100} and loadLevel 30; a positive
		// level after 0 resets both slots to 100, and pushing 0 sets both to 0.
		level = Math.max(0, Math.min(level, 100));

		if (level > 0 && loadLevel != 0)
		{
			history[1] = history[0];
			history[0] = loadLevel;
		}

		else if (level > 0)
		{
			history[0] = history[1] = 100;
		}

		else
		{
			history[0] = history[1] = 0;
		}

		loadLevel = level;
	}

	/**
	 * 接收服务器消息
	 * 
	 * @param var
	 * @param buffer
	 */

	private void receiveMessage(Variant var, InMessage buffer)
	{
		try
		{
			// Any read failure becomes an EngineException carrying the message serial and code.
			buffer.read(var);
		}

		catch (Exception ex)
		{
			throw new EngineException(4, "Rece message error " + buffer.getSerial() + ":" + buffer.getCode());
		}
	}

	/**
	 * 发送消息
	 * 
	 * @param var
	 * @param buffer
	 */

	private void sendMessage(Variant var, OutMessage buffer)
	{
		try
		{
			// Only type 5 writes a body; type 0 sends an empty body marked with data type 5 and
			// length 0, and any other type writes nothing here.
			if (var.getType() == 5)
			{
				buffer.write(var);
			}

			else if (var.getType() == 0)
			{
				buffer.setDataType(5);
				buffer.setDataLength(0);
			}
		}

		catch (Exception ex)
		{
			throw new EngineException(4, "Send message error " + var);
		}
	}

	/**
	 * 每次更新一帧，帧数递增
	 */

	public static void countFrame()
	{
		frameCount++;
	}

	/**
	 * 获取屏幕截图
	 * 可用于游戏截屏
	 */

	private void captureScreen(AdaEGL20 gl)
	{
		// Pixels are read one row at a time into a 16384-byte direct buffer, so a row of viewWidth
		// RGBA pixels must fit, which means at most 4096 pixels.
		ByteBuffer bb = ByteBuffer.allocateDirect(16384);
		int length = viewWidth * viewHeight * 4;
		// The full image size is checked with MemoryManager before the array is created; a
		// 1024x512 view needs 2,097,152 bytes.
		MemoryManager.tryAllocate(length);
		byte[] bytes = new byte[length];

		for (int i = 0; i < viewHeight; i++)
		{
			// GL rows count from the bottom, so output row i comes from GL row viewHeight - i - 1,
			// giving a top-down byte image.
			gl.glReadPixels(0, viewHeight - i - 1, viewWidth, 1, AdaEGL20.GL_RGBA, AdaEGL20.GL_UNSIGNED_BYTE, bb);
			// After each clear the position is back at 0, so get copies the row just read; clear
			// is called through Buffer so the call binds to Buffer.clear().
			bb.get(bytes, i * viewWidth * 4, viewWidth * 4);
			((Buffer) bb).clear();
		}

		onCapture(viewWidth, viewHeight, bytes);
	}

	/**
	 * 获取当前运行的帧数
	 * 
	 * @return 帧数
	 */

	public static int getFrameCount()
	{
		return frameCount;
	}

	/**
	 * 获取当前加载水平
	 * 
	 * @return 加载水平（0~100）
	 */

	public static int getLoadLevel()
	{
		return loadLevel;
	}

	/**
	 * 获取之前的加载水平
	 * 
	 * @return 加载水平（0~100）
	 */

	public static int getPreviousLoad()
	{
		return history[1];
	}

	/**
	 * 加载并运行配置脚本
	 * 
	 * @param assetName
	 */

	private void runConfig(String assetName)
	{
		// Each config script gets a fresh checker bound to initialState, and load, the call of
		// Main_0 and run happen in that order.
		ResourceChecker checker = ResourceChecker.create(initialState, 0, 0, 0, true);
		checker.load(assetName);
		checker.call("Main_0", (Variant[]) null);
		checker.run();
	}

	/**
	 * 创建状态机
	 * 
	 * @param name
	 * @return
	 */

	public abstract ScriptBridge createState(String name);

	/**
	 * 获取游戏开始的状态
	 * 
	 * @return
	 */

	public abstract String getStartStateName();

	/**
	 * 从主循环通知游戏窗口改变大小
	 * 
	 * @param width
	 * @param height
	 */

	public void onResize(int width, int height)
	{
		// Only records the new size; the viewport change, render and capture happen in the next
		// paintFrame, which clears needsResize.
		context.skipSwap(2);
		this.needsResize = true;
		this.viewWidth = width;
		this.viewHeight = height;
	}

	/**
	 * 截屏完成事件
	 * 
	 * @param width
	 * @param height
	 * @param pixels
	 */

	public void onCapture(int width, int height, byte[] pixels)
	{
	
	}

	/**
	 * 开始渲染当前帧
	 * 
	 * @param gl
	 */

	public void onFrameStart(AdaEGL20 gl)
	{

	}

	/**
	 * 收到服务器的消息
	 * 
	 * @param var
	 */

	public void handleMessage(Variant var)
	{
		// No connection or code 0 give an empty string, code -1 gives null, and a repeated serial
		// gives an empty string; anything else becomes a list built from the code and the number
		// 2, into which the message body is then read.
		if (connection == null)
		{
			var.setString("");
			return;
		}

		connection.receive(receiveBuffer);

		if (receiveBuffer.getCode() == -1)
		{
			var.setNull();
			return;
		}

		if (receiveBuffer.getCode() == 0)
		{
			var.setString("");
			return;
		}

		if (receiveBuffer.getSerial() > 0)
		{
			// Serials at or below the stored lastReceCode are dropped as duplicates; a serial of 0
			// or below skips this check and leaves the stored value alone.
			if (receiveBuffer.getSerial() <= Settings.getInt("lastReceCode"))
			{
				Logger.log("Duplicate server message " + receiveBuffer.getSerial() + ":" + Settings.getInt("lastReceCode"));
				var.setString("");
				return;
			}

			Settings.putInt("lastReceCode", receiveBuffer.getSerial());
		}

		// 将二进制数据包转换成Variant对象以便游戏解析

		ObjectList list = new ObjectList();
		list.add(new Variant(receiveBuffer.getCode()));
		list.add(new Variant(2));
		Variant tempVar = new Variant(list);
		var.assign(tempVar);
		receiveMessage(tempVar, receiveBuffer);
	}

	/**
	 * 尝试连接服务器
	 * 
	 * @param serverIP
	 * @param wsPort
	 * @param wsSSLPort
	 * @param encodeLen
	 */

	public void connect(String serverIP, int wsPort, int wsSSLPort, int encodeLen)
	{
		// The buffers are recreated on each connect: 64 KB for sending and 256 KB for receiving.
		connection = new Connection(serverIP, wsPort, wsSSLPort, encodeLen);
		sendBuffer = new OutMessage(1024 * 64);
		receiveBuffer = new InMessage(1024 * 256);
	}

	/**
	 * 转换状态机
	 * 
	 * @param state
	 * @param temporary
	 */

	public void switchState(String state, boolean temporary)
	{
		if (this.currentState != null)
		{
			// A temporary switch pauses the current state and pushes it so nextState can resume
			// it; otherwise the current state is released.
			if (temporary)
			{
				stateStack.addLast(this.currentState);
				this.currentState.pauseScene();
			}

			else
			{
				this.currentState.releaseScene();
			}
		}

		this.currentState = createState(state);
	}

	/**
	 * 销毁状态机
	 * 
	 * @param includeCurrent
	 */

	public void clearStates(boolean includeCurrent)
	{
		// States are collected first, the stack from front to back and then optionally the current
		// one, and released only after the stack is already empty.
		ObjectList list = new ObjectList();

		while (stateStack.size() > 0)
		{
			list.add(stateStack.removeFirst());
		}

		if (includeCurrent && this.currentState != null)
		{
			list.add(this.currentState);
			this.currentState = null;
		}

		for (int i = 0; i < list.size(); i++)
		{
			ScriptBridge state = (ScriptBridge) list.get(i);
			state.releaseScene();
		}
	}

	/**
	 * 向服务器发送消息
	 * 
	 * @param mainCode
	 * @param subCode
	 * @param msgCode
	 * @param var
	 * @return
	 */

	public boolean sendRequest(int mainCode, int subCode, int msgCode, Variant var)
	{
		// Returns true without sending when not connected; otherwise the header codes go into the
		// shared send buffer before the body, and the result is whatever Connection.send reports.
		if (connection == null)
		{
			return true;
		}

		sendBuffer.setMainCode(mainCode);
		sendBuffer.setSubCode(subCode);
		sendBuffer.setMsgCode(msgCode);
		sendMessage(var, sendBuffer);
		return connection.send(sendBuffer);
	}

	/**
	 * 获取系统属性
	 * 
	 * @param key
	 * @return
	 */

	public String getProperty(String key)
	{
		return (String) context.getProperty(key);
	}

	/**
	 * 渲染完成一帧
	 * 
	 * @param gl
	 */

	public void onFrameEnd(AdaEGL20 gl)
	{
	}

	/**
	 * 设置下载器的请求参数
	 * 
	 * @param args
	 * @param useUrl
	 */

	public void setDownloadRequest(String args, boolean useUrl)
	{
		if (downloader != null)
		{
			downloader.setRequest(args, useUrl);
		}
	}

	/**
	 * 启用/禁用触屏输入
	 * 
	 * @param enable
	 */

	public void setInputEnabled(boolean enable)
	{
		this.inputEnabled = enable;
		// Resetting the queue drops touch events already enqueued, whichever way input is
		// switched.
		InputQueue.reset();
	}

	/**
	 * 是否支持在后台运行
	 * 
	 * @return
	 */

	public abstract boolean isSuspendable();

	/**
	 * 发送平台请求，有些操作必须由平台执行
	 * 
	 * @param msg
	 * @return
	 */

	public boolean platformRequest(String msg)
	{
		return context.platformRequest(msg);
	}

	/**
	 * 从服务器下载文件
	 * 
	 * @param path
	 */

	public void startDownload(String path)
	{
		// Only one downloader exists; starting a new download closes the previous one first.
		if (downloader != null)
		{
			downloader.close();
		}

		downloader = new AdaDownloader(path);
	}

	/**
	 * 退出游戏时销毁资源
	 */

	@Override
	public void destroy()
	{
		// Closes network resources but leaves the references set; restart, disconnect and
		// closeDownloader are the methods that null them.
		if (downloader != null)
		{
			downloader.close();
		}

		if (connection != null)
		{
			connection.close();
		}
	}

	/**
	 * 销毁EGL相关资源
	 */

	@Override
	public synchronized void destroyEGL(AdaEGL20 gl)
	{
		// Clears render state, video memory and the GL resources held by particles, sprites,
		// modules, buffers and shaders; being synchronized, it cannot interleave with paintFrame
		// or updateFrame on this engine.
		RenderEngine.resetRenderState();
		VideoMemory.clear();
		ParticleEmitter.clearCache(gl);
		Sprite.releaseSharedResources(gl);
		Module.releaseAll(gl);
		Buffer2.releaseGl(gl);
		ShaderRegistry.releaseAll(gl);
	}

	/**
	 * 上传文件
	 * 
	 * @param fileName
	 */

	public void uploadFile(String fileName)
	{
		if (downloader != null)
		{
			try
			{
				// The whole file is read into memory and sent with a query of its size and the
				// current time, signed with the MD5 of that query joined to the UploadKey setting,
				// as in size=2048&time=...&token=<md5>.
				InputStream is = AdaResource.getFileContent(fileName);
				int length = is.available();
				byte[] bytes = new byte[length];
				is.read(bytes, 0, length);
				String args = "size=" + length + "&time=" + System.currentTimeMillis();
				String sign = BlendState.md5(args + Settings.getString("UploadKey"));
				args += "&token=" + sign;
				downloader.setRequest(args, bytes);
			}

			catch (Exception ex)
			{
				// A read failure leaves the downloader with an empty, non-URL request.
				downloader.setRequest("", false);
			}
		}
	}

	/**
	 * 重启游戏引擎
	 */

	public void restart()
	{
		startTime = System.currentTimeMillis();
		clearStates(true);
		// Names are collected first and unloaded after the walk, so the resource map is not
		// changed while its iterator is in use.
		ChainedHashMap.HashIterator keys = ResourceChecker.resources.keyIterator();
		ObjectList list = new ObjectList();

		// 卸载名称首字符大于'Z'的资源

		while (keys.hasNext())
		{
			String name = (String) keys.next();
			char chr = name.charAt(0);

			// Only names whose first character sorts after 'Z', such as those starting with a
			// lowercase letter, are unloaded; names starting with digits or uppercase letters stay
			// loaded across restarts.
			if (chr > 'Z')
			{
				list.add(name);
			}
		}

		for (int i = 0; i < list.size(); i++)
		{
			ResourceChecker.unload((String) list.get(i));
		}

		// 加载个体游戏配置数据

		runConfig("config.cs");

		// config.cs runs after the unload, so the game configuration is loaded again on each
		// restart; the downloader and connection are then closed and nulled before the start state
		// is created.
		if (downloader != null)
		{
			downloader.close();
			downloader = null;
		}

		if (connection != null)
		{
			connection.close();
			connection = null;
		}

		switchState(this.getStartStateName(), false);
	}

	/**
	 * 获取帧率
	 * 
	 * @return
	 */

	@Override
	public int getFramePerSecond()
	{
		return Settings.getInt("FramesPerSecond");
	}

	/**
	 * 方向传感器响应
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */

	@Override
	public void gravityChanged(float x, float y, float z)
	{
		// Each axis is stored in tenths as a truncated int, so 9.81 becomes 98 and -0.05 becomes
		// 0.
		gravityValues[0] = (int) (x * 10);
		gravityValues[1] = (int) (y * 10);
		gravityValues[2] = (int) (z * 10);
	}

	/**
	 * 转换到下一个状态机
	 */

	public void nextState()
	{
		// With nothing on the stack there is no state to return to; destroy closes the downloader
		// and connection, and currentState is left as it is.
		if (stateStack.size() < 1)
		{
			destroy();
			return;
		}

		if (currentState != null)
		{
			currentState.releaseScene();
		}

		// The most recently pushed state is resumed, so temporary switches unwind last-in,
		// first-out.
		ScriptBridge state = (ScriptBridge) stateStack.removeLast();
		state.resumeScene();
		this.currentState = state;
	}

	/**
	 * 游戏运行在后台
	 */

	@Override
	public synchronized void hideNotify()
	{
		// hideTime feeds the background time limit in updateFrame. Suspendable games keep music
		// running but muted, while the others pause it.
		hideTime = System.currentTimeMillis();

		if (isSuspendable())
		{
			Music.setMuted(true);
		}

		else
		{
			Music.pause();
		}

		InputQueue.reset();
		RenderEngine.resetRenderState();
		this.paused = true;
	}

	/**
	 * 获得当前正在运行的状态机
	 */

	public ScriptBridge getCurrentState()
	{
		return currentState;
	}

	/**
	 * 获得X轴的缩放比例
	 * 
	 * @return
	 */

	public float getScaleX()
	{
		return scaleX;
	}

	/**
	 * 获得Y轴的缩放比例
	 * 
	 * @return
	 */

	public float getScaleY()
	{
		return scaleY;
	}

	/**
	 * 按键按下事件
	 */

	@Override
	public void keyPressed(int keyCode)
	{
	}

	/**
	 * 按键释放事件
	 */

	@Override
	public void keyReleased(int keyCode)
	{
	}

	/**
	 * 退出程序
	 */

	public void exitApplication()
	{
		// Setting exited makes both updateFrame and paintFrame return immediately from then on.
		context.exitApplication();
		this.exited = true;
	}

	/**
	 * 获取X轴的水平倾斜度
	 * 
	 * @return
	 */

	public int getGravityX()
	{
		return gravityValues[0];
	}

	/**
	 * 获取Y轴的水平倾斜度
	 * 
	 * @return
	 */

	public int getGravityY()
	{
		return gravityValues[1];
	}

	/**
	 * 获取Z轴的水平倾斜度
	 * 
	 * @return
	 */

	public int getGravityZ()
	{
		return gravityValues[2];
	}

	/**
	 * 销毁下载器
	 */

	public void closeDownloader()
	{
		if (downloader != null)
		{
			downloader.close();
		}

		downloader = null;
	}

	/**
	 * 渲染一帧画面
	 * 窗口大小改变后对离屏渲染的画面进行截屏
	 */

	@Override
	public synchronized void paintFrame(AdaEGL20 gl, boolean late)
	{
		// Painting stops whenever paused, even for suspendable games that keep updating.
		if (exited || paused)
		{
			return;
		}

		onFrameStart(gl);

		// 窗口大小改变后切换到离屏渲染的视口

		if (needsResize)
		{
			gl.changeViewPort(viewWidth, viewHeight);
		}

		// Pending GL deletions and buffer preparation run before this frame draws anything.
		ParticleEmitter.deleteBuffers(gl);
		Sprite.deletePendingResources(gl);
		Module.releaseGl(gl);
		Buffer2.prepare(gl);

		// 处理触屏操作队列

		InputQueue.consume();
		// The touch queue is drained and the pickable sprites cleared before RenderEngine draws
		// the current state.
		PickableSprite.clearAll();

		try
		{
			ShaderBatchRenderer.setStateFlag(late);
			gl.resetMatrixStack();
			RenderEngine.renderFrame(gl, currentState, scaleX, scaleY, late);
		}

		catch (Exception ex)
		{
			// Render failures are printed, then rethrown with the script call stack attached.
			ex.printStackTrace(System.out);
			String info = formatCallStack(ex);
			throw new EngineException(4, info);
		}

		// 对当前帧进行截屏并恢复视口

		if (needsResize)
		{
			// The frame just drawn at the off-screen size is captured and passed to onCapture,
			// then the normal viewport is restored; needsResize is cleared before the capture.
			needsResize = false;
			captureScreen(gl);
			gl.resetViewPort();
		}

		onFrameEnd(gl);
	}

	/**
	 * 处理鼠标移动的响应
	 */

	@Override
	public void pointerDragged(int x, int y)
	{
		if (inputEnabled)
		{
			// Drags, presses and releases are queued with kinds 2, 1 and 0 and only processed when
			// paintFrame consumes the queue.
			InputQueue.enqueue(x, y, 2);
		}
	}

	/**
	 * 处理鼠标点击的响应
	 */

	@Override
	public void pointerPressed(int x, int y)
	{
		if (inputEnabled)
		{
			InputQueue.enqueue(x, y, 1);
		}
	}

	/**
	 * 处理鼠标释放的响应
	 */

	@Override
	public void pointerReleased(int x, int y)
	{
		if (inputEnabled)
		{
			InputQueue.enqueue(x, y, 0);
		}
	}

	/**
	 * 获取下载内容大小
	 * 
	 * @return
	 */

	public int getDownloadSize()
	{
		// This method, download and getReceivedSize call the downloader directly and need
		// startDownload to have been called.
		return downloader.getContentSize();
	}

	/**
	 * 执行下载
	 */

	public void download()
	{
		downloader.download();
	}

	/**
	 * 获取已接收的下载字节
	 * 
	 * @return
	 */

	public int getReceivedSize()
	{
		return downloader.getReceiveSize();
	}

	/**
	 * 返回到游戏
	 */

	@Override
	public synchronized void showNotify()
	{
		// Mirrors hideNotify: muted music is unmuted or paused music resumed, and input and render
		// state are reset again before painting restarts.
		if (isSuspendable())
		{
			Music.setMuted(false);
		}

		else
		{
			Music.resume();
		}

		InputQueue.reset();
		RenderEngine.resetRenderState();
		this.paused = false;
	}

	/**
	 * 获取下载内容
	 * 
	 * @return
	 */

	public byte[] getDownloadContent()
	{
		return downloader != null ? downloader.getContent() : null;
	}

	/**
	 * 关闭连接
	 */

	public void disconnect()
	{
		// Afterwards handleMessage and sendRequest take their no-connection paths until connect is
		// called again.
		sendBuffer = null;
		receiveBuffer = null;

		if (connection != null)
		{
			connection.close();
			connection = null;
		}
	}

	/**
	 * 渲染一帧之前的数值运算
	 * 如果游戏已退出或者游戏处于暂停状态并且游戏不支持在后台运行则返回
	 */

	@Override
	public synchronized void updateFrame()
	{
		// 当游戏处于运行状态或者游戏处于暂停状态并且游戏支持后台运行的状态下才更新

		if (exited || paused && !isSuspendable())
		{
			return;
		}

		// 游戏处于暂停状态已超过10分钟则强制退出游戏

		if (paused && isSuspendable() && System.currentTimeMillis() - hideTime > 10 * 1000 * 60)
		{
			// hideTime is set by hideNotify; once more than 600,000 ms have passed,
			// exitApplication sets exited and later frames stop.
			exitApplication();
			return;
		}

		// Button focus is released on every update before the frame counter advances and
		// ResourceChecker.tick is called.
		Button.releaseFocus();

		try
		{
			countFrame();
			RenderEngine.resetRenderState();
			ResourceChecker.tick();
		}

		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			String info = formatCallStack(ex);
			throw new EngineException(4, info);
		}
	}

	/**
	 * 获取下载进度
	 * 
	 * @return
	 */

	public int getDownloadProgress()
	{
		// 依次驱动下载器：先取内容大小，再开始下载，再按已接收字节报告百分比（内容到齐时为100）；
		// 负值为AdaDownloader的状态：State_Doing 进行中，State_Error 失败，State_Unknow 没有下载器

		if (downloader == null)
		{
			return AdaDownloader.State_Unknow;
		}

		int size = downloader.getContentSize();

		if (size < 0)
		{
			return size;
		}

		int received = downloader.getReceiveSize();

		if (received == AdaDownloader.State_Unknow)
		{
			downloader.download();
			return 0;
		}

		if (received < 0)
		{
			return received;
		}

		if (downloader.getContent() != null)
		{
			return 100;
		}

		// Progress is capped at 99 until content exists; the long product avoids int overflow, so
		// 1500 of 2000 bytes gives 75, and max(1, size) keeps a size of 0 from dividing by zero.
		return (int) Math.min(99, received * 100L / Math.max(1, size));
	}

	/**
	 * 设置加载状态，加载期间加载水平为0（动画时间停止）
	 * 
	 * @param loading
	 */

	public void setLoading(boolean loading)
	{
		// Loading pushes level 0, which zeroes the history; finishing pushes 100, which then
		// resets both history slots to 100.
		pushLoad(loading ? 0 : 100);
	}

	/**
	 * 获取网络状态
	 * 
	 * @return 0 无网络，1 移动网络，2 WIFI
	 */

	public int getNetworkState()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// Connected networks other than Wi-Fi and mobile, such as Ethernet, also report 0.
		if (network == null || !network.isConnected())
			return 0;
		if (network.getType() == ConnectivityManager.TYPE_WIFI)
			return 2;
		return network.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 0;
	}

	/**
	 * 获取屏幕宽度（像素）
	 * 
	 * @return
	 */

	public int getScreenWidth()
	{
		return context.getScreenSize()[0];
	}

	/**
	 * 获取屏幕高度（像素）
	 * 
	 * @return
	 */

	public int getScreenHeight()
	{
		return context.getScreenSize()[1];
	}

	/**
	 * 获取屏幕每英寸像素数
	 * 
	 * @return
	 */

	public int getScreenDpi()
	{
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * 设置屏幕方向
	 * 
	 * @param portrait
	 *            0 横屏，其他 竖屏
	 * @param sensor
	 *            0 固定方向，其他 随传感器翻转
	 */

	public void setOrientation(final int portrait, final int sensor)
	{
		final Activity activity = (Activity) context.getContext();
		// The request is posted to the activity's UI thread, where Android expects Activity calls
		// such as setRequestedOrientation to be made.
		activity.runOnUiThread(new Runnable() {
			public void run()
			{
				if (portrait != 0)
					activity.setRequestedOrientation(sensor != 0 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					activity.setRequestedOrientation(sensor != 0 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		});
	}

	/**
	 * 打开应用商店中本游戏的页面以便评价
	 */

	public void requestReview()
	{
		platformRequest("market://details?id=" + context.getContext().getPackageName());
	}

	/**
	 * 暂停游戏：加载水平为0（动画时间停止），音乐暂停；脚本继续运行以便恢复游戏
	 */

	public void pauseGame()
	{
		// Level 0 makes getLoadLevel and getPreviousLoad both read 0 until resumeGame pushes 100.
		pushLoad(0);
		Music.pause();
	}

	/**
	 * 恢复游戏
	 */

	public void resumeGame()
	{
		pushLoad(100);
		Music.resume();
	}

	/**
	 * Last sensor reading per axis in tenths, indexed x, y, z.
	 */
	private int[] gravityValues = new int[3];
	/**
	 * Static and shared by all engine instances: history[0] is the level before the current one
	 * and history[1], returned by getPreviousLoad, the one before that.
	 */
	private static int[] history = new int[] { 100, 100 };
	private static int loadLevel = 100;
	/**
	 * Advanced once per updateFrame, not per paintFrame.
	 */
	private static int frameCount = 0;
	/**
	 * Script bridge used only to run the config scripts.
	 */
	private ScriptBridge initialState;
	private float scaleX;
	private float scaleY;
	private boolean inputEnabled = true;
	/**
	 * Paused states from temporary switches; pushed and popped at the end, and drained from the
	 * front by clearStates.
	 */
	protected LinkedDeque stateStack = new LinkedDeque();
	private long startTime;
	protected AdaSupport support;
	protected AdaContext context;
	private OutMessage sendBuffer;
	private InMessage receiveBuffer;
	private Connection connection;
	/**
	 * Set by onResize and cleared by paintFrame when it captures the resized frame.
	 */
	private boolean needsResize;
	/**
	 * Off-screen render size for the resize capture; onResize overwrites the values computed in
	 * the constructor.
	 */
	private int viewWidth;
	private int viewHeight;
	private ScriptBridge currentState;
	private boolean exited;
	/**
	 * Set by hideNotify and cleared by showNotify; it always stops paintFrame but stops
	 * updateFrame only for non-suspendable games.
	 */
	private boolean paused;
	private long hideTime;
	private AdaDownloader downloader;
}
