package stub.engine;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Beside the stand-in of the native game engine (stubs/engine/engine.c): reads and clears the
 * record of the calls that the engine received, asks it for a restart, and keeps and describes the
 * objects handed to it.
 */
public final class EngineLog
{
	static
	{
		// The same library that NativeGameLib loads; loading it again from this class loader is a no-op.
		System.loadLibrary("game");
	}

	private static final Map<Class<?>, Object> s_received = new ConcurrentHashMap<>();

	private EngineLog()
	{
	}

	/** Every call recorded since the last drain, one line each, and clears the record. */
	public static native String drain();

	/** The engine asks for a restart once, on its next gameRequestedRestart(). */
	public static native void requestRestart();

	public static List<String> take()
	{
		String lines = drain();
		return lines.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(lines.split("\n")));
	}

	/** The last object of the type that the engine was handed, as the engine keeps it to hand back. */
	public static <T> T lastReceived(Class<T> type)
	{
		return type.cast(s_received.get(type));
	}

	/** Called by the engine for each object argument: kept by its type, and described. */
	static String received(Object o)
	{
		if (o != null)
			s_received.put(o.getClass(), o);
		return describe(o);
	}

	/**
	 * Describes an object: the app's own objects by their fields, lists
	 * and arrays by their items, maps sorted by key, bytes as text, other objects by class name.
	 */
	public static String describe(Object o)
	{
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean)
			return String.valueOf(o);
		if (o instanceof byte[])
			return new String((byte[]) o, StandardCharsets.UTF_8);
		if (o instanceof Map)
		{
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) o).entrySet())
				sb.append(sb.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(describe(entry.getValue()));
			return sb.append('}').toString();
		}
		if (o instanceof Collection)
			return describeItems(((Collection<?>) o).toArray());
		if (o.getClass().isArray())
		{
			Object[] items = new Object[Array.getLength(o)];
			for (int i = 0; i < items.length; i++)
				items[i] = Array.get(o, i);
			return describeItems(items);
		}
		if (!o.getClass().getName().startsWith("com.taltatia."))
			return o.getClass().getSimpleName();
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		String separator = "";
		for (Field field : o.getClass().getDeclaredFields())
		{
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
				continue;
			try
			{
				field.setAccessible(true);
				sb.append(separator).append(field.getName()).append('=').append(describe(field.get(o)));
			}
			catch (ReflectiveOperationException | RuntimeException e)
			{
				sb.append(separator).append(field.getName()).append("=?");
			}
			separator = ", ";
		}
		return sb.append('}').toString();
	}

	private static String describeItems(Object[] items)
	{
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < items.length; i++)
			sb.append(i > 0 ? ", " : "").append(describe(items[i]));
		return sb.append(']').toString();
	}
}
