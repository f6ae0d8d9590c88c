/*
 * Selects whether icsStringFromEvent writes a normal or cancelling event.
 */
package com.pelvonia.hyperion.calendar;

public enum IcsType {
	IcsTypeNormal,
	IcsTypeRemove
}
