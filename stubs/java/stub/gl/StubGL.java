package stub.gl;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's OpenGL ES: a GL10 that draws nothing and counts the calls made on it,
 * for the start and the tests to draw frames with where no GPU and no EGL surface exist.
 */
public final class StubGL
{
	public final AtomicInteger calls = new AtomicInteger();
	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			(proxy, method, args) -> {
				if (method.getDeclaringClass() == Object.class)
					return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "StubGL";
				calls.incrementAndGet();
				return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
			});
}
