// Stand-in for this Bukkit API type (in-memory, stubs/).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
	PersistentDataType<Byte, Byte> BYTE = new Simple<>(Byte.class);
	PersistentDataType<Short, Short> SHORT = new Simple<>(Short.class);
	PersistentDataType<Integer, Integer> INTEGER = new Simple<>(Integer.class);
	PersistentDataType<Long, Long> LONG = new Simple<>(Long.class);
	PersistentDataType<Float, Float> FLOAT = new Simple<>(Float.class);
	PersistentDataType<Double, Double> DOUBLE = new Simple<>(Double.class);
	PersistentDataType<String, String> STRING = new Simple<>(String.class);
	PersistentDataType<Byte, Boolean> BOOLEAN = new PersistentDataType<>() {
		public Class<Byte> getPrimitiveType() { return Byte.class; }
		public Class<Boolean> getComplexType() { return Boolean.class; }
		public Byte toPrimitive(Boolean c) { return (byte) (c ? 1 : 0); }
		public Boolean fromPrimitive(Byte p) { return p != 0; }
	};

	Class<P> getPrimitiveType();
	Class<C> getComplexType();
	P toPrimitive(C complex);
	C fromPrimitive(P primitive);

	class Simple<T> implements PersistentDataType<T, T> {
		private final Class<T> type;
		Simple(Class<T> type) { this.type = type; }
		public Class<T> getPrimitiveType() { return type; }
		public Class<T> getComplexType() { return type; }
		public T toPrimitive(T c) { return c; }
		public T fromPrimitive(T p) { return p; }
	}
}
