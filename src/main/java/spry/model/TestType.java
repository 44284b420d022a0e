package spry.model;

/**
 * Represents the type of test performed (e.g. WAT (wafer acceptance test),
 * WS (wafer sort), or FT (final test)).
 *
 */
public enum TestType  { WAT, WS, FT }
