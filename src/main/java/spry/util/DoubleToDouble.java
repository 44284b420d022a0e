package spry.util;

/**
 * A function from a double to a double, without boxing.
 */
@FunctionalInterface
public interface DoubleToDouble
{
	double apply(double value);
}
