package com.renvinor.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the device's OpenGL ES 1.x (tests and the example only, not in the library): a
 * GL10/GL11 that draws nothing and records each call with its arguments. glGenTextures hands out
 * fresh names, glReadPixels answers with {@link #pixel} (zeroes unless the caller sets it), and
 * every other call that returns a value returns zero, false or null.
 */
public final class GLRecorder implements InvocationHandler {

	/** One recorded call. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(final String name, final Object[] args) {
			this.name = name;
			this.args = args == null ? new Object[0] : args;
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args);
		}
	}

	/** The GL to hand to the code under test. */
	public final GL11 gl = (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class }, this);

	/** RGBA bytes that glReadPixels writes for each pixel read. */
	public volatile byte[] pixel = new byte[4];

	private final List<Call> calls = new ArrayList<Call>();
	private int nextName = 1;

	@Override
	public synchronized Object invoke(final Object proxy, final Method method, final Object[] args) {
		final String name = method.getName();
		if (name.equals("toString") || name.equals("hashCode") || name.equals("equals")) {
			return name.equals("toString") ? "GLRecorder" : name.equals("hashCode") ? System.identityHashCode(proxy) : proxy == args[0];
		}
		calls.add(new Call(name, args));
		if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
			final int n = (Integer) args[0];
			for (int i = 0; i < n; i++) {
				if (args[1] instanceof int[]) {
					((int[]) args[1])[(Integer) args[2] + i] = nextName++;
				} else {
					((IntBuffer) args[1]).put(i, nextName++);
				}
			}
		} else if (name.equals("glReadPixels")) {
			// Every pixel read gets the bytes of pixel, whatever was drawn, whereas a device's
			// glReadPixels returns the framebuffer's contents.
			final ByteBuffer out = (ByteBuffer) args[6];
			for (int i = 0; i < (Integer) args[2] * (Integer) args[3]; i++) {
				out.put(i * 4, pixel[0]).put(i * 4 + 1, pixel[1]).put(i * 4 + 2, pixel[2]).put(i * 4 + 3, pixel[3]);
			}
		}
		final Class<?> type = method.getReturnType();
		if (type == int.class) {
			return 0;
		}
		return type == boolean.class ? (Object) false : null;
	}

	/** Returns a copy of the calls recorded so far. */
	public synchronized List<Call> calls() {
		return new ArrayList<Call>(calls);
	}

	/** Returns the recorded calls of one GL function. */
	public synchronized List<Call> calls(final String name) {
		final List<Call> found = new ArrayList<Call>();
		for (Call call : calls) {
			if (call.name.equals(name)) {
				found.add(call);
			}
		}
		return found;
	}

	/** Forgets the calls recorded so far. */
	public synchronized void clear() {
		calls.clear();
	}
}
