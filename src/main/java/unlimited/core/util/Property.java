package unlimited.core.util;

import java.util.function.Function;

/***************************************************************************
 * System properties read with a default (see PropertyReader).
 **************************************************************************/
public final class Property {

	private Property() {
	}

	/***************************************************************************
	 * A system property read again at most once per refresh period, so that
	 * it can be changed while the program runs.
	 **************************************************************************/
	public static class Cached<T> extends CacheSupport.PeriodicValue<T> {

		private final String key;
		private final T defaultValue;
		private final Function<String, T> parser;

		Cached(String key, T defaultValue, long refreshMillis, Function<String, T> parser) {
			// The default goes to the superclass as well as being kept for compute().
			super(defaultValue, refreshMillis);
			this.key = key;
			this.defaultValue = defaultValue;
			this.parser = parser;
		}

		@Override
		public T compute() {
			String value = System.getProperty(key);
			// A missing property yields the default; a present one is trimmed and parsed, so the
			// parser decides what bad text becomes, including whether it throws.
			return value == null ? defaultValue : parser.apply(value.trim());
		}
	}
}
