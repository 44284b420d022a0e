/*
 * Defines a fixed set of eight equipment kinds as enum constants.
 */
package spry.model.equipment;

/**
 *	Types of equipment
 */
public enum EquipmentType {
	tester,
	handler,
	probeCard,
	loadBoard,
	dib,
	cable,
	contactor,
	laser;
}
