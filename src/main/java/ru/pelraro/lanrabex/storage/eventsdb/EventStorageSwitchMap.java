/*
 * Builds a lookup table from message-type ordinals to case numbers 1 to 10 for the event storage's
 * message switch. The array has one slot per MessageType constant. Each type the storage handles
 * gets its number, and every other slot stays 0. Each assignment has its own try block. A constant
 * that is absent from the MessageType loaded at run time raises NoSuchFieldError, and that leaves
 * only its slot at 0 instead of failing the whole static initializer.
 */
package ru.pelraro.lanrabex.storage.eventsdb;

import lanrabex.dispatch.MessageType;

/**
 * Maps the message types handled by the event storage to switch case indices.
 */
public abstract class EventStorageSwitchMap {
	/**
	 * The table is indexed by ordinal(): EVENT_STORAGE_CLEAR reads 6, while a type not listed
	 * reads 0.
	 */
	public static final int[] $SwitchMap$lanrabex$dispatch$MessageType = new int[MessageType.values().length];

	static {
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.EVENT_STORAGE_COLLECT_EVENT.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.EVENT_STORAGE_QUERY_TEMP_EVENTS_COUNT.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.EVENT_STORAGE_QUERY_PERM_EVENTS.ordinal()] = 4;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.EVENT_STORAGE_REMOVE_EVENTS.ordinal()] = 5;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.EVENT_STORAGE_CLEAR.ordinal()] = 6;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.EVENT_STORAGE_CONNECTION_TIMEOUT.ordinal()] = 7;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.API_STOP.ordinal()] = 8;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.API_RESET.ordinal()] = 9;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			$SwitchMap$lanrabex$dispatch$MessageType[MessageType.API_SHUTDOWN.ordinal()] = 10;
		} catch (NoSuchFieldError ignored) {
		}
	}
}
