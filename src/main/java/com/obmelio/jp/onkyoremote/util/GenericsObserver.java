/*
 * Keeps observers in a set guarded by a lock on the set itself; add and remove change it under
 * that lock, and enumerate returns a snapshot copy that later changes don't affect.
 */
package com.obmelio.jp.onkyoremote.util;

import java.util.HashSet;

public class GenericsObserver<CLASS> {
	private final HashSet<CLASS> _observers = new HashSet<>();

	public void add(CLASS observer) {
		synchronized (_observers) {
			_observers.add(observer);
		}
	}

	public void remove(CLASS observer) {
		synchronized (_observers) {
			_observers.remove(observer);
		}
	}

	public Iterable<CLASS> enumerate() {
		synchronized (_observers) {
			return new HashSet<CLASS>(_observers);
		}
	}
	
	protected interface EnumObject<CLASS> {
		void onObject(int index, CLASS observer);
	}
}
